package jaltenix.fd.plugin.cloud.providers;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.utils.ContextPropertyUtil;
import jaltenix.fd.plugin.cloud.model.AWSAccount;
import jaltenix.fd.plugin.cloud.model.AzureAccount;
import jaltenix.fd.plugin.cloud.model.CloudCliExecutionReponseObject;
import jaltenix.fd.plugin.cloud.model.GCPAccount;
import jaltenix.fd.plugin.cloud.model.OCIAccount;
import jaltenix.fd.plugin.cloud.utils.CloudCommonExecutionContext;
import jaltenix.fd.plugin.core.operations.AbstractShellExecute;
import jaltenix.fd.plugin.core.utils.EnvironmentVariableManager;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;
import jaltenix.ff.common.core.externalprocess.ExternalProcess;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class CloudExecute serves as base class to the cloud providers,
 * similar to ExecuteShell.
 * 
 */
public abstract class CloudExecute extends AbstractShellExecute {
	
	/** The Constant CLZ_NAM. */
	private static final String CLZ_NAM = CloudExecute.class.getName();

	/** The Constant LOG. */
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/** The m external process. */
	protected ExternalProcess mExternalProcess;

	/** The m cloud common execution context, lazily initialized. */
	private CloudCommonExecutionContext mCloudCommonExecutionContext = null;

	/**
	 * Instantiates a new cloud execute.
	 */
	public CloudExecute() {
		mExternalProcess = new ExternalProcess();
	}

	/**
	 * Gets the cloud common execution context.
	 * 
	 * @return the cloud common execution context
	 */
	public CloudCommonExecutionContext getCloudCommonExecutionContext() {
		// Created on first use because the workflow execution context is needed to build it.
		if (mCloudCommonExecutionContext == null) {
			mCloudCommonExecutionContext = new CloudCommonExecutionContext(
					getWorkflowExecutionContext());
		}

		return mCloudCommonExecutionContext;
	}

	/**
	 * Run.
	 * 
	 * @param pCommands
	 *            the commands
	 * @param pShouldErrorFlag
	 *            the should error flag
	 * @param pCloudProvider
	 *            the cloud provider
	 * @return the cloud cli execution repone object
	 */
	public CloudCliExecutionReponseObject run(final List<String> pCommands,
			final boolean pShouldErrorFlag, final String pCloudProvider) {

		String methodName = "run";

		LOG.logFinerEntering(methodName, new Object[] { pCommands,
				pShouldErrorFlag, pCloudProvider });

		final CloudCliExecutionReponseObject respObj = runSecured(pCommands,
				pShouldErrorFlag, pCloudProvider, false, true, true);
		LOG.logFinerExiting(methodName, respObj);
		return respObj;
	}

	/**
	 * Runs the given commands with the cloud CLI; the commands are masked in
	 * the log when pIsSecured is set.
	 *
	 * @param pCommands
	 *            the commands
	 * @param pShouldErrorFlag
	 *            the should error flag
	 * @param pCloudProvider
	 *            the cloud provider
	 * @param pIsSecured
	 *            the is secured
	 * @param pPrintCommand
	 *            the should prints command
	 * @param pPrintOutput
	 *            the should prints command output
	 * @return CloudCliExecutionReponseObject
	 */
	public CloudCliExecutionReponseObject runSecured(
			final List<String> pCommands, final boolean pShouldErrorFlag,
			final String pCloudProvider, final boolean pIsSecured,
			final boolean pPrintCommand, final boolean pPrintOutput) {

		String methodName = "runSecured";

		// With pIsSecured set, the command list is logged as "****" because it may hold
		// credentials such as the Azure client secret.
		LOG.logFinerEntering(
				methodName,
				new Object[] { (pIsSecured ? "****" : pCommands),
						pShouldErrorFlag, pCloudProvider, pIsSecured,
						pPrintCommand, pPrintOutput });

		// A new process is built for each call, so options and environment from one CLI run never
		// carry into the next.
		final ExternalProcess process = new ExternalProcess();

		new ContextPropertyUtil(getWorkflowExecutionContext());

		final List<EnvironmentKeyValue> environment = EnvironmentVariableManager
				.getCurrentInstanceEnvironment(getWorkflowExecutionContext(),
						false);
		process.addEnvironment(environment);

		// TODO make it false when sensitive data is being displayed
		process.setPrintOutput(pPrintOutput);
		process.setCaptureLogs(true);
		process.setPrintEnvVariables(false);
		process.setWaitForProcess(true);
		process.setPrintCommand(pPrintCommand);

		final List<String> commands = new ArrayList<String>();
		// Resolves to an absolute path under CLIPATH when that property is set, otherwise to the
		// bare name for PATH lookup.
		final String cliPath = getCliPath(pCloudProvider);

		/** Adding CLI command to the list */
		commands.add(cliPath);

		/** Adding actual list of commands to be executed */
		commands.addAll(pCommands);

		process.setCommands(commands);
		// When pShouldErrorFlag is false, a non-zero exit does not throw; it comes back in the
		// response code, and the callers in this class check that code themselves.
		process.setThrowExceptionOnProcessFailure(pShouldErrorFlag);
		process.execute();

		// Output and error lines are joined without separators, so multi-line CLI output arrives
		// as one line.
		final String respErr = getFormattedResp(process.getProcessError());
		final String respMsg = getFormattedResp(process.getProcessOutput());

		final CloudCliExecutionReponseObject respObj = new CloudCliExecutionReponseObject(
				process.getReturnCode(), respMsg, respErr);

		LOG.logFinerExiting(methodName, respObj);
		return respObj;
	}

