// Stand-in for the server's plug-in API: writes a package build's object list (build manifest) as XML.
package jaltenix.fd.core.partial.util;

import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class BuildManifestXMLUtil {

    private static final String CLZ_NAM = BuildManifestXMLUtil.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private static final BuildManifestXMLUtil INSTANCE = new BuildManifestXMLUtil();

    public static BuildManifestXMLUtil singleton() {
        return INSTANCE;
    }

    /**
     * Returns the package objects as XML: a packageObjects root with one packageObject each.
     */
    public String marshal(List<PackageObject> pPackageObjects) throws FlexCheckedException {
        final String methodName = "marshal";
        LOG.logFinerEntering(methodName, pPackageObjects);
        Manifest manifest = new Manifest();
        manifest.mPackageObjects = pPackageObjects;
        StringWriter writer = new StringWriter();
        try {
            Marshaller marshaller = JAXBContext.newInstance(Manifest.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(manifest, writer);
        } catch (JAXBException e) {
            throw new FlexCheckedException("FDPART-00003", "Unable to write the build manifest XML.", e);
        }
        LOG.logFinerExiting(methodName);
        return writer.toString();
    }

    @XmlRootElement(name = "packageObjects")
    @XmlAccessorType(XmlAccessType.FIELD)
    private static class Manifest {
        @XmlElement(name = "packageObject")
        private List<PackageObject> mPackageObjects;
    }
}
