package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;

/**
 * Unzips an .ear file in place, then unzips each .war file found inside it.
 */
public class FlexUnzipEAR {
	
    private static final String CLZ_NAM = FlexUnzipEAR.class.getName();
    
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);    

    private final File mEarFile;

    public FlexUnzipEAR(final File pEarFile) {
        mEarFile = pEarFile;
    }

    /**
     * The archive is renamed to <name>.copy so its original path is free for the extracted folder.
     * The copy is deleted after extraction, and each .war found is handled the same way.
     * Exceptions thrown inside the try, including failed renames, are logged and thrown to the
     * caller.
     */
    public void unzip() throws FlexCheckedException {
        final String methodName = "unzip";
        
        if (mEarFile.isDirectory()) {
            throw new FlexRuntimeException(mEarFile + " is a directory.");
        }

        try {
            // Taken before the rename, so it names the archive's original path.
            final File earUnzipFolder = new File(mEarFile.getCanonicalPath());
            
            final File renamedEarFile = new File(mEarFile.getParent(), mEarFile.getName() + ".copy");
        		
			if (!mEarFile.renameTo(renamedEarFile)) {
				throw new FlexRuntimeException("Rename failed for " + renamedEarFile);
			}
        		
            FlexFileUtils.unZipJar(renamedEarFile.getName(), renamedEarFile.getParent(), earUnzipFolder.getCanonicalPath());

            FlexFileUtils.deleteFile(renamedEarFile);

            final File[] warFiles = FlexFileUtils.getListOfFilesMatchingExt(earUnzipFolder, "war");

            if (warFiles != null) {
                for (final File warFile : warFiles) {
                    final String warFilePath = warFile.getCanonicalPath();
                
                    final File renamedWarFile = new File(warFile.getParent(), warFile.getName() + ".copy");
                		
        			if (!warFile.renameTo(renamedWarFile)) {
        				throw new FlexRuntimeException("Rename failed for " + renamedWarFile);
        			}
                	
                    FlexFileUtils.unZipJar(renamedWarFile.getName(), renamedWarFile.getParent(), warFilePath);

                    FlexFileUtils.deleteFile(renamedWarFile);
                }
            }
        } catch (final Exception e) {
            LOG.logInfo(methodName, "Failure in unzip", e);
            throw new FlexCheckedException("Failure in unzip of " + mEarFile, e);
        }
    }
}