	/**
	 * Do az login.
	 * 
	 * @param pAzAccount
	 *            the az account
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	protected CloudCliExecutionReponseObject doAzLogin(
			final AzureAccount pAzAccount) throws FlexCheckedException {

		String methodName = "doAzLogin";
		LOG.logFinerEntering(methodName, new Object[] { pAzAccount });

		final List<String> commands = new ArrayList<String>();
		commands.add("login");

		commands.add("--service-principal");

		commands.add("-u");
		commands.add(pAzAccount.getClientId());

		commands.add("-p");
		commands.add(pAzAccount.getClientSecret());

		commands.add("--tenant");
		commands.add(pAzAccount.getTenantId());

		// The command line carries the client secret, so keep it out of the logs
		final CloudCliExecutionReponseObject respOBj = runSecured(commands,
				false, "Azure", true, false, true);

		LOG.logInfo(methodName, "Successfully logged into Azure.");

		LOG.logFinerExiting(methodName, respOBj);

		return respOBj;
	}

	/**
	 * Do az logout.
	 * 
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	protected CloudCliExecutionReponseObject doAzLogout()
			throws FlexCheckedException {
		String methodName = "doAzLogout";
		LOG.logFinerEntering(methodName);

		final List<String> commands = new ArrayList<String>();
		commands.add("logout");

		final CloudCliExecutionReponseObject respOBj = run(commands, false,
				"Azure");
		LOG.logInfo(methodName, "Successfully logged out of Azure.");

		// Must match the directory set as AZURE_CONFIG_DIR in setAzureContext.
		final String execConfigDir = getWorkflowExecutionContext()
				.getInternalDirectory() + File.separator + "AzureExecConfigDir";

		// Cleanup failures are only logged, so logout still returns the CLI response.
		cleanupDirectory(execConfigDir, "AzureExecConfigDir", "LOGWARNING");

		LOG.logFinerExiting(methodName, respOBj);
		return respOBj;
	}

	/**
	 * Sets the az subscription.
	 * 
	 * @param pAzAccount
	 *            the az account
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	protected CloudCliExecutionReponseObject setAzSubscription(
			final AzureAccount pAzAccount) throws FlexCheckedException {
		String methodName = "setAzSubscription";
		LOG.logFinerEntering(methodName, new Object[] { pAzAccount });

		final List<String> commands = new ArrayList<String>();
		commands.add("account");
		commands.add("set");
		commands.add("--subscription");
		commands.add(pAzAccount.getSubscriptionId());

		final CloudCliExecutionReponseObject respOBj = run(commands, false,
				"Azure");
		LOG.logInfo(methodName, "Successfully set Azure subscription.");

		LOG.logFinerExiting(methodName, respOBj);
		return respOBj;
	}

	/**
	 * Sets the azure context.
	 * 
	 * @param pAzAccount
	 *            the az account
	 * @param pCliPath
	 *            the cli path
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void setAzureContext(final AzureAccount pAzAccount,
			String pCliPath) throws FlexCheckedException {

		final String methodName = "setAzureContext";
		LOG.logFinerEntering(methodName, new Object[] { pCliPath });

		// Azure CLI configuration is kept in a directory of this execution
		final String execConfigDir = getWorkflowExecutionContext()
				.getInternalDirectory() + File.separator + "AzureExecConfigDir";

		// AZURE_CONFIG_DIR is set before login so the login runs against a configuration directory
		// belonging to this execution. doAzLogout deletes the same path, so the two must stay in
		// step.
		getWorkflowExecutionContext().addProperty("AZURE_CONFIG_DIR",
				execConfigDir, DataTypeEnum.String, false);

		// setting PATH for CLI
		setCliClassPath(pCliPath);

		// Login must succeed before the subscription is set, because selecting a subscription
		// needs a logged-in session.
		CloudCliExecutionReponseObject respObj = doAzLogin(pAzAccount);

		if (respObj.getRespCode() != 0) {
			// A non-zero exit stops the context setup here, and the CLI error text is put into the
			// message.
			throw new FlexCheckedException("FDAZ-00026",
					"Failed login to Azure with Error msg:"
							+ respObj.getRespError());
		}

		respObj = setAzSubscription(pAzAccount);

		if (respObj.getRespCode() != 0) {
			throw new FlexCheckedException("FDAZ-00027",
					"Azure subscription set failure with Error msg:"
							+ respObj.getRespError());
		}

		LOG.logFinerExiting(methodName);
	}

	/**
	 * Gets the formatted resp.
	 * 
	 * @param pRespDetails
	 *            the resp details
	 * @return the formatted resp
	 */
	public String getFormattedResp(final List<String> pRespDetails) {

		String methodName = "getFormattedResp";
		LOG.logFinerEntering(methodName, new Object[] { pRespDetails });

		// Lines are concatenated with no delimiter: ["a", "b"] gives "ab", and an empty list gives
		// "".
		final StringBuffer respData = new StringBuffer();

		for (String indvLines : pRespDetails) {
			respData.append(indvLines);
		}

		LOG.logFinerExiting(methodName,
				"FormattedResponse " + respData.toString());

		return respData.toString();
	}

