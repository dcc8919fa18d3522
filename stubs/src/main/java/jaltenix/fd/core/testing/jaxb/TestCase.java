// Stand-in for the server's plug-in API: one test case of a test result.
package jaltenix.fd.core.testing.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestCase {

    @XmlElement(name = "name")
    private String mName;
    @XmlElement(name = "status")
    private StatusType mStatus;
    /**
     * In milliseconds; unset (no element) for a skipped case.
     */
    @XmlElement(name = "duration")
    private Long mDuration;
    @XmlElement(name = "message")
    private String mMessage;

    public void setName(String pName) {
        mName = pName;
    }

    public void setStatus(StatusType pStatus) {
        mStatus = pStatus;
    }

    public void setDuration(Long pDuration) {
        mDuration = pDuration;
    }

    public void setMessage(String pMessage) {
        mMessage = pMessage;
    }
}
