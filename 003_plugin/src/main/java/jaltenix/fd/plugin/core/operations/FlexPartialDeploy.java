package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.partial.pojo.DeployStatusEnum;
import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.partial.pojo.ProjectObject;
import jaltenix.fd.core.plugin.AbstractPluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.utils.PropertyReplacementContext;
import jaltenix.fd.core.utils.StringPropertyReplacement;
import jaltenix.fd.plugin.core.model.PartialDeployResult;
import jaltenix.fd.plugin.core.partial.util.PartialLogMarkerUtil;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for package deploy plugins. It extracts the zip, deploys each package object through
 * doDeployObject, retries the objects subclasses choose, and fails the run if any object failed
 * and its failure was not ignored.
 */
public abstract class FlexPartialDeploy extends AbstractPluginProvider {
        protected static final String TRIES_PERFORMED = "triesPerformed";
        protected static final String IGNORE_FAILURE = "IGNORE_FAILURE";

        private static final String CLZ_NAM = FlexPartialDeploy.class.getName();

        private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

        /**
         * Object paths that make the run fail; each entry gets a line in _errorMessage.
         */
        protected List<String> mFailedArtifacts = new ArrayList<>();

        private List<String> mIgnoredArtifacts = new ArrayList<>();

        /**
         * A HashSet, so retries do not follow the original package order.
         */
        private Set<PackageObject> mRetryArtifacts = new HashSet<>();

        private PropertyReplacementContext mPropertyReplacementContext = null;
        private Map<String, String> mFailedMessages = new HashMap<>();
        private boolean mPrintEnvironmentVariables = true;

        public FlexPartialDeploy() {
                super();
                // Replaces the default of true: environment variables are printed only when finest
                // logging is on, and at most once (see executeShellScript).
                mPrintEnvironmentVariables = LOG.isFinest();
        }

        /**
         * Created on first use and reused for every attribute replacement in this run.
         */
        protected PropertyReplacementContext getPropertyReplacementContext() {
                if (mPropertyReplacementContext == null) {
                        mPropertyReplacementContext = new PropertyReplacementContext(getWorkflowExecutionContext());
                }
                return mPropertyReplacementContext;
        }

        /**
         * Subclasses should implement doDeployObject. This master routine may try to re-do the deployment of
         * doDeployObject calls but it will not worry about natively retry functionality caused by exceptions or internal
         * logic (e.g. a service is unavailable).
         */
        @Override
        public PluginResult execute() throws FlexCheckedException {
                String methodName = "execute";

                LOG.logInfoEntering(methodName);

                // Created before extraction so the finally block can always write the result XML,
                // even when extraction or deployment throws.
                PartialDeployResult partialDeployResult = new PartialDeployResult(getWorkflowExecutionContext());
                try {
                        // Extract the zip into the temp directory.
                        new ExtractPartialDeployZip(getWorkflowExecutionContext()).extract();

                        // Deploy!
                        deploy(getWorkflowExecutionContext().getPackageObjects(), partialDeployResult);

                        // log the ones we ignored
                        if (mIgnoredArtifacts.size() > 0) {
                                // Ignored failures are logged as severe but never fail the run.
                                LOG.logSevere(methodName, "The following project objects failed, but their failures were ignored. {0}", new Object[]{mIgnoredArtifacts});
                        }

                        // determine if there were any failed objects (and thus failed the deployment)
                        if (mFailedArtifacts.size() > 0) {
                                LOG.logInfo(methodName, "Total number of failures {0}", new Object[]{mFailedArtifacts.size()});
                                throw new FlexCheckedException(_errorMessage());
                        }
                } finally {
                        partialDeployResult.writeXml();
                }

                LOG.logInfoExiting(methodName);
                return PluginResult.createPluginResult(getWorkflowExecutionContext());
        }

        @Override
        public void validate() throws FlexCheckedException {
                String methodName = "validate";
                if (getWorkflowExecutionContext().getProject() != null && getWorkflowExecutionContext().getProject().isPartialDeployment()) {
                        validateObjectTypes(getObjectTypes());
                } else {
                        throw new FlexCheckedException(methodName,
                                "This Package Deploy plugin operation should only be used with Package Deploy Projects, but "
                                        + "this project execution seems to be a full deployment.");
                }
        }