	/**
	 * Sets the environment variables for aws login.
	 * 
	 * @param pAWSAccount
	 *            the aws account
	 * @param pCliPath
	 *            the cli path
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public CloudCliExecutionReponseObject setEnvironmentVariablesForAWSLogin(
			final AWSAccount pAWSAccount, final String pCliPath)
			throws FlexCheckedException {

		String methodName = "setEnvironmentVariablesForAWSLogin";
		LOG.logFinerEntering(methodName, new Object[] {
				pAWSAccount, pCliPath });

		CloudCliExecutionReponseObject respObj = null;

		try {

			getWorkflowExecutionContext().addProperty("AWS_ACCESS_KEY_ID",
					pAWSAccount.getAccessKey(), DataTypeEnum.String, false);
			// Only the secret key is added with the last flag set to true; the key id and region
			// use false.
			getWorkflowExecutionContext().addProperty(
					"AWS_SECRET_ACCESS_KEY", pAWSAccount.getSecretAccessKey(),
					DataTypeEnum.String, true);

			final String region = pAWSAccount.getRegion();

			// Region is optional; when it is empty, AWS_DEFAULT_REGION is left as it was.
			if (FlexCommonUtils.isNotEmpty(region)) {
				getWorkflowExecutionContext().addProperty(
						"AWS_DEFAULT_REGION", pAWSAccount.getRegion(),
						DataTypeEnum.String, false);
			} else {
				LOG.logFine(methodName,
						"AWS Account default region is not provided, hence not adding as environment variable");
			}

			// setting PATH for CLI
			setCliClassPath(pCliPath);

		} catch (final Exception e) {

			throw new FlexCheckedException("FDAWS-00002",
					"Failed to set Environment for AWS with Error msg:" + e);
		}

		LOG.logFinerExiting(methodName, respObj);
		// respObj is never assigned in this method, so callers always receive null.
		return respObj;
	}

	/**
	 * Reset environment variables for aws logout.
	 * 
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void resetEnvironmentVariablesForAWSLogout()
			throws FlexCheckedException {

		String methodName = "resetEnvironmentVariablesForAWSLogout";
		LOG.logFinerEntering(methodName);

		try {

			// Logout blanks the values instead of removing the properties, so later runs in this
			// execution see them as empty.
			getWorkflowExecutionContext().addProperty("AWS_ACCESS_KEY_ID", "",
					DataTypeEnum.String, false);
			getWorkflowExecutionContext().addProperty("AWS_SECRET_ACCESS_KEY",
					"", DataTypeEnum.String, true);
			getWorkflowExecutionContext().addProperty("AWS_DEFAULT_REGION", "",
					DataTypeEnum.String, true);

		} catch (final Exception e) {
			throw new FlexCheckedException("FDAWS-00002",
					"Failed to set Environment for AWS with Error msg:" + e);
		}

		LOG.logFinerExiting(methodName);
	}

	/**
	 * Sets the environment variables for oci login.
	 * 
	 * @param pOCIAccount
	 *            the oci account
	 * @param pCliPath
	 *            the cli path
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public CloudCliExecutionReponseObject setEnvironmentVariablesForOCILogin(
			final OCIAccount pOCIAccount, final String pCliPath)
			throws FlexCheckedException {

		String methodName = "setEnvironmentVariablesForOCILogin";
		LOG.logFinerEntering(methodName, new Object[] {
				pOCIAccount, pCliPath });

		try {

			getWorkflowExecutionContext().addProperty("OCI_CLI_TENANCY",
					pOCIAccount.getTenantId(), DataTypeEnum.String, false);

			getWorkflowExecutionContext().addProperty("OCI_CLI_USER",
					pOCIAccount.getOcid(), DataTypeEnum.String, false);

			getWorkflowExecutionContext().addProperty("OCI_CLI_KEY_FILE",
					pOCIAccount.getPrivateKeyPath(), DataTypeEnum.String, false);

			getWorkflowExecutionContext().addProperty("OCI_CLI_FINGERPRINT",
					pOCIAccount.getFingerPrint(), DataTypeEnum.String, false);

			final String passphrase = pOCIAccount.getPrivateKeyPassPhrase();

			// The passphrase is optional and is only set for an encrypted private key; like the
			// AWS secret, it is the only value added with the last flag set to true.
			if (FlexCommonUtils.isNotEmpty(passphrase)) {

				getWorkflowExecutionContext().addProperty("OCI_CLI_PASSPHRASE",
						passphrase, DataTypeEnum.String, true);
			} else {
				LOG.logFine(
						methodName,
						"OCI Account private key passphrase is not provided, hence not adding as environment variable");
			}

			final String region = pOCIAccount.getRegion();

			if (FlexCommonUtils.isNotEmpty(region)) {
				getWorkflowExecutionContext().addProperty("OCI_CLI_REGION",
						region, DataTypeEnum.String, false);
			} else {
				LOG.logFine(
						methodName,
						"OCI Account region is not provided, hence not adding as environment variable");
			}

			// Suppress the CLI warning about private key file permissions
			getWorkflowExecutionContext().addProperty(
					"OCI_CLI_SUPPRESS_FILE_PERMISSIONS_WARNING", "True",
					DataTypeEnum.String, false);

			// setting PATH for CLI
			setCliClassPath(pCliPath);

		} catch (final Exception e) {

			throw new FlexCheckedException("FDOCI-00002",
					"Failed to set Environment for OCI account.", e);
		}

		LOG.logFinerExiting(methodName, "");
		// Always returns null; no CLI command is run here.
		return null;
	}

	/**
	 * Reset environment variables for oci logout.
	 * 
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void resetEnvironmentVariablesForOCILogout()
			throws FlexCheckedException {

		String methodName = "resetEnvironmentVariablesForOCILogout";
		LOG.logFinerEntering(methodName);

		try {
			getWorkflowExecutionContext().addProperty("OCI_CLI_TENANCY", "",
					DataTypeEnum.String, false);
			getWorkflowExecutionContext().addProperty("OCI_CLI_USER", "",
					DataTypeEnum.String, false);
			getWorkflowExecutionContext().addProperty("OCI_CLI_KEY_FILE", "",
					DataTypeEnum.String, false);
			getWorkflowExecutionContext().addProperty("OCI_CLI_FINGERPRINT",
					"", DataTypeEnum.String, false);
			getWorkflowExecutionContext().addProperty("OCI_CLI_PASSPHRASE", "",
					DataTypeEnum.String, true);
			getWorkflowExecutionContext().addProperty("OCI_CLI_REGION", "",
					DataTypeEnum.String, false);

		} catch (final Exception e) {
			throw new FlexCheckedException("FDOCI-00002",
					"Failed to reset Environment for OCI account.", e);
		}

		LOG.logFinerExiting(methodName);
	}

	/**
	 * Sets the cli class path.
	 * 
	 * @param pCliPath
	 *            the new cli class path
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void setCliClassPath(String pCliPath) throws FlexCheckedException {

		String methodName = "setCliClassPath";
		LOG.logFinerEntering(methodName, new Object[] { pCliPath });

		try {

			// The base PATH is read from this JVM's own environment, so repeated calls rebuild it
			// from the same start and do not stack earlier CLI directories.
			final String pathEnvVar = System.getenv("PATH");

			if (FlexCommonUtils.isNotEmpty(pCliPath)) {

				pCliPath = refineCLIPath(pCliPath);

				String path = null;

				if (FlexCommonUtils.isWindows()) {

					if (FlexCommonUtils.isNotEmpty(pathEnvVar)) {
						// The CLI directory is appended, so entries already on PATH win on name
						// lookup. Example: "C:\Windows" and "C:\az\bin" give
						// "C:\Windows;C:\az\bin".
						path = pathEnvVar + ";" + pCliPath;
					} else {
						path = pCliPath;
					}

				} else {
					if (FlexCommonUtils.isNotEmpty(pathEnvVar)) {
						// Same rule with the Unix separator: "/usr/bin" and "/opt/gcloud/bin" give
						// "/usr/bin:/opt/gcloud/bin".
						path = pathEnvVar + ":" + pCliPath;
					} else {
						path = pCliPath;
					}
				}

				addEnvironmentOverride("PATH", path, false);

				getWorkflowExecutionContext().addProperty("PATH", path,
						DataTypeEnum.String, false);

				// getCliPath reads CLIPATH to build the absolute executable path, so the refined
				// directory, without the CLI name, is what gets stored.
				getWorkflowExecutionContext().addProperty("CLIPATH", pCliPath,
						DataTypeEnum.String, false);

			} else {

				// With an empty path nothing is changed, and the CLI must already be reachable
				// through PATH.
				LOG.logInfo(
						methodName,
						"CLI classpath not set, it's anticipated that same is already added in classpath.");
			}

		} catch (final Exception e) {
			throw new FlexCheckedException("FDCLOUD-00001",
					"Failed to set Cli path.", e);
		}

		LOG.logFinerExiting(methodName);

	}

	/**
	 * Do g cp login.
	 * 
	 * @param pGCPAccount
	 *            the gcp account
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public CloudCliExecutionReponseObject doGCPLogin(
			final GCPAccount pGCPAccount) throws FlexCheckedException {

		String methodName = "doGCPlogin";
		LOG.logFinerEntering(methodName, new Object[] { pGCPAccount });

		// Creating a key file under temp directory with details got for GCP
		// account
		createTempKeyFile(pGCPAccount.getKeyFileContent());

		final List<String> commands = new ArrayList<String>();
		commands.add("auth");
		commands.add("activate-service-account");

		/**
		 * Points to the temp_key_file.json created above
		 */
		final String tempDir = getWorkflowExecutionContext()
				.getTempDirectory();
		// Uses the file name from createTempKeyFile; the two must stay identical.
		final String path = "--key-file=" + tempDir + File.separator
				+ "temp_key_file.json";
		commands.add(path);

