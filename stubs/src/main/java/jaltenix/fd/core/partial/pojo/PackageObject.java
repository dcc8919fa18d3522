// Stand-in for the server's plug-in API: one object of a package (a project object at a revision).
package jaltenix.fd.core.partial.pojo;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A package object. Equality is on the package object id only, so it stays stable while the
 * project object's attributes change.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PackageObject implements Serializable {

    @XmlElement(name = "packageObjectId")
    private Long mPackageObjectId;
    @XmlElement(name = "projectObject")
    private ProjectObject mProjectObject;
    @XmlElement(name = "scmRevision")
    private String mSCMRevision;
    @XmlElement(name = "objectHash")
    private String mObjectHash;

    private PackageObject() {
        // for JAXB
    }

    public PackageObject(Long pPackageObjectId, ProjectObject pProjectObject, String pSCMRevision, String pObjectHash) {
        mPackageObjectId = pPackageObjectId;
        mProjectObject = pProjectObject;
        mSCMRevision = pSCMRevision;
        mObjectHash = pObjectHash;
    }

    public Long getPackageObjectId() {
        return mPackageObjectId;
    }

    public ProjectObject getProjectObject() {
        return mProjectObject;
    }

    public String getSCMRevision() {
        return mSCMRevision;
    }

    public String getObjectHash() {
        return mObjectHash;
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof PackageObject && Objects.equals(mPackageObjectId, ((PackageObject) pOther).mPackageObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mPackageObjectId);
    }

    @Override
    public String toString() {
        return "PackageObject[" + mPackageObjectId + ", " + mProjectObject + "]";
    }
}