        @Override
        public void cleanup() {

        }

        /**
         * Execute the deployment of the packages
         *
         * @param pPackageObjects the list of objects to deploy
         */
        private void deploy(List<PackageObject> pPackageObjects, PartialDeployResult pPartialDeployResult) throws FlexCheckedException {
                // Rule for every object that fails: it ends up in exactly one of the retry set,
                // mFailedArtifacts or mIgnoredArtifacts.
                String methodName = "deploy";


                // start deploying the packages/objects
                for (PackageObject po : pPackageObjects) {
                        pPartialDeployResult.setStartTimeForPackageObject(po);
                        // The start time is set before each attempt, so every object gets one,
                        // whatever its outcome.
                        if (deployObject(po)) {
                                // There was a success. Mark as a success.
                                pPartialDeployResult.updateStatusForPackageObject(po, DeployStatusEnum.SUCCESS);
                        } else {
                                // If object should be ignored in case of failure
                                if (isIgnoreFailure(po.getProjectObject())) {
                                        LOG.logInfo(methodName, "Ignore failure for {0}", new Object[]{po.getProjectObject().getObjectPath()});
                                        // Nothing to do here, as we mark as Success in this case
                                        pPartialDeployResult.updateStatusForPackageObject(po, DeployStatusEnum.SUCCESS);
                                } else {

                                        // a failure!
                                        pPartialDeployResult.updateStatusForPackageObject(po, DeployStatusEnum.FAILED);
                                        // Stopping adds the path here because the break skips the
                                        // retry and failure bookkeeping below; later objects are
                                        // not deployed and never get a status.
                                        if (getStopOnDeploymentError()) {
                                                mFailedArtifacts.add(po.getProjectObject().getObjectPath());
                                                LOG.logFinest(methodName, "Stop On Deployment Error is true, so stopping the deployment now.");
                                                break;
                                                // This error is worthy of stopping the deployment of everything.
                                        }
                                }

                                // Retried objects, ignorable ones included, are held back from
                                // both lists until the retry loop below has finished.
                                if (shouldRetry(po.getProjectObject())) {
                                        LOG.logInfo(methodName, "{0} will be retried later.", new Object[]{po.getProjectObject().getObjectPath()});
                                        mRetryArtifacts.add(po);
                                } else {
                                        if (isIgnoreFailure(po.getProjectObject())) {
                                                mIgnoredArtifacts.add(po.getProjectObject().getObjectPath());
                                        } else {
                                                mFailedArtifacts.add(po.getProjectObject().getObjectPath());
                                        }
                                }
                        }
                }

                // if all retries didn't pass, then fail it
                boolean lastIterationHadARetry = true;
                // Loops until every retry passes or a whole round runs with no object still
                // allowed a retry. shouldRetry must eventually return false for a failing object,
                // for example by checking TRIES_PERFORMED, or this never ends.
                while (mRetryArtifacts.size() > 0 && lastIterationHadARetry) {
                        lastIterationHadARetry = false;
                        List<PackageObject> nowPassedArtifacts = new ArrayList<>();

                        for (PackageObject po : mRetryArtifacts) {
                                if (shouldRetry(po.getProjectObject())) {
                                        lastIterationHadARetry = true;
                                        // The count goes up before the attempt, so a retry's start
                                        // marker shows the retry number: 1 on the first retry.
                                        incrementRetries(po);
                                        boolean success = deployObject(po);
                                        if (success) {
                                                // There was a success after the retry!
                                                pPartialDeployResult.updateStatusForPackageObject(po, DeployStatusEnum.SUCCESS);
                                                nowPassedArtifacts.add(po);
                                        }
                                }
                        }
                        // Removed after the loop, because removing from the HashSet while
                        // iterating over it would throw ConcurrentModificationException.
                        mRetryArtifacts.removeAll(nowPassedArtifacts);
                }

                // Objects that still fail once retries are used up are sorted by their ignore
                // flag, as in the first pass.
                for (PackageObject po : mRetryArtifacts) {
                        if (isIgnoreFailure(po.getProjectObject())) {
                                mIgnoredArtifacts.add(po.getProjectObject().getObjectPath());
                        } else {
                                mFailedArtifacts.add(po.getProjectObject().getObjectPath());
                        }
                }

                postProcessDeployResult(pPartialDeployResult);

                LOG.logFineExiting(methodName);
        }

