/*
 * Runs a subclass-supplied shell script once for each package object in a partial build or deploy
 * workflow. Before each run it publishes the object's attributes, path parts, revision, hash and
 * source file location as workflow properties. In a build, execute loops over the objects itself
 * and can then write a zip artifact and a results.xml manifest; in a deploy, control passes to the
 * superclass. doDeployObject records any status the script wrote to the output map, and
 * postProcessDeployResult later applies those overrides to the deploy results.
 * setWorkflowExecutionContext must be called before execute, because it creates the output merger
 * that every run uses.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.partial.pojo.DeployObjectResult;
import jaltenix.fd.core.partial.pojo.DeployStatusEnum;
import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.partial.pojo.ProjectObject;
import jaltenix.fd.core.partial.util.BuildManifestXMLUtil;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.utils.FilePropertyReplacement;
import jaltenix.fd.core.utils.PropertyReplacementContext;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.model.PartialDeployResult;
import jaltenix.fd.plugin.core.partial.util.ArtifactUtil;
import jaltenix.fd.plugin.core.partial.util.OutputMerge;
import jaltenix.fd.plugin.core.partial.util.PartialLogMarkerUtil;
import jaltenix.fd.plugin.core.utils.Dos2Unix;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractShellPartialExecute extends FlexPartialDeploy {

    /**
     * Property names under which each object's values are published to the workflow context, so
     * the shell script can read them.
     */
    protected static final String OBJECT_TYPE_CODE = "OBJECT_TYPE_CODE";
    protected static final String PROJECT_TYPE = "PROJECT_TYPE";
    protected static final String SOURCE_FILE = "SOURCE_FILE";
    protected static final String FILE_PATH = "FILE_PATH";
    protected static final String FILE_NAME = "FILE_NAME";
    protected static final String FILE_PATH_PREFIX = "FILE_PATH_PREFIX";
    protected static final String FILE_EXTENSION = "FILE_EXTENSION";
    protected static final String FILE_SCM_REVISION = "FILE_SCM_REVISION";
    protected static final String FILE_HASH = "FILE_HASH";
    /**
     * The constant's name differs from its key: the script sets an output named
     * FILE_PROCESSING_STATUS to override the object's deploy status.
     */
    protected static final String FILE_PROCESSING_OUTPUT = "FILE_PROCESSING_STATUS";

    private static final String CLZ_NAM = AbstractShellPartialExecute.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    /**
     * Stays null until setWorkflowExecutionContext runs; executeObject and execute both
     * dereference it.
     */
    private OutputMerge mOutputMerge;
    /**
     * Written by execute and read by setEnvironmentContext to decide whether the source file is
     * looked up in the build source.
     */
    private boolean mIsBuild = false;
    /**
     * Keyed by project object id; a second override for the same id replaces the first.
     */
    private Map<Long, DeployStatusEnum> mStatusOverrides = new HashMap<Long, DeployStatusEnum>();
    /**
     * Created lazily on the first object that needs replacement, then reused for every later
     * object in the same run.
     */
    private PropertyReplacementContext mPropertyReplacementContext;

    public AbstractShellPartialExecute() {

    }

    @Override
    public void setWorkflowExecutionContext(WorkflowExecutionContext pExecutionContext) {
        super.setWorkflowExecutionContext(pExecutionContext);
        mOutputMerge = new OutputMerge(pExecutionContext);
    }

    @Override
    public PluginResult execute() throws FlexCheckedException {
        String methodName = "execute";
        LOG.logInfoEntering(methodName);


        // Build is tested first; a workflow that is neither build nor deploy fails before any
        // object runs or any output is finalized.
        if (getWorkflowExecutionContext().isBuildWorkflow()) {
            mIsBuild = true;
            packageBuildExecute(getWorkflowExecutionContext().getPackageObjects());
        } else if (getWorkflowExecutionContext().isDeployWorkflow()) {
            mIsBuild = false;
            super.execute();
        } else {
            throw new FlexCheckedException("Package Deploy requires a build or deploy workflow. Found: "+getWorkflowExecutionContext().getWorkflowType()+".\n");
        }

        // Reached only when every object ran without throwing; per-object outputs saved in
        // executeObject are merged here once.
        mOutputMerge.finalizeOutputs();

        PluginResult r = PluginResult.createPluginResult(getWorkflowExecutionContext());
        LOG.logInfoExiting(methodName, r);
        return r;
    }

    protected void packageBuildExecute(List<PackageObject> pPackageObjects) throws FlexCheckedException {
        String methodName = "packageBuildExecute";
        LOG.logFineEntering(methodName, pPackageObjects);

        ArtifactUtil artifactUtil = new ArtifactUtil(getWorkflowExecutionContext());
        for (PackageObject pkgObject : pPackageObjects) {
            doBuildObject(pkgObject);
        }
        if (getWorkflowExecutionContext().isProducesArtifacts()) {
            // The list is replaced by the one generateZIPArtifact returns, so the manifest below
            // describes that list rather than the input.
            pPackageObjects = artifactUtil.generateZIPArtifact(pPackageObjects);
            try {
                String lXMLString = BuildManifestXMLUtil.singleton().marshal(pPackageObjects);
                new FlexWriteAsciiFile(new File(getWorkflowExecutionContext().getObjectResultsDirectory(), "results.xml"), lXMLString).write();
            } catch (FlexCheckedException e) {
                // Logged, then rethrown, so a manifest failure still fails the build.
                LOG.logSevere("Generating Results XML Failed: ", e.getPlainMessage());
                throw e;
            }
        } else {
            LOG.logInfo(methodName, "Not producing artifacts, skipping creation of artifact zip file.");
        }
        LOG.logFineExiting(methodName);

    }

    /**
     * Reads the status the last script wrote and consumes it, so it cannot carry over to the next
     * object. A non-empty value that matches no known status gives null but is still removed.
     */
    protected DeployStatusEnum getFileProcessingStatusOverride(ProjectObject pPo) {
        String methodName = "getFileProcessingStatusOverride";

        DeployStatusEnum status = null;
        PropertyValue processingStatus = getWorkflowExecutionContext().getOutputMap().get(FILE_PROCESSING_OUTPUT);

        if (processingStatus != null) {
            // The cast assumes the script's output is a String; any other value type throws
            // ClassCastException here.
            String statusValue = (String) processingStatus.getValue();
            LOG.logFinest(methodName, "Processing status override {0}", statusValue);
            if (FlexCommonUtils.isNotEmpty(statusValue)) {
                status = toDeployStatusEnum(statusValue);
                getWorkflowExecutionContext().getOutputMap().remove(FILE_PROCESSING_OUTPUT);
            }
        }
        return status;
    }

    @Override
    protected void postProcessDeployResult(PartialDeployResult pPartialDeployResult) throws FlexCheckedException {
        String methodName = "postProcessDeployResult";
        LOG.logFineEntering(methodName, pPartialDeployResult);
        for (PackageObject po : getWorkflowExecutionContext().getPackageObjects()) {
            Long prId = po.getProjectObject().getProjectObjectId();
            DeployObjectResult result = pPartialDeployResult.getDeployResultsMap().get(prId);
            DeployStatusEnum newStatus = mStatusOverrides.get(prId);
            if (newStatus != null && result.getStatus() != DeployStatusEnum.FAILED) {         // ignore status updates to failed objects
                LOG.logInfo(methodName, "Updating {0}'s status to {1}", po.getProjectObject().getObjectPath(), newStatus+"");
                result.setStatus(newStatus);
                if (newStatus == DeployStatusEnum.FAILED) {
                    // An override to FAILED also adds the object's path to the inherited
                    // failed-artifact list, as a real failure would.
                    mFailedArtifacts.add(po.getProjectObject().getObjectPath());
                }
            }
        }

        LOG.logFineExiting(methodName);
    }

    /**
     * Mark the start and end of an object build
     *
     * @param pPkgObject
     * @throws FlexCheckedException
     */
    protected void doBuildObject(PackageObject pPkgObject) throws FlexCheckedException {
        String methodName = "doBuildObject";
        LOG.logInfoEntering(methodName, pPkgObject);

        // markEnd sits in finally, so the end marker is written even when the script throws. It
        // runs even when no start marker was written because the object or its project object was
        // null.
        try {
            if (pPkgObject != null && pPkgObject.getProjectObject() != null) {
                PartialLogMarkerUtil.markStart(pPkgObject.getProjectObject().getObjectPath());
            }
            executeObject(pPkgObject);
        } finally {
            PartialLogMarkerUtil.markEnd();
        }

        LOG.logInfoExiting(methodName);
    }


    /**
     * Execute the object and record any file processing status override
     *
     * @param packageObject
     * @throws FlexCheckedException
     */
    @Override
    protected void doDeployObject(PackageObject packageObject) throws FlexCheckedException {
        String methodName = "doDeployObject";
        LOG.logInfoEntering(methodName, packageObject);

        ProjectObject projectObject = packageObject.getProjectObject();

        // The override is read immediately after this object's script, so it is attributed to this
        // object only.
        executeObject(packageObject);
        DeployStatusEnum status = getFileProcessingStatusOverride(projectObject);

        if (status != null) {
            mStatusOverrides.put(projectObject.getProjectObjectId(), status);
        }
        LOG.logInfoExiting(methodName);
    }

    private void executeObject(PackageObject packageObject) throws FlexCheckedException {
        String methodName = "executeObject";
        LOG.logFinestEntering(methodName);
        // Properties must be set first: SOURCE_FILE, read below, and the script's environment both
        // come from this call.
        setEnvironmentContext(packageObject);
        if (getPerformPropertyReplacement()) {
            if (mPropertyReplacementContext == null) {
                mPropertyReplacementContext = new PropertyReplacementContext(getWorkflowExecutionContext());
            }
            File file = new File((String) getWorkflowExecutionContext().getPropertyValue(SOURCE_FILE));
            Dos2Unix dos2UnixUtility = new Dos2Unix();
            // Files that Dos2Unix treats as binary by extension are left out of replacement; the
            // script still runs for them.
            if (dos2UnixUtility.isKnownBinaryExtension(file)) {
                LOG.logInfo(methodName, "Ignoring {0} for property file replacement.", file);
            } else {
                LOG.logInfo(methodName, "Run property replacement on {0}", file);
                FilePropertyReplacement fileProperty = new FilePropertyReplacement(mPropertyReplacementContext, file);
                fileProperty.replaceAll();
            }

        }
        executeShellScript(getShellInput(), packageObject.getProjectObject(), true, getRestrictedInstances(), getRestrictSecureVariables(), getStopOnError(), getEchoEnabled(), isPowershell(), isPowerShell6OrAbove());
        // Saves this object's outputs into the merger before the next object overwrites them.
        mOutputMerge.saveOutputs();
        LOG.logFinestExiting(methodName);
    }

    /***
     * Set the environment for the workflow context for the current object
     *
     * @param packageObject
     */
    protected void setEnvironmentContext(PackageObject packageObject) {
        String methodName = "setEnvironmentContext";
        LOG.logFinerEntering(methodName, packageObject);

        ProjectObject projectObject = packageObject.getProjectObject();

        // Object attributes are added first. The fixed names below (FILE_PATH, OBJECT_TYPE_CODE,
        // SOURCE_FILE and others) are added after them.
        setEnvironmentObjectAttributes(projectObject);
        setEnvironmentPackageAttributes(packageObject);
        setEnvironmentFileAttributes(projectObject.getObjectPath());

        addWorkflowProperty(OBJECT_TYPE_CODE, projectObject.getObjectTypeCode());
        addWorkflowProperty(PROJECT_TYPE, getWorkflowExecutionContext().getProject().getProjectType());

        File sourceFile = null;
        // Only builds consult the build source. The second argument is true only when not all
        // files were requested, the object's SOURCE attribute is "SCM" and FDBLD_SCM_TYPE is not
        // "NONE". Example: a missing FDBLD_SCM_TYPE defaults to "NONE", giving false.
        if (mIsBuild) {

            String scmType = (String) getWorkflowExecutionContext().getPropertyValueOrDefault("FDBLD_SCM_TYPE", "NONE");
            boolean hasSCM = !scmType.equals("NONE");
            Boolean allFilesRequested = (Boolean) getWorkflowExecutionContext().getPropertyValueOrDefault("FD_ALL_FILES_REQUESTED", false);
            boolean isSCMSource = "SCM".equals(projectObject.getAttribute("SOURCE"));
            sourceFile = new ArtifactUtil(getWorkflowExecutionContext()).checkFileInSource(projectObject.getObjectPath(), !allFilesRequested && isSCMSource && hasSCM);

        }
        // Covers every deploy and any build where checkFileInSource returned null: the object path
        // resolved under the temp directory.
        if (sourceFile == null) {
            sourceFile = new FlexFileName(getWorkflowExecutionContext().getTempDirectory()).append(projectObject.getObjectPath()).asFile();
        }
        addWorkflowProperty(SOURCE_FILE, sourceFile.getAbsolutePath());
        LOG.logFinerExiting(methodName);
    }

    /**
     * Sets environemnt properties for the object
     *
     * @param pPrjObject
     */
    protected void setEnvironmentObjectAttributes(ProjectObject pPrjObject) {
        String methodName = "setEnvironmentObjectAttributes";
        LOG.logFinestEntering(methodName, pPrjObject);

        for (String attr : pPrjObject.getAttributes().keySet()) {
            Serializable value = pPrjObject.getAttribute(attr);
            LOG.logFinest(methodName, "Adding property {0} {1}", attr, value);
            addWorkflowProperty(attr, value);
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Sets environemnt properties for the package
     *
     * @param pPackageObject
     */
    protected void setEnvironmentPackageAttributes(PackageObject pPackageObject) {
        String methodName = "setpackageAttributes";
        LOG.logFinestEntering(methodName, pPackageObject);

        Serializable scmRevision = pPackageObject.getSCMRevision();
        LOG.logFinest(methodName, "Adding property {0} {1}", FILE_SCM_REVISION, scmRevision);
        addWorkflowProperty(FILE_SCM_REVISION, scmRevision);

        Serializable hash = pPackageObject.getObjectHash();
        LOG.logFinest(methodName, "Adding property {0} {1}", FILE_HASH, hash);
        addWorkflowProperty(FILE_HASH, hash);

        LOG.logFinestExiting(methodName);
    }

    /**
     * Sets environemnt properties for the file represented by the object
     *
     * @param pFilePath
     */
    protected void setEnvironmentFileAttributes(String pFilePath) {
        String methodName = "setEnvironmentFileAttributes";
        LOG.logFinestEntering(methodName, pFilePath);

        String fileName = null;
        String filePathPrefix = null;
        String fileExtension = null;
        // Backslashes become slashes so Windows paths split the same way, and FILE_PATH is
        // published in this form.
        pFilePath = pFilePath.replace("\\", "/");

        String remaining = "";
        // grab the file extension, from a dot in the file name only
        int indexOfLastDot = pFilePath.lastIndexOf('.');
        // A dot counts only if it comes after the last slash. Example: "src/pkg/util.sql" gives
        // extension "sql", prefix "src/pkg" and name "util". For "src/app.v1/run" the dot precedes
        // the slash, so the extension is "".
        if (indexOfLastDot > pFilePath.lastIndexOf('/')) {
            fileExtension = pFilePath.substring(indexOfLastDot + 1);
            // A leading-dot name such as ".profile" gets extension "profile" but keeps the whole
            // path as remaining, so FILE_NAME is ".profile".
            remaining = indexOfLastDot > 0 ?
                    pFilePath.substring(0, indexOfLastDot) : pFilePath;
        } else {
            fileExtension = "";
            remaining = pFilePath;
        }
        // grab the file name and path prefix from what remains
        int indexOfLastSlash = remaining.lastIndexOf('/');
        // With no slash, the prefix is "" and the whole remainder is the file name.
        if (indexOfLastSlash > -1) {
            filePathPrefix = remaining.substring(0, indexOfLastSlash);
            fileName = remaining.substring(indexOfLastSlash + 1);
        } else {
            filePathPrefix = "";
            fileName = remaining;
        }

        addWorkflowProperty(FILE_PATH, pFilePath);
        addWorkflowProperty(FILE_NAME, fileName);
        addWorkflowProperty(FILE_PATH_PREFIX, filePathPrefix);
        addWorkflowProperty(FILE_EXTENSION, fileExtension);
        LOG.logFinestExiting(methodName);
    }

    /**
     * Adds a property typed by the value's class; values of other types are added as String
     *
     * @param name
     * @param value
     */
    protected void addWorkflowProperty(String name, Serializable value) {

        // The value object is passed through unchanged; only the declared type varies. A null
        // value or a type such as Long falls through to the last branch.
        if (value instanceof String) {
            getWorkflowExecutionContext().addProperty(name, value, DataTypeEnum.String, false);
        } else if (value instanceof Double) {
            getWorkflowExecutionContext().addProperty(name, value, DataTypeEnum.Double, false);
        } else if (value instanceof Boolean) {
            getWorkflowExecutionContext().addProperty(name, value, DataTypeEnum.Boolean, false);
        } else if (value instanceof Integer) {
            getWorkflowExecutionContext().addProperty(name, value, DataTypeEnum.Integer, false);
        } else {
            getWorkflowExecutionContext().addProperty(name, value, DataTypeEnum.String, false);
        }
    }

    /**
     * Exact string comparison against the toString of six constants; any other text, including a
     * case variant, yields null.
     */
    private DeployStatusEnum toDeployStatusEnum(String pString) {
        if (pString.equals(DeployStatusEnum.SUCCESS.toString())) {
            return DeployStatusEnum.SUCCESS;
        } else if (pString.equals(DeployStatusEnum.FAILED.toString())) {
            return DeployStatusEnum.FAILED;
        } else if (pString.equals(DeployStatusEnum.SKIPPED.toString())) {
            return DeployStatusEnum.SKIPPED;
        } else if (pString.equals(DeployStatusEnum.UNKNOWN.toString())) {
            return DeployStatusEnum.UNKNOWN;
        } else if (pString.equals(DeployStatusEnum.NOT_ATTEMPTED.toString())) {
            return DeployStatusEnum.NOT_ATTEMPTED;
        } else if (pString.equals(DeployStatusEnum.ENDPOINT_SKIPPED.toString())) {
            return DeployStatusEnum.ENDPOINT_SKIPPED;
        }
        return null;
    }


    @Override
    protected Collection<String> getObjectTypes() {
        return Collections.emptyList();
    }

    @Override
    public void validate() throws FlexCheckedException {
        String methodName = "validate";
        // Fails for a missing project as well as for a full-deployment project.
        if (getWorkflowExecutionContext().getProject() == null ||
                !getWorkflowExecutionContext().getProject().isPartialDeployment()) {
            throw new FlexCheckedException(methodName, "This Package Execute plugin operation should only be used with Package Deploy Projects, but this project execution seems to be a full deployment.");
        }
        // The result is discarded; the call is made so that a subclass's failure to supply shell
        // input surfaces during validation.
        getShellInput();

    }

    /**
     * Hooks with false defaults that subclasses may override; executeObject passes them straight
     * to executeShellScript.
     */
    protected boolean isPowershell() {
        return false;
    }

    protected boolean isPowerShell6OrAbove() {
        return false;
    }

    ;

    protected boolean getStopOnError() {
        return false;
    }

    ;

    protected boolean getEchoEnabled() {
        return false;
    }

    ;

    /**
     * Decides whether executeObject runs property replacement on SOURCE_FILE before the script.
     */
    protected abstract boolean getPerformPropertyReplacement();

    protected abstract String getShellInput() throws FlexCheckedException;

    protected abstract String getRestrictedInstances();

    protected abstract boolean getRestrictSecureVariables();
}
