/*
 * JAXB registry for this package; each factory method returns a new, empty instance of one bound
 * type, with its fields and lists left unset.
 */
package jaltenix.fd.plugin.core.jaxb.datafix;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
	public ObjectFactory() {
	}

	public DataFix createDataFix() {
		return new DataFix();
	}

	public Validations createValidations() {
		return new Validations();
	}

	public Operators createOperators() {
		return new Operators();
	}

	public Validation createValidation() {
		return new Validation();
	}

	public Environment createEnvironment() {
		return new Environment();
	}

}
