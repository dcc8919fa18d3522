package jaltenix.fd.plugin.core.jaxb.junit4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A testsuite element. The counts and the time are kept as the text of their attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Testsuite implements Serializable {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "tests")
	protected String tests;
	@XmlAttribute(name = "failures")
	protected String failures;
	@XmlAttribute(name = "time")
	protected String time;
	@XmlAttribute(name = "skipped")
	protected String skipped;
	@XmlElement(name = "testcase")
	protected List<Testcase> testcase;
	// A suite-level error, null when absent.
	@XmlElement(name = "error")
	protected Error error;

	public String getName() {
		return name;
	}

	public String getTests() {
		return tests;
	}

	public String getFailures() {
		return failures;
	}

	public String getTime() {
		return time;
	}

	public String getSkipped() {
		return skipped;
	}

	// Live list, created empty on first use and never null.
	public List<Testcase> getTestcase() {
		if (testcase == null) {
			testcase = new ArrayList<>();
		}
		return testcase;
	}

	public Error getError() {
		return error;
	}

}
