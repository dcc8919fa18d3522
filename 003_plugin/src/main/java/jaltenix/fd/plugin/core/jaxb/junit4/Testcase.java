package jaltenix.fd.plugin.core.jaxb.junit4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A testcase element: its time in seconds, and its skipped, error and failure children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Testcase implements Serializable {
	@XmlAttribute(name = "name")
	protected String name;
	// 0 when the attribute is absent.
	@XmlAttribute(name = "time")
	protected double time;
	// Any content is kept as it is read, so an empty skipped element is non-null and counts as
	// present; null when absent.
	@XmlElement(name = "skipped")
	protected Object skipped;
	@XmlElement(name = "error")
	protected List<Error> error;
	@XmlElement(name = "failure")
	protected List<Failure> failure;

	public String getName() {
		return name;
	}

	public double getTime() {
		return time;
	}

	public Object getSkipped() {
		return skipped;
	}

	// Live list, created empty on first use and never null.
	public List<Error> getError() {
		if (error == null) {
			error = new ArrayList<>();
		}
		return error;
	}

	// Live list, created empty on first use and never null.
	public List<Failure> getFailure() {
		if (failure == null) {
			failure = new ArrayList<>();
		}
		return failure;
	}

}
