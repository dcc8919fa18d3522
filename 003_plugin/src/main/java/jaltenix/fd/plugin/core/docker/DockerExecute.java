/*
 * Runs one plugin operation inside a container, with environment variables as its only input
 * channel: a subclass names the project and instance and maps an operation string to a
 * PluginProvider, and the execute template does the rest. It builds a WorkflowExecutionContext
 * from overridable default getters plus inputs and properties read from the environment, and
 * stages the container working directory into the context's working directory. It then validates
 * and runs the plugin and copies the test-results, temp and artifacts outputs back under the
 * container working directory. The input and property helpers are meant to be called from the
 * getInputs and addProperties hooks, which run while the context is built.
 */
package jaltenix.fd.plugin.core.docker;

import jaltenix.fd.core.Environment;
import jaltenix.fd.core.Instance;
import jaltenix.fd.core.Project;
import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginProvider;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses must supply getPluginProvider, getProjectName and getInstanceCode; every other getter
 * returns one of the defaults below unless overridden.
 */
public abstract class DockerExecute {

    protected static final String DEFAULT_INSTALL_ROOT = "/home/oracle/flex";

    protected static final Long DEFAULT_PROJECT_ID = 10L;

    protected static final String DEFAULT_ENVIRONMENT_CODE = "DOCKERENV";
    protected static final Long DEFAULT_ENVIRONMENT_ID = 20L;

    protected static final Long DEFAULT_INSTANCE_ID = 30L;

    protected static final Long DEFAULT_WORKFLOW_REQUEST_ID = 1234L;
    protected static final Long DEFAULT_WORKFLOW_EXECUTION_ID = 575L;

    /**
     * Absolute root that getWorkingDirectory returns by default; the three subdirectory names
     * below are resolved under it.
     */
    protected static final String DEFAULT_FD_WORKING_DIR = "/fd_working_dir";
    protected static final String DEFAULT_FD_TEST_RESULTS_DIR = "/test-results";
    protected static final String DEFAULT_FD_TEMP_DIR = "/temp";
    protected static final String DEFAULT_FD_ARTIFACTS_DIR = "/artifacts";

    /**
     * Name of the environment variable whose value selects the operation passed to getInputs and
     * getPluginProvider.
     */
    protected static final String FD_PLUGIN_OPERATION_KEY = "FD_PLUGIN_OPERATION";

    protected DockerExecute() {
    }

    /**
     * Order matters: the context, and with it the hooks that read inputs and properties, is built
     * before the plugin exists, and the working directory is replaced only after
     * setWorkflowExecutionContext. The method is final, so subclasses change behaviour only
     * through the hooks and getters.
     */
    public final void execute(final String[] pArgs) throws FlexCheckedException {
        final String methodName = "execute";

        LOG.logFinestEntering(methodName, (Object[]) pArgs);

        // Print the names of the environment variables; their values may hold credentials.
        printEnvVariables();

        // Use the Operation Key to get the operation from the environment variables.
        final String operation = getEnvVariable(FD_PLUGIN_OPERATION_KEY);

        // Create the Workflow Execution Context
        final WorkflowExecutionContext context = getWorkflowExecutionContext(operation);

        // Prep the output directories
        FlexFileUtils.ensureDirectory(new File(context.getTestResultsDirectory()));
        // The output directories are created before the plugin runs so it can write into them
        // without creating them itself.
        FlexFileUtils.ensureDirectory(new File(context.getTempDirectory()));
        FlexFileUtils.ensureDirectory(new File(context.getArtifactsDirectory()));

        // Get the plugin provider for the specified operation.
        final PluginProvider plugin = getPluginProvider(operation);
        plugin.setWorkflowExecutionContext(context);

        // Replace the context working directory with a copy of the docker working directory.
        FlexFileUtils.delete(new File(context.getWorkingDirectory()));
        // Deleting first means files left from an earlier run do not mix with the fresh copy of
        // the container working directory.
        FlexFileUtils.copyDirectory(getWorkingDirectory(), new File(context.getWorkingDirectory()));

        // Validate the plugin.
        plugin.validate();

        // Execute the plugin.
        try {
            // Cleanup is only guaranteed from here on; an exception from validate above leaves
            // without reaching this try or its cleanup.
            plugin.execute();

            // Copy the outputs back into the docker working directory.
            copyAndOverwriteDirectory(new File(context.getTestResultsDirectory()), getTestResultsDirectory());
            // These copies run only if plugin.execute returns normally, so a failed run leaves the
            // container directories as they were.
            copyAndOverwriteDirectory(new File(context.getTempDirectory()), getTempDirectory());
            copyAndOverwriteDirectory(new File(context.getArtifactsDirectory()), getArtifactsDirectory());

        } finally {
            // No matter what happens with the plugin the cleanup must occur.
            plugin.cleanup();
        }

        // Exit
        LOG.logFinestExiting(methodName);
    }