        /**
         * Allows subclasses to take an additional pass at this PartialDeployResult once everything is wrapping up.
         * This does nothing by default.
         */
        protected void postProcessDeployResult(PartialDeployResult pPartialDeployResult) throws FlexCheckedException {
        }

        /**
         * Returns false rather than throwing on any exception, so one bad object does not stop the
         * loop. The message is stored by object path, and a later attempt overwrites it.
         */
        private boolean deployObject(PackageObject po) {
                String methodName = "deployObject";

                ProjectObject projectObject = po.getProjectObject();

                // TRIES_PERFORMED is null on the first attempt.
                PartialLogMarkerUtil.markStart(projectObject.getObjectPath(), projectObject.getAttributeAsInteger(TRIES_PERFORMED));

                if (isDebugMode()) {
                        for (Map.Entry<String, Serializable> attribute: projectObject.getAttributes().entrySet()) {
                                FlexMessageOnlyLogger.singleton().log("attribute " + attribute.getKey() + " = " + attribute.getValue());
                        }
                }

                // do deploy logic
                try {
                        doDeployObject(po);

                } catch (FlexCheckedException fe) {
                        // Non-fatal exception occurred.
                        LOG.logSevere(methodName, "Error processing file [" + projectObject.getObjectPath() + "] - " + fe.getMessage());
                        mFailedMessages.put(po.getProjectObject().getObjectPath(), fe.getMessage());
                        return false;
                } catch (Exception e) {
                        LOG.logSevere(methodName, "Error processing file [" + projectObject.getObjectPath() + "]", e);
                        mFailedMessages.put(po.getProjectObject().getObjectPath(), e.getMessage());
                        return false;
                } finally {
                        // Always closes the marker opened by markStart, whether the deploy
                        // succeeded or not.
                        PartialLogMarkerUtil.markEnd();
                }
                return true;
        }

        /**
         * This method will deploy this object for this object type. This method should not need to worry about retry
         * logic. The method should throw a FlexCheckedException for an invalid error or if any other retry is
         * completely impossible.
         *
         * @param po the ProjectObject and its dependency objects needed for deployment.
         * @throws FlexCheckedException if an exception should be thrown
         */
        protected abstract void doDeployObject(PackageObject po) throws FlexCheckedException;


        /**
         * Indicates whether subclasses should operate with debug logging enabled.
         *
         * @return true is debug mode should be enabled, false otherwise
         */
        protected boolean isDebugMode() {
                return false;
        }

        /**
         * Should failures while deploying this object be ignored?
         *
         * @param pPo the object to ignore in case of failure?.
         * @return true or false
         */
        protected boolean isIgnoreFailure(ProjectObject pPo) {
                // A missing attribute counts as false.
                Boolean isIgnoreFailure = pPo.getAttributeAsBoolean(IGNORE_FAILURE);
                return isIgnoreFailure != null && isIgnoreFailure;
        }

        /**
         * Should this ObjectToDeploy be retried? This function should return true whenever an actual Deployment Error
         * occurred (e.g. don't re-try exceptional conditions due to invalid scripts or PlugIn processing
         */
        protected boolean shouldRetry(ProjectObject pPo) {
                // No retries by default, so the retry loop in deploy does nothing unless a
                // subclass overrides this.
                return false;
        }

        /**
         * Counts retries only, not the first attempt: after two retries the attribute is 2.
         */
        private void incrementRetries(PackageObject pPo) {
                if (pPo.getProjectObject().getAttributeAsInteger(TRIES_PERFORMED) == null) {
                        pPo.getProjectObject().getAttributes().put(TRIES_PERFORMED, 1);
                } else {
                        pPo.getProjectObject().getAttributes().put(TRIES_PERFORMED, pPo.getProjectObject().getAttributeAsInteger(TRIES_PERFORMED) + 1);
                }
        }

