package jaltenix.fd.plugin.core.jaxb.junit4;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * An error element of a testcase or a testsuite: the type and message attributes and the element
 * text. Within this package the name hides java.lang.Error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error implements Serializable {
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "message")
	protected String message;
	@XmlValue
	protected String content;

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getContent() {
		return content;
	}

}