    /**
     * Creates and returns default WorkflowExecutionContext.
     *
     * @return Default Workflow Execution Context.
     */
    protected final WorkflowExecutionContext getWorkflowExecutionContext(final String pPluginOperation) {
        // Builds the context in a fixed order: install root, then project, environment and
        // instance, then inputs from getInputs, then ids, then extra properties from
        // addProperties.
        final String methodName = "getWorkflowExecutionContext";

        // Entering the method
        LOG.logFineEntering(methodName);

        // Set the install root.
        System.setProperty("jaltenix.fd.install.root", getInstallRoot());

        // Project Information
        final Project project = new Project(getProjectId(), getProjectName());

        // Environment Information
        final Environment env = new Environment(getEnvironmentId(), getEnvironmentCode(), getEnvironmentCode());

        // Instance Information
        final Instance instance = new Instance(getInstanceId(), getInstanceCode(), getInstanceCode());

        // Get the inputs for the operation
        final Map<String, PropertyValue> inputs = getInputs(pPluginOperation);

        // Build the context
        final WorkflowExecutionContext context = new WorkflowExecutionContext(project, env, instance, getWorkflowRequestId(), inputs);
        // With the defaults, the execution id and the originating execution id are both 575, so
        // the context treats this run as its own origin.
        context.setWorkflowExecutionId(getWorkflowExecutionId());

        // The originating execution is the same one.
        context.setOrginatingWorkflowExecutionId(getWorkflowExecutionId());

        // Additional Properties
        addProperties(context);

        // Return the context
        LOG.logFinestExiting(methodName, context);
        return context;
    }

    /**
     * Gets the plugin provider for the specified operation.
     *
     * @param pPluginOperation The operation of the specified plugin.
     * @return The specified plugin provider.
     */
    protected abstract PluginProvider getPluginProvider(final String pPluginOperation);

    ///////////////////////////////////////////////////////////////////////////
    // Input variable methods
    ///////////////////////////////////////////////////////////////////////////
    protected String getEnvVariable(final String pKey) {
        // System.getenv returns null for an unset variable, so every helper below can pass a null
        // value through.
        return System.getenv(pKey);
    }

    protected void addStringInputFromEnv(final Map<String, PropertyValue> pInputs, final String pPropertyKey) {
        addInputFromEnv(pInputs, pPropertyKey, DataTypeEnum.String);
    }

    protected void addBooleanInputFromEnv(final Map<String, PropertyValue> pInputs, final String pPropertyKey) {
        addInputFromEnv(pInputs, pPropertyKey, DataTypeEnum.Boolean);
    }

    protected void addIntegerInputFromEnv(final Map<String, PropertyValue> pInputs, final String pPropertyKey) {
        addInputFromEnv(pInputs, pPropertyKey, DataTypeEnum.Integer);
    }

    protected void addDoubleInputFromEnv(final Map<String, PropertyValue> pInputs, final String pPropertyKey) {
        addInputFromEnv(pInputs, pPropertyKey, DataTypeEnum.Double);
    }

    /**
     * Uses the property key itself as the variable name, so for key "DB_HOST" the value comes from
     * the variable DB_HOST.
     */
    protected void addInputFromEnv(final Map<String, PropertyValue> pInputs, final String pPropertyKey, final DataTypeEnum pType) {
        pInputs.put(pPropertyKey, new PropertyValue(getEnvVariable(pPropertyKey), pType, false));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Project Property methods
    ///////////////////////////////////////////////////////////////////////////
    protected void addStringProjectPropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey) {
        addProjectPropertyFromEnv(pContext, pKey, DataTypeEnum.String);
    }

