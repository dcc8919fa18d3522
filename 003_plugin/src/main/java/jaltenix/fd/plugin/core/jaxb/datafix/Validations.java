/*
 * JAXB wrapper whose repeated Validation child elements are collected into one list in document
 * order.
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
@XmlType(name = "", propOrder = { "validation" })
public class Validations implements Serializable {
	@XmlElement(name = "Validation", required = true)
	protected List<Validation> validation;

	// Creates the list lazily and never returns null; the result is the field itself, so adding to
	// it changes what gets marshalled.
	public List<Validation> getValidationList() {
		if (validation == null) {
			validation = new ArrayList<>();
		}

		return validation;
	}

}
