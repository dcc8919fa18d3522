/*
 * Named JAXB type carrying up to six integer comparison values, one per element, in any order.
 * Each is optional, and the class only stores them, leaving any comparison to its callers.
 */
package jaltenix.fd.plugin.core.jaxb.datafix;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Operators", propOrder = {})
public class Operators implements Serializable {
	// Fields are boxed Integer so an absent element reads as null, distinct from an explicit 0;
	// any combination, from none to all six, is accepted.
	@XmlElement(name = "Equals")
	protected Integer equals;
	@XmlElement(name = "NotEquals")
	protected Integer notEquals;
	@XmlElement(name = "LessThan")
	protected Integer lessThan;
	@XmlElement(name = "LessThanEqual")
	protected Integer lessThanEqual;
	@XmlElement(name = "GreaterThan")
	protected Integer greaterThan;
	@XmlElement(name = "GreaterThanEqual")
	protected Integer greaterThanEqual;

	public Integer getEquals() {
		return this.equals;
	}

	public void setEquals(Integer value) {
		this.equals = value;
	}

	public Integer getNotEquals() {
		return this.notEquals;
	}

	public void setNotEquals(Integer value) {
		this.notEquals = value;
	}

	public Integer getLessThan() {
		return this.lessThan;
	}

	public void setLessThan(Integer value) {
		this.lessThan = value;
	}

	public Integer getLessThanEqual() {
		return this.lessThanEqual;
	}

	public void setLessThanEqual(Integer value) {
		this.lessThanEqual = value;
	}

	public Integer getGreaterThan() {
		return this.greaterThan;
	}

	public void setGreaterThan(Integer value) {
		this.greaterThan = value;
	}

	public Integer getGreaterThanEqual() {
		return this.greaterThanEqual;
	}

	public void setGreaterThanEqual(Integer value) {
		this.greaterThanEqual = value;
	}

}
