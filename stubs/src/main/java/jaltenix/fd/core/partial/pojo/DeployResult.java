// Stand-in for the server's plug-in API: the result of a package deploy, written to results.xml.
package jaltenix.fd.core.partial.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deployResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployResult implements Serializable {

    @XmlElement(name = "startTime")
    private Calendar mStartTime;
    @XmlElement(name = "endTime")
    private Calendar mEndTime;
    @XmlElement(name = "deployObject")
    private List<DeployObjectResult> mDeployObjects = new ArrayList<DeployObjectResult>();

    public void setStartTime(Calendar pStartTime) {
        mStartTime = pStartTime;
    }

    public void setEndTime(Calendar pEndTime) {
        mEndTime = pEndTime;
    }

    public void setDeployObjects(List<DeployObjectResult> pDeployObjects) {
        mDeployObjects = pDeployObjects;
    }
}
