/*
 * JAXB-bound root element DataFix, read and written through its fields. It holds a description,
 * fix and backup SQL text, three optional property strings and a Validations block that nests
 * Validation, Environment and Operators below it. The empty propOrder lets its child elements
 * appear in any order.
 */
package jaltenix.fd.plugin.core.jaxb.datafix;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "DataFix")
public class DataFix implements Serializable {
	// Description, FixSQL, BackupSQL and Validations are marked required; the other three elements
	// are optional and their fields stay null when absent.
	@XmlElement(name = "Description", required = true)
	protected String description;
	@XmlElement(name = "FixSQL", required = true)
	protected String fixSQL;
	@XmlElement(name = "BackupSQL", required = true)
	protected String backupSQL;
	@XmlElement(name = "ConnectStringProperty")
	protected String connectStringProperty;
	@XmlElement(name = "UserProperty")
	protected String userProperty;
	@XmlElement(name = "PasswordProperty")
	protected String passwordProperty;
	// Holds the wrapper, whose inner list is created on first access; this field itself is null
	// until set or unmarshalled.
	@XmlElement(name = "Validations", required = true)
	protected Validations validations;

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getFixSQL() {
		return fixSQL;
	}

	public void setFixSQL(String value) {
		this.fixSQL = value;
	}

	public String getBackupSQL() {
		return backupSQL;
	}

	public void setBackupSQL(String value) {
		this.backupSQL = value;
	}

	public String getConnectStringProperty() {
		return connectStringProperty;
	}

	public void setConnectStringProperty(String value) {
		this.connectStringProperty = value;
	}

	public String getUserProperty() {
		return userProperty;
	}

	public void setUserProperty(String value) {
		this.userProperty = value;
	}

	public String getPasswordProperty() {
		return passwordProperty;
	}

	public void setPasswordProperty(String value) {
		this.passwordProperty = value;
	}

	public Validations getValidations() {
		return validations;
	}

	public void setValidations(Validations value) {
		this.validations = value;
	}

}
