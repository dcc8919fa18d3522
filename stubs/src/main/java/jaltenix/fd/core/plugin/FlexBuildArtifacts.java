// Stand-in for the server's plug-in API: packs a package build's objects into the artifact zip.
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The build's checkout folder is the context's temp directory; the zip is
 * {@code <artifacts>/<project name>.zip}, each object stored at its object path.
 */
public class FlexBuildArtifacts {

    private static final String CLZ_NAM = FlexBuildArtifacts.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    private final WorkflowExecutionContext mContext;

    public FlexBuildArtifacts(WorkflowExecutionContext pContext) {
        mContext = pContext;
    }

    /**
     * Zips each object's file into the artifact zip and returns the objects. A missing file fails.
     */
    public List<PackageObject> generateZIPArtifact(List<PackageObject> pPackageObjects) throws FlexCheckedException {
        final String methodName = "generateZIPArtifact";
        LOG.logFinerEntering(methodName, pPackageObjects);
        File zipFile = new File(mContext.getArtifactsDirectory(), mContext.getProject().getName() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (PackageObject po : pPackageObjects) {
                String objectPath = po.getProjectObject().getObjectPath();
                File file = checkFileInSource(objectPath, false);
                if (file == null) {
                    throw new FlexCheckedException("FDPART-00001", "Object [" + objectPath + "] was not found in the checkout folder "
                        + mContext.getTempDirectory() + ".");
                }
                zip.putNextEntry(new ZipEntry(objectPath.replace('\\', '/').replaceFirst("^/+", "")));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new FlexCheckedException("FDPART-00002", "Unable to write " + zipFile.getAbsolutePath() + ".", e);
        }
        LOG.logInfo(methodName, "Packed {0} object(s) into {1}", pPackageObjects.size(), zipFile.getAbsolutePath());
        LOG.logFinerExiting(methodName);
        return pPackageObjects;
    }

    /**
     * Returns the object's file in the checkout folder, or null when it is not there. This
     * stand-in has one checkout folder, so SCM-sourced objects are looked up there too.
     */
    public File checkFileInSource(String pObjectPath, boolean pSCMSourced) {
        final String methodName = "checkFileInSource";
        LOG.logFinerEntering(methodName, pObjectPath, pSCMSourced);
        File file = new File(mContext.getTempDirectory(), pObjectPath);
        if (!file.isFile()) {
            file = null;
        }
        LOG.logFinerExiting(methodName, file);
        return file;
    }
}
