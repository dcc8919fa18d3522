package jaltenix.fd.plugin.core.jaxb.junit4;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An error element of a testcase or a testsuite: the element text. Within this package the name
 * hides java.lang.Error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error implements Serializable {
	@XmlValue
	protected String content;

	public String getContent() {
		return content;
	}

}
