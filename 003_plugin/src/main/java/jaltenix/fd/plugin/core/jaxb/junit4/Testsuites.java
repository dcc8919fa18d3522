package jaltenix.fd.plugin.core.jaxb.junit4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element of a JUnit XML report: the testsuites element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "testsuites")
public class Testsuites implements Serializable {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlElement(name = "testsuite")
	protected List<Testsuite> testsuite;

	public String getName() {
		return name;
	}

	// Live list, created empty on first use and never null.
	public List<Testsuite> getTestsuite() {
		if (testsuite == null) {
			testsuite = new ArrayList<>();
		}
		return testsuite;
	}

}