		final String project = "--project=" + pGCPAccount.getProjectId();

		commands.add(project);

		final String cloudProvider = "GCP";
		final CloudCliExecutionReponseObject respOBj = run(commands, false,
				cloudProvider);

		LOG.logFinerExiting(methodName, respOBj);

		return respOBj;
	}

	/**
	 * Do g cp logout.
	 * 
	 * @return the cloud cli execution repone object
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public CloudCliExecutionReponseObject doGCPLogout()
			throws FlexCheckedException {

		final String methodName = "doGCPLogout";
		LOG.logFinerEntering(methodName);

		final List<String> commands = new ArrayList<String>();
		commands.add("auth");
		commands.add("revoke");
		// Revokes every credential in the configuration directory for this execution, not only the
		// one activated by doGCPLogin.
		commands.add("--all");

		final String cloudProvider = "GCP";
		final CloudCliExecutionReponseObject respOBj = run(commands, false,
				cloudProvider);

		LOG.logInfo(methodName, "Successfully logged out from GCP.");

		// Must match the CLOUDSDK_CONFIG path set in setGCPContext.
		final String execConfigDir = getWorkflowExecutionContext()
				.getInternalDirectory() + File.separator + "GCPExecConfigDir";

		cleanupDirectory(execConfigDir, "GCPExecConfigDir", "LOGWARNING");

		LOG.logFinerExiting(methodName, respOBj);

		return respOBj;
	}

	/**
	 * Delete temp key file.
	 */
	public void deleteTempKeyFile() {
		final String methodName = "deleteTempKeyFile";
		LOG.logFinerEntering(methodName);

		final String tempDir = getWorkflowExecutionContext()
				.getTempDirectory();
		// Same fixed name as createTempKeyFile.
		final String path = tempDir + File.separator + "temp_key_file.json";

		final File tempKeyFile = new File(path);

		FlexFileUtils.deleteFileSafely(tempKeyFile);

		LOG.logFinerExiting(methodName);
	}

	/**
	 * Sets the gcp context.
	 * 
	 * @param pGCPAccount
	 *            the new gcp context
	 * @param pCliPath
	 *            the cli path
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void setGCPContext(final GCPAccount pGCPAccount,
			final String pCliPath) throws FlexCheckedException {

		final String methodName = "setGCPContext";
		LOG.logFinerEntering(methodName, new Object[] { pGCPAccount, pCliPath });

		final String execConfigDir = getWorkflowExecutionContext()
				.getInternalDirectory() + File.separator + "GCPExecConfigDir";

		// CLOUDSDK_CONFIG gives this execution its own gcloud configuration directory. doGCPLogout
		// deletes the same path.
		getWorkflowExecutionContext().addProperty("CLOUDSDK_CONFIG",
				execConfigDir, DataTypeEnum.String, false);

		// Setting PATH
		setCliClassPath(pCliPath);

		// Setting USE_GKE_GCLOUD_AUTH_PLUGIN to True
		getWorkflowExecutionContext().addProperty("USE_GKE_GCLOUD_AUTH_PLUGIN",
				"True", DataTypeEnum.String, false);

		// Only login is checked here; the project is given to the activate command itself, so
		// there is no separate step like the one for the Azure subscription.
		CloudCliExecutionReponseObject respObj = doGCPLogin(pGCPAccount);

		if (respObj.getRespCode() != 0) {
			throw new FlexCheckedException("FDGCP-00003",
					"Failed login to GCP with Error msg:"
							+ respObj.getRespError());
		}
		LOG.logFinerExiting(methodName);
	}

	/**
	 * Creates the temp key file.
	 * 
	 * @param pKeyFileContent
	 *            the new temp key file
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void createTempKeyFile(final String pKeyFileContent)
			throws FlexCheckedException {
		final String methodName = "createTempKeyFile";
		LOG.logFinerEntering(methodName);

		try {
			final String tempDir = getWorkflowExecutionContext()
					.getTempDirectory();
			final String keyFilePath = tempDir + File.separator
					+ "temp_key_file.json";

			// Written as UTF-8 bytes; an existing file with the same name is replaced by each
			// login.
			FlexFileUtils.writeBytesToFile(new File(keyFilePath), pKeyFileContent.getBytes(Charset.forName("UTF-8")));
		} catch (Exception e) {
			throw new FlexCheckedException("FDGCP-00002",
					"Failed to create Key File with Error msg:" + e.getMessage());
		}

		LOG.logFinerExiting(methodName);
	}

	////////////////////////////////// ABSTRACT FUNCTIONS
	////////////////////////////////// ///////////////////////////////////

	/**
	 * Abstract methods to initialize the Execute class.
	 *
	 * @return the shell script file name
	 */
	@Override
	protected String getShellScriptFileName() {
		// This class runs CLI commands directly through runSecured, so the script hooks of the
		// base class have nothing to supply.
		return null;
	}

	/**
	 * Gets the windows script commands.
	 *
	 * @return the windows script commands
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	@Override
	protected List<String> getWindowsScriptCommands()
			throws FlexCheckedException {
		return null;
	}

	/**
	 * Gets the unix script commands.
	 *
	 * @return the unix script commands
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	@Override
	protected List<String> getUnixScriptCommands()
			throws FlexCheckedException {
		return null;
	}

	/**
	 * Hooks around the run for subclasses such as KubernetesExecute; by default each does nothing.
	 *
	 * @return false, no pre-processing is needed
	 */
	protected boolean isPreProcessingNeeded() {
		return false;
	}

	protected void doPreProcessing() throws FlexCheckedException {
	}

	protected boolean isPostProcessingNeeded() {
		return false;
	}

	protected PluginResult getPostProcessingResult() throws FlexCheckedException {
		return null;
	}

	public void setContextBeforeExecution() throws FlexCheckedException {
	}

	public void setContextAfterExecution() throws FlexCheckedException {
	}

	/**
	 * Runs the script between the hooks above; the after-hook runs even when the before-hook fails.
	 * When an earlier step has failed, that failure is thrown and an after-hook failure is only logged.
	 */
	@Override
	public PluginResult execute() throws FlexCheckedException {
		final String methodName = "execute";
		LOG.logFinerEntering(methodName);

		PluginResult result;
		boolean succeeded = false;
		try {
			setContextBeforeExecution();
			if (isPreProcessingNeeded()) {
				doPreProcessing();
			}
			result = super.execute();
			if (isPostProcessingNeeded()) {
				result = getPostProcessingResult();
			}
			succeeded = true;
		} finally {
			try {
				setContextAfterExecution();
			} catch (Exception e) {
				if (succeeded) {
					throw e;
				}
				LOG.logWarning(methodName, "setContextAfterExecution failed: {0}", e.getMessage());
			}
		}

		LOG.logFinerExiting(methodName, result);
		return result;
	}

	/**
	 * Gets the cli path.
	 * 
	 * @param pCloudProvider
	 *            the cloud provider
	 * @return the cli path
	 */
	public String getCliPath(String pCloudProvider) {
		String methodName = "getCliPath";
		LOG.logFinerEntering(methodName, new Object[] { pCloudProvider });

		String cmdConstant = null;

		// Provider names are matched ignoring case. Azure and GCP use the .cmd wrappers on
		// Windows, while AWS uses the same name on every platform.
		if ("Azure".equalsIgnoreCase(pCloudProvider)) {

			if (FlexCommonUtils.isWindows()) {
				cmdConstant = "az.cmd";
			} else {
				cmdConstant = "az";
			}

		} else if ("AWS".equalsIgnoreCase(pCloudProvider)) {

			cmdConstant = "aws";

		} else if ("GCP".equalsIgnoreCase(pCloudProvider)) {

			if (FlexCommonUtils.isWindows()) {
				cmdConstant = "gcloud.cmd";
			} else {
				cmdConstant = "gcloud";
			}

		}

		String cliPath = (String) getWorkflowExecutionContext()
				.getPropertyValueOrDefault("CLIPATH", "");

		// Example: CLIPATH "/opt/az/bin" for Azure on Unix gives "/opt/az/bin/az".
		if (FlexCommonUtils.isNotEmpty(cliPath)) {
			cliPath += File.separator + cmdConstant;
		} else {
			cliPath = cmdConstant;
		}

		LOG.logFinerExiting(methodName, cliPath);

		return cliPath;
	}

	/**
	 * Refine cli path.
	 * 
	 * @param pCliPath
	 *            the cli path
	 * @return the string
	 */
	private String refineCLIPath(String pCliPath) {
		String methodName = "refineCLIPath";
		LOG.logFinerEntering(methodName, new Object[] { pCliPath });
		// Exclude CLI name from classpath
		pCliPath = excludeCLINameFromClassPath(pCliPath, "az.cmd");
		pCliPath = excludeCLINameFromClassPath(pCliPath, "az");
		pCliPath = excludeCLINameFromClassPath(pCliPath, "aws");
		pCliPath = excludeCLINameFromClassPath(pCliPath, "gcloud.cmd");
		pCliPath = excludeCLINameFromClassPath(pCliPath, "gcloud");
		// All trailing separators are removed, so that getCliPath adds exactly one. Example:
		// "/usr/local/bin/aws" becomes "/usr/local/bin/" and then "/usr/local/bin".
		while (FlexCommonUtils.isNotEmpty(pCliPath)
				&& (pCliPath.endsWith("/") || pCliPath.endsWith("\\"))) {
			pCliPath = pCliPath.substring(0, pCliPath.length() - 1);
		}
		LOG.logFinerExiting(methodName, pCliPath);
		return pCliPath;

	}

	/**
	 * Exclude cli name from class path.
	 * 
	 * @param pCliPath
	 *            the cli path
	 * @param pCliName
	 *            the cli name
	 * @return the string
	 */
	private String excludeCLINameFromClassPath(String pCliPath,
			String pCliName) {
		String methodName = "excludeCLINameFromClassPath";
		LOG.logFinestEntering(methodName, new Object[] { pCliPath, pCliName });
		// Plain text suffix match; a path that does not end with pCliName is returned unchanged.
		if (pCliPath.endsWith(pCliName)) {
			pCliPath = pCliPath.substring(0, pCliPath.length()
					- pCliName.length());
		}
		LOG.logFinestExiting(methodName, pCliPath);
		return pCliPath;

	}

	/**
	 * Cleanup directory.
	 * 
	 * @param pPath
	 *            the path
	 * @param dirType
	 *            the dir type
	 * @param pExceptionalHandling
	 *            the exceptional handling
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void cleanupDirectory(String pPath, String dirType,
			String pExceptionalHandling) throws FlexCheckedException {

		String methodName = "cleanupDirectory";
		LOG.logFinerEntering(methodName, new Object[] { pPath, dirType,
				pExceptionalHandling });

		File fileToBeDeleted = new File(pPath);

		// A missing directory is not an error, so logout can run even when login never created it.
		if (fileToBeDeleted.exists()) {

			try {

				FlexFileUtils.delete(fileToBeDeleted);
				LOG.logInfo(methodName, dirType + " deleted successfully");

			} catch (Exception e) {

				// Delete failures are logged as warnings and not rethrown.
				LOG.logWarning(
						methodName,
						"Failed to delete the " + dirType + e.getMessage(), e);

			}

		} else {
			LOG.logFiner(methodName, dirType + " doesn't exist.");
		}

		LOG.logFinerExiting(methodName);

	}

	/**
	 * Cloud account login.
	 * 
	 * @param pAccountCode
	 *            the account code
	 * @param pCloudCliPath
	 *            the cloud cli path
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void cloudAccountLogin(String pAccountCode, String pCloudCliPath)
			throws FlexCheckedException {
		String methodName = "cloudAccountLogin";
		LOG.logFinerEntering(methodName, new Object[] { pAccountCode,
				pCloudCliPath });

		String accountType = getCloudCommonExecutionContext().getAccountType(
				pAccountCode);

		// Account types are compared with exact case here, unlike getCliPath. Only AWS and Azure
		// are supported; any other type fails.
		if ("AWS".equals(accountType)) {

			AWSAccount awsAccount = getCloudCommonExecutionContext()
					.getAWSAccount(pAccountCode);
			setEnvironmentVariablesForAWSLogin(awsAccount, pCloudCliPath);

		} else if ("Azure".equals(accountType)) {
			AzureAccount azureAccount = getCloudCommonExecutionContext()
					.getAzureAccount(pAccountCode);
			setAzureContext(azureAccount, pCloudCliPath);
		} else {
			throw new FlexCheckedException(
					"FDCLOUD_CLI_00009_FAILED_TO_LOGIN_CLOUD_ACCOUNT_NOT_SUPPORTED",
					"Failed to login, cloud account must be AWS/Azure.");
		}
		LOG.logFinerExiting(methodName);
	}

	/**
	 * Cloud account logout.
	 * 
	 * @param pAccountCode
	 *            the account code
	 * @throws FlexCheckedException
	 *             the flex checked exception
	 */
	public void cloudAccountLogout(String pAccountCode)
			throws FlexCheckedException {
		String methodName = "cloudAccountLogout";
		LOG.logFinerEntering(methodName, new Object[] { pAccountCode });

		String accountType = getCloudCommonExecutionContext().getAccountType(
				pAccountCode);

		// Logout must follow the same type rule as login: AWS only clears properties, while Azure
		// runs the CLI logout.
		if ("AWS".equals(accountType)) {

			resetEnvironmentVariablesForAWSLogout();

		} else if ("Azure".equals(accountType)) {

			doAzLogout();

		} else {
			throw new FlexCheckedException(
					"FDCLOUD_CLI_00010_FAILED_TO_LOGOUT_CLOUD_ACCOUNT_NOT_SUPPORTED",
					"Failed to logout, cloud account must be AWS/Azure.");
		}

		LOG.logFinerExiting(methodName);
	}
}
