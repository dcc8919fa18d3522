// Stand-in for the server's plug-in API: a file (object) of a package-deploy project.
package jaltenix.fd.core.partial.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A project object: its id, path, type code and attributes. Equality is on the id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectObject implements Serializable {

    @XmlElement(name = "projectObjectId")
    private Long mProjectObjectId;
    @XmlElement(name = "objectPath")
    private String mObjectPath;
    @XmlElement(name = "objectTypeCode")
    private String mObjectTypeCode;
    /**
     * The live map.
     */
    @XmlElement(name = "attributes")
    @XmlJavaTypeAdapter(AttributesAdapter.class)
    private Map<String, Serializable> mAttributes = new LinkedHashMap<String, Serializable>();

    private ProjectObject() {
        // for JAXB
    }

    public ProjectObject(Long pProjectObjectId, String pObjectPath, String pObjectTypeCode) {
        mProjectObjectId = pProjectObjectId;
        mObjectPath = pObjectPath;
        mObjectTypeCode = pObjectTypeCode;
    }

    public Long getProjectObjectId() {
        return mProjectObjectId;
    }

    public String getObjectPath() {
        return mObjectPath;
    }

    public String getObjectTypeCode() {
        return mObjectTypeCode;
    }

    public Map<String, Serializable> getAttributes() {
        return mAttributes;
    }

    public Serializable getAttribute(String pName) {
        return mAttributes.get(pName);
    }

    public String getAttributeAsString(String pName) {
        Serializable value = mAttributes.get(pName);
        return value == null ? null : value.toString();
    }

    /**
     * An Integer is returned as is; any other value is parsed from its text.
     */
    public Integer getAttributeAsInteger(String pName) {
        Serializable value = mAttributes.get(pName);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return Integer.valueOf(value.toString().trim());
    }

    /**
     * A Boolean is returned as is; any other value is true only for the text "true" (any case).
     */
    public Boolean getAttributeAsBoolean(String pName) {
        Serializable value = mAttributes.get(pName);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString().trim());
    }

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof ProjectObject && Objects.equals(mProjectObjectId, ((ProjectObject) pOther).mProjectObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mProjectObjectId);
    }

    @Override
    public String toString() {
        return "ProjectObject[" + mProjectObjectId + ", " + mObjectPath + ", " + mObjectTypeCode + "]";
    }

    /**
     * The attributes in XML: one attribute element each, its name as an XML attribute, its value as text.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Attributes {
        @XmlElement(name = "attribute")
        private final List<Attribute> mAttribute = new ArrayList<Attribute>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static class Attribute {
        @XmlAttribute(name = "name")
        private String mName;
        @XmlValue
        private String mValue;
    }

    static class AttributesAdapter extends XmlAdapter<Attributes, Map<String, Serializable>> {
        @Override
        public Map<String, Serializable> unmarshal(Attributes pAttributes) {
            Map<String, Serializable> map = new LinkedHashMap<String, Serializable>();
            for (Attribute attribute : pAttributes.mAttribute) {
                map.put(attribute.mName, attribute.mValue);
            }
            return map;
        }

        @Override
        public Attributes marshal(Map<String, Serializable> pMap) {
            Attributes attributes = new Attributes();
            for (Map.Entry<String, Serializable> entry : pMap.entrySet()) {
                Attribute attribute = new Attribute();
                attribute.mName = entry.getKey();
                attribute.mValue = entry.getValue() == null ? null : entry.getValue().toString();
                attributes.mAttribute.add(attribute);
            }
            return attributes;
        }
    }
}
