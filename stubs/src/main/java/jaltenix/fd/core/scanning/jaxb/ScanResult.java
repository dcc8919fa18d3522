// Stand-in for the server's plug-in API: a scan's result, written to the scan results folder as XML.
package jaltenix.fd.core.scanning.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "scanResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ScanResult {

    @XmlElement(name = "scanDetails")
    private ScanDetails mScanDetails;

    public void setScanDetails(ScanDetails pScanDetails) {
        mScanDetails = pScanDetails;
    }
}
