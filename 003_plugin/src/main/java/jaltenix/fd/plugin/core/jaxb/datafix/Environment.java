/*
 * JAXB type with no root element annotation, so it is only read as a nested element; it pairs a
 * required EnvironmentCode with three optional Operators blocks that may appear in any order.
 */
package jaltenix.fd.plugin.core.jaxb.datafix;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Environment implements Serializable {
	@XmlElement(name = "EnvironmentCode", required = true)
	protected String environmentCode;
	// Before, After and UpdateCount all reuse the Operators type and are null when their element
	// is missing, so callers must check before reading them.
	@XmlElement(name = "Before")
	protected Operators before;
	@XmlElement(name = "After")
	protected Operators after;
	@XmlElement(name = "UpdateCount")
	protected Operators updateCount;

	public String getEnvironmentCode() {
		return environmentCode;
	}

	public void setEnvironmentCode(String value) {
		this.environmentCode = value;
	}

	public Operators getBefore() {
		return before;
	}

	public void setBefore(Operators value) {
		this.before = value;
	}

	public Operators getAfter() {
		return after;
	}

	public void setAfter(Operators value) {
		this.after = value;
	}

	public Operators getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(Operators value) {
		this.updateCount = value;
	}

}