        /*
         * this will look for all properties marked in the ${}.
         */
        protected String getPropertyReplacedPoAttribute(ProjectObject pPo, String attributeName) throws FlexCheckedException {
                String methodName = "getPropertyReplacedPoAttribute";

                // Fails fast on a null object or a blank name. A missing attribute returns null
                // without replacement.
                if (pPo == null) {
                        throw new FlexCheckedException(methodName, "A null ProjectObject was sent in. This is not acceptable.");
                }

                if (FlexCommonUtils.isEmpty(attributeName)) {
                        throw new FlexCheckedException(methodName, "A blank attributeName was sent in. This is not acceptable.");
                }

                String originalString = pPo.getAttributeAsString(attributeName);
                LOG.logFinest(methodName, "The value of attribute {0} was {1}", new Object[]{attributeName, originalString});

                if (originalString == null) {
                        return null;
                }

                StringPropertyReplacement spr = new StringPropertyReplacement(getPropertyReplacementContext());

                String outputString = spr.replaceProperties(originalString);
                if (!originalString.equals(outputString)) {
                        LOG.logFinest(methodName, "After property replacement, it is {0}", new Object[]{outputString});
                }
                return outputString;
        }


        /**
         * The object types that are supported by this plugin. Plugins must be able to support all objects inside
         * a specific project.
         * <p>
         * The return object will not be null, but it could be an empty collection.
         */
        protected abstract Collection<String> getObjectTypes();

        /**
         * A null entry stops validation before any object is checked. Every package object's type
         * code must equal one entry exactly (String.equals, so case matters). An empty package
         * list passes.
         */
        private void validateObjectTypes(Collection<String> validTypes) throws FlexCheckedException {
                for (String validType : validTypes) {
                        if (validType == null) {
                                throw new FlexCheckedException("This plugin is not yet able to properly validate that the project type matches the operation.");
                        }
                }
                for (PackageObject po : getWorkflowExecutionContext().getPackageObjects()) {
                        boolean found = false;
                        String lastTypeChecked = "";
                        for (String type : validTypes) {
                                lastTypeChecked = po.getProjectObject().getObjectTypeCode();
                                if (type.equals(po.getProjectObject().getObjectTypeCode())) {
                                        // good. Move on
                                        found = true;
                                        break;
                                }
                        }
                        if (!found) {
                                // Bad
                                throw new FlexCheckedException("The object type [" + lastTypeChecked + "] is not supported by this plugin operation. Please create a new project, or use a different workflow in this project.");
                        }
                }
        }

        /**
         * Example: "Error(s) while processing Artifact(s): \n     a/b.sql - [bad token]\n". A path
         * with no stored message prints "[null]", because StringBuilder appends a null String as
         * "null".
         */
        private String _errorMessage() {
                StringBuilder sb = new StringBuilder("Error(s) while processing Artifact(s): ");
                sb.append("\n");
                for (String failed : mFailedArtifacts) {
                        sb.append("     ");
                        sb.append(failed);
                        sb.append(" - [");
                        String msg = mFailedMessages.get(failed);
                        msg = (msg != null) ? msg.trim() : msg;
                        sb.append(msg);
                        sb.append("]");
                        sb.append("\n");
                }

                return sb.toString();
        }

        protected void copyFileObjectFromSourceToDestination(ProjectObject pPo, File pFileDestination) throws FlexCheckedException {
                // The source is the object path resolved under the temp directory that the zip was
                // extracted into.
                copyFileObjectFromSourceToDestination(new File(getWorkflowExecutionContext().getTempDirectory(), pPo.getObjectPath()), pFileDestination);
        }

        /**
         * @param pFileSource      the source File.
         * @param pFileDestination the destination File.
         */
        protected void copyFileObjectFromSourceToDestination(File pFileSource, File pFileDestination) throws FlexCheckedException {
                String methodName = "copyFileObjectFromSourceToDestination";

                if (pFileSource == null || !pFileSource.exists()) {
                        throw new FlexCheckedException(methodName, "Unable to locate the source file when trying to copy project Object [" + pFileSource + "].");
                }

                LOG.logInfo(methodName, "Copy {0} to {1}", new Object[]{pFileSource, pFileDestination});

                // Ensure that the target directory exists
                FlexFileUtils.ensureDirectory(pFileDestination.getParentFile());

                // Copy the file
                if (!pFileDestination.equals(pFileSource)) {
                        FlexFileUtils.copyFile(pFileSource, pFileDestination);
                }
        }

