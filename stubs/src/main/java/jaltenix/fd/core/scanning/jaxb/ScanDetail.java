// Stand-in for the server's plug-in API: one finding of a scan.
package jaltenix.fd.core.scanning.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The project's code only collects and writes these; it reads or sets no member.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ScanDetail {
}
