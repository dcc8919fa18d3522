/**
 * Puts every bound class here in one namespace, qualifying nested elements too.
 */
@XmlSchema(namespace = "http://jaltenix.com/database/datafix", elementFormDefault = XmlNsForm.QUALIFIED)
package jaltenix.fd.plugin.core.jaxb.datafix;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
