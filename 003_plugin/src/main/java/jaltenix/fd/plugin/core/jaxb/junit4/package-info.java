/**
 * Report elements are read without any XML namespace.
 */
@XmlSchema(namespace = "", elementFormDefault = XmlNsForm.UNQUALIFIED)
package jaltenix.fd.plugin.core.jaxb.junit4;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
