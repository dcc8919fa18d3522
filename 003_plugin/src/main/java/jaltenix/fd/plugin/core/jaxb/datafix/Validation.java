/*
 * Fixed-order JAXB type: Description, then optional ValidationSQL, then repeated Environment
 * elements.
 */
package jaltenix.fd.plugin.core.jaxb.datafix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "description", "validationSQL", "environment" })
public class Validation implements Serializable {
	@XmlElement(name = "Description", required = true)
	protected String description;
	@XmlElement(name = "ValidationSQL")
	protected String validationSQL;
	// Each Environment element becomes one list entry in document order; there is no setter, so
	// callers fill it by adding to the list getEnvironmentList returns.
	@XmlElement(name = "Environment", required = true)
	protected List<Environment> environment;

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getValidationSQL() {
		return validationSQL;
	}

	public void setValidationSQL(String value) {
		this.validationSQL = value;
	}

	// Creates the list on first call, so it never returns null.
	public List<Environment> getEnvironmentList() {
		if (environment == null) {
			environment = new ArrayList<>();
		}

		return environment;
	}

}
