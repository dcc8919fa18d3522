/*
 * Unpacks the deployment zip from the context's artifacts directory into its temp directory.
 * deriveZipFile picks the archive first, and extract then hands it to unZip. Both read their paths
 * from the context given to the constructor.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;

public class ExtractPartialDeployZip {
        private WorkflowExecutionContext mContext;

        public ExtractPartialDeployZip(WorkflowExecutionContext pWEC) {
                mContext = pWEC;
        }

        /**
         * extract everything
         *
         * @throws FlexCheckedException
         */
        public void extract() throws FlexCheckedException {
                File zipFile = deriveZipFile();
                FlexFileUtils.unZip(zipFile, new File(mContext.getTempDirectory()));
        }

        private File deriveZipFile() {
                File zipFile = new File(mContext.getArtifactsDirectory(), mContext.getProject().getName() + ".zip");
                // A file named after the project wins. Failing that, the single zip in the
                // artifacts directory is used. With zero zips or with several, the missing
                // project-named path is returned as it is.
                if (!zipFile.exists()) {
                        File[] zipFiles = FlexFileUtils.getListOfFilesMatchingExt(new File(mContext.getArtifactsDirectory()), "zip");
                        if (zipFiles != null && zipFiles.length == 1) {
                                zipFile = zipFiles[0];
                        }
                }
                return zipFile;
        }
}