        protected void executeShellScript(String pShellScript, ProjectObject pPo) throws FlexCheckedException {
                // Defaults: no output capture, no environment restriction, secure variables
                // included, errors do not fail the run, no echo, and not PowerShell.
                executeShellScript(pShellScript, pPo, false, null, false, false, false, false);
        }

        /**
         * @param pShellScript the script to execute.
         * @param pPo          the object the script is run for
         * @param pReturnOutputs true if the ProjectObject's attributes should return the script output
         * @param pRestrictedEnvInst a csv of environments that should segregate environment variables with the env-specific
         *                           version (e.g. might be "_DEV,_PROD").
         * @param pNoSecureVars true if secure variables should be left out
         * @param pStopOnError true if any error encountered should cause the execution to fail. false is the option that
         *                          keeps things running no matter what
         */
        protected void executeShellScript(String pShellScript, ProjectObject pPo, boolean pReturnOutputs, String pRestrictedEnvInst, boolean pNoSecureVars, boolean pStopOnError, boolean pEchoEnabled, boolean pPowershell)
                throws FlexCheckedException {
                // Defaults to PowerShell below version 6.
                executeShellScript(pShellScript,pPo,pReturnOutputs,pRestrictedEnvInst,pNoSecureVars,pStopOnError,pEchoEnabled,pPowershell,false);
        }

        /**
         * @param pShellScript the script to execute.
         * @param pPo          the object the script is run for
         * @param pReturnOutputs true if the ProjectObject's attributes should return the script output
         * @param pRestrictedEnvInst a csv of environments that should segregate environment variables with the env-specific
         *                           version (e.g. might be "_DEV,_PROD").
         * @param pNoSecureVars true if secure variables should be left out
         * @param pStopOnError true if any error encountered should cause the execution to fail. false is the option that
         *                          keeps things running no matter what
         * @param pEchoEnabled true if 'echo on' should be in powershell runs
         * @param pPowershell true if PowerShell commands should be run
         * @param pPowerShell6OrAbove true if  PowerShell above 6 should be used
         */
        protected void executeShellScript(String pShellScript, ProjectObject pPo,
                                          boolean pReturnOutputs, String pRestrictedEnvInst,
                                          boolean pNoSecureVars, boolean pStopOnError,
                                          boolean pEchoEnabled, boolean pPowershell,
                                          boolean pPowerShell6OrAbove) throws FlexCheckedException {
                String methodName = "executeShellScript";
                // \r\n comes first in the pattern so that CRLF counts as one line break and does
                // not leave an empty command between \r and \n.
                List<String> commands = FlexCommonUtils.toList(pShellScript, "(\r\n|\r|\n)");
                ShellExecute se = new ShellExecute(commands);

                se.setWorkflowExecutionContext(getWorkflowExecutionContext());
                se.setPrintEnvironmentVariables(mPrintEnvironmentVariables);
                se.setRestrictInstances(pRestrictedEnvInst);
                se.setNoSecureVariables(pNoSecureVars);
                se.setManageOutputs(pReturnOutputs);
                se.setFailOnError(pStopOnError);
                se.setEchoEnabled(pEchoEnabled);
                se.setPowershell(pPowershell);
                se.setPowerShell6OrAbove(pPowerShell6OrAbove);

                try {
                        // only print it out once (not for every object)
                        mPrintEnvironmentVariables = false;
                        se.execute();
                } catch (FlexCheckedException fce) {
                        throw new FlexCheckedException(methodName, "Error executing script for project file [" + pPo.getObjectPath() + "]. Error text was [" + se.getExternalProcess().getProcessError(), fce);
                }

        }

        /**
         * Subclasses return true to stop at the first failure that is not ignored.
         */
        protected boolean getStopOnDeploymentError() {
                // stop on error is false, by default.
                return false;
        }

}
