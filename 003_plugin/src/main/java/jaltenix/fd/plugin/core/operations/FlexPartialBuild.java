/*
 * Packages the workflow's package objects into a zip artifact and then writes a results.xml
 * manifest for them into the object results directory. execute passes the context's package
 * objects to packageBuildExecute, which gets its ArtifactUtil from an overridable factory.
 * validate accepts only projects flagged as partial deployments, so a null project is rejected as
 * well.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.partial.util.BuildManifestXMLUtil;
import jaltenix.fd.core.plugin.AbstractPluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.partial.util.ArtifactUtil;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.util.List;

/**
 * This plugin prepares the archive for deployment Artifacts into Zip file
 */
public class FlexPartialBuild extends AbstractPluginProvider {

        private static final String CLZ_NAM = FlexPartialBuild.class.getName();

        private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

        @Override
        public PluginResult execute() throws FlexCheckedException {
                String methodName = "execute";

                LOG.logInfoEntering(methodName);

                // execute the plugin
                packageBuildExecute(getWorkflowExecutionContext().getPackageObjects());

                LOG.logInfoExiting(methodName);

                // The result is built from the same workflow context the build wrote into.
                return PluginResult.createPluginResult(getWorkflowExecutionContext());
        }

        /**
         * Subclasses can override this factory to supply a different ArtifactUtil. Each call
         * builds a new one around the given context.
         */
        protected ArtifactUtil getArtifactUtil(WorkflowExecutionContext context) {
                return new ArtifactUtil(context);
        }


        protected void packageBuildExecute(List<PackageObject> pPackageObjects) throws FlexCheckedException {
                String methodName = "packageBuildExecute";
                LOG.logFineEntering(methodName, new Object[]{pPackageObjects});

                // The manifest is marshalled from the list that generateZIPArtifact returns, which
                // replaces the caller's list, not from the list passed in.
                ArtifactUtil artifactUtil = getArtifactUtil(getWorkflowExecutionContext());

                // generate ZIP
                pPackageObjects = artifactUtil.generateZIPArtifact(pPackageObjects);

                // Only marshalling and writing results.xml are inside this try. An exception from
                // generateZIPArtifact leaves the method without the severe log line.
                try {
                        // write results.xml
                        String lXMLString = BuildManifestXMLUtil.singleton().marshal(pPackageObjects);
                        new FlexWriteAsciiFile(new File(getWorkflowExecutionContext().getObjectResultsDirectory(), "results.xml"), lXMLString).write();
                } catch (FlexCheckedException e) {
                        // Only the plain message is logged here. The same exception is then
                        // rethrown, so the plugin still fails.
                        LOG.logSevere("Generating Results XML Failed: ", e.getPlainMessage());
                        throw e;
                }

                LOG.logFineExiting(methodName);
        }

        @Override
        public void validate() throws FlexCheckedException {
                String methodName = "validate";
                // A project that is null, or that is not a partial deployment, falls through to
                // the exception.
                if (getWorkflowExecutionContext().getProject() != null && getWorkflowExecutionContext().getProject().isPartialDeployment()) {
                        // good.
                } else {
                        throw new FlexCheckedException(methodName,
                                "This Package Build plugin operation should only be used with Package Deploy Projects, but "
                                        + "this project execution seems to be a full deployment.");
                }
        }

        @Override
        public void cleanup() {

        }

}
