// Stand-in for the server's plug-in API: writes a package deploy's result as XML.
package jaltenix.fd.core.partial.util;

import jaltenix.fd.core.partial.pojo.DeployResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class DeployResultsXMLUtil {

    private static final String CLZ_NAM = DeployResultsXMLUtil.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private static final DeployResultsXMLUtil INSTANCE = new DeployResultsXMLUtil();

    public static DeployResultsXMLUtil singleton() {
        return INSTANCE;
    }

    /**
     * Returns the deploy result as XML: a deployResult root with one deployObject per object.
     */
    public String marshal(DeployResult pDeployResult) throws FlexCheckedException {
        final String methodName = "marshal";
        LOG.logFinerEntering(methodName, pDeployResult);
        StringWriter writer = new StringWriter();
        try {
            Marshaller marshaller = JAXBContext.newInstance(DeployResult.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(pDeployResult, writer);
        } catch (JAXBException e) {
            throw new FlexCheckedException("FDPART-00004", "Unable to write the deploy results XML.", e);
        }
        LOG.logFinerExiting(methodName);
        return writer.toString();
    }
}
