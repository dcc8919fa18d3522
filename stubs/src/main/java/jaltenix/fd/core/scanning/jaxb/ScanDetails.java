// Stand-in for the server's plug-in API: the list of a scan's details.
package jaltenix.fd.core.scanning.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanDetails {

    @XmlElement(name = "scanDetail")
    private final List<ScanDetail> mScanDetail = new ArrayList<ScanDetail>();

    /**
     * The live list.
     */
    public List<ScanDetail> getScanDetail() {
        return mScanDetail;
    }
}