    protected void addBooleanProjectPropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey) {
        addProjectPropertyFromEnv(pContext, pKey, DataTypeEnum.Boolean);
    }

    protected void addIntegerProjectPropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey) {
        addProjectPropertyFromEnv(pContext, pKey, DataTypeEnum.Integer);
    }

    protected void addDoubleProjectPropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey) {
        addProjectPropertyFromEnv(pContext, pKey, DataTypeEnum.Double);
    }

    protected void addProjectPropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final DataTypeEnum pType) {
        // Same naming rule as inputs: the project property key is also the environment variable
        // name.
        addProjectProperty(pContext, pKey, getEnvVariable(pKey), pType);
    }

    protected void addProjectProperty(final WorkflowExecutionContext pContext, final String pKey, final String pValue, final DataTypeEnum pType) {
        pContext.addProperty(pKey, pValue, pType, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Instance Property Methods
    ///////////////////////////////////////////////////////////////////////////
    protected void addStringInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final String pInstanceCode, final boolean pIsCurrentInstance) {
        addInstancePropertyFromEnv(pContext, pKey, DataTypeEnum.String, pInstanceCode, pIsCurrentInstance);
    }

    /**
     * This overload and the Integer and Double variants below always use the prefixed variable
     * name, since they pass false for the current-instance flag.
     */
    protected void addStringInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final String pInstanceCode) {
        addInstancePropertyFromEnv(pContext, pKey, DataTypeEnum.String, pInstanceCode, false);
    }

    protected void addBooleanInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final String pInstanceCode, final boolean pIsCurrentInstance) {
        addInstancePropertyFromEnv(pContext, pKey, DataTypeEnum.Boolean, pInstanceCode, pIsCurrentInstance);
    }

    protected void addIntegerInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final String pInstanceCode) {
        addInstancePropertyFromEnv(pContext, pKey, DataTypeEnum.Integer, pInstanceCode, false);
    }

    protected void addDoubleInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final String pInstanceCode) {
        addInstancePropertyFromEnv(pContext, pKey, DataTypeEnum.Double, pInstanceCode, false);
    }

    /**
     * For the current instance the plain key is read; otherwise the variable is prefixed, so
     * instance code "DB1" and key "HOST" read "_DB1_HOST". Either way the property is stored under
     * the unprefixed key for that instance code.
     */
    protected void addInstancePropertyFromEnv(final WorkflowExecutionContext pContext, final String pKey, final DataTypeEnum pType, final String pInstanceCode, final boolean pIsCurrentInstance) {
        addInstanceProperty(
                pContext,
                pKey,
                (pIsCurrentInstance) ? getEnvVariable(pKey) : getEnvVariable("_" + pInstanceCode + "_" + pKey),
                pType,
                pInstanceCode
        );
    }

    protected void addInstanceProperty(final WorkflowExecutionContext pContext, final String pKey, final String pValue, final DataTypeEnum pType, final String pInstanceCode) {
        pContext.addProperty(pInstanceCode, pKey, pValue, pType, false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Output variable methods
    ///////////////////////////////////////////////////////////////////////////
    private void copyAndOverwriteDirectory(final File pSource, final File pTarget) {
        // Empties the target before copying so files the plugin deleted or renamed do not linger
        // beside the new output.
        final File targetNonNull = Objects.requireNonNull(pTarget, "pTarget must not be null.");
        // listFiles returns null when the target is not an existing directory or cannot be read,
        // which here becomes a NullPointerException with this message.
        final File[] files = Objects.requireNonNull(targetNonNull.listFiles(), "Unable to list files in pTarget.");
        for (File file : files) {
            FlexFileUtils.delete(file);
        }

        // The source is the context directory the plugin wrote to; the target is the matching
        // directory under the container working directory.
        FlexFileUtils.copyDirectory(pSource, pTarget);
    }

    /**
     * Prints one variable name per line; values are deliberately not printed.
     */
    protected void printEnvVariables() {
        final Map<String, String> env = System.getenv();
        for (String key : env.keySet()) {
            System.out.printf("%s%n", key);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Optional Methods
    // Used to override how the defaults are created.
    ///////////////////////////////////////////////////////////////////////////
    protected Map<String, PropertyValue> getInputs(final String pPluginOperation) {
        // Collections.emptyMap is immutable, so an override that adds inputs with the helpers
        // above must build and return its own mutable map.
        return Collections.emptyMap();
    }

    /**
     * Empty hook called after the ids are set; overrides add project or instance properties to the
     * context here.
     */
    protected void addProperties(final WorkflowExecutionContext pContext) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context value methods
    ///////////////////////////////////////////////////////////////////////////
    protected String getInstallRoot() {
        return DEFAULT_INSTALL_ROOT;
    }

    protected abstract String getProjectName();

    protected Long getProjectId() {
        return DEFAULT_PROJECT_ID;
    }

    protected String getEnvironmentCode() {
        return DEFAULT_ENVIRONMENT_CODE;
    }

    protected Long getEnvironmentId() {
        return DEFAULT_ENVIRONMENT_ID;
    }

    protected abstract String getInstanceCode();

    protected Long getInstanceId() {
        return DEFAULT_INSTANCE_ID;
    }

    protected Long getWorkflowRequestId() {
        return DEFAULT_WORKFLOW_REQUEST_ID;
    }

    protected Long getWorkflowExecutionId() {
        return DEFAULT_WORKFLOW_EXECUTION_ID;
    }

    /**
     * Overriding this moves the source of the staged copy and, through the three final getters
     * below, where outputs are copied back.
     */
    protected File getWorkingDirectory() {
        return new File(DEFAULT_FD_WORKING_DIR);
    }

    /**
     * java.io.File resolves the leading-slash child against the parent, so with the defaults this
     * is /fd_working_dir/test-results; the same holds for the temp and artifacts getters.
     */
    protected final File getTestResultsDirectory() {
        return new File(getWorkingDirectory(), DEFAULT_FD_TEST_RESULTS_DIR);
    }

    protected final File getTempDirectory() {
        return new File(getWorkingDirectory(), DEFAULT_FD_TEMP_DIR);
    }

    protected final File getArtifactsDirectory() {
        return new File(getWorkingDirectory(), DEFAULT_FD_ARTIFACTS_DIR);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    private static final String CLZ_NAM = DockerExecute.class.getName();
    /**
     * Declared after CLZ_NAM so the class name is initialised first; it is only used from instance
     * methods, so its position below them does not matter.
     */
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
}
