// Stand-in for the server's plug-in API: the deploy result of one package object.
package jaltenix.fd.core.partial.pojo;

import java.io.Serializable;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DeployObjectResult implements Serializable {

    @XmlElement(name = "packageObjectId")
    private Long mPackageObjectId;
    @XmlElement(name = "projectObjectId")
    private Long mProjectObjectId;
    @XmlElement(name = "status")
    private DeployStatusEnum mStatus;
    @XmlElement(name = "startTime")
    private Calendar mStartTime;
    @XmlElement(name = "endTime")
    private Calendar mEndTime;

    public void setPackageObjectId(Long pPackageObjectId) {
        mPackageObjectId = pPackageObjectId;
    }

    public void setProjectObjectId(Long pProjectObjectId) {
        mProjectObjectId = pProjectObjectId;
    }

    public DeployStatusEnum getStatus() {
        return mStatus;
    }

    public void setStatus(DeployStatusEnum pStatus) {
        mStatus = pStatus;
    }

    public void setStartTime(Calendar pStartTime) {
        mStartTime = pStartTime;
    }

    public void setEndTime(Calendar pEndTime) {
        mEndTime = pEndTime;
    }
}
