package jaltenix.fd.plugin.cloud.kubernetes;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.plugin.cloud.model.AWSAccount;
import jaltenix.fd.plugin.cloud.model.AzureAccount;
import jaltenix.fd.plugin.cloud.model.GCPAccount;
import jaltenix.fd.plugin.cloud.model.OCIAccount;
import jaltenix.fd.plugin.cloud.providers.CloudExecute;
import jaltenix.fd.plugin.cloud.utils.K8sCommonExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;

/**
 * The __KubernetesExecute__ is the base class for the Kubernetes Plugins to extend.
 * 
 * It prepares the cloud provider context (AWS, Azure, GCP or OCI) and the kube config before
 * the plugin execution, and logs out and cleans up the caches after the execution.
 * 
 */
public abstract class KubernetesExecute  extends CloudExecute {
	/** Constants: Class Level */
	private static final String CLZ_NAM = KubernetesExecute.class.getName();

	/** Logger */
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	/** Member vars */
	protected K8sCommonExecutionContext mK8sCommonExecutionContext = null;

	/**
	 * Created on first call from the workflow execution context and reused afterwards; there is no
	 * locking, so concurrent first calls may each build one.
	 */
	public K8sCommonExecutionContext getK8sCommonExecutionContext() {
		if (mK8sCommonExecutionContext == null) {
			mK8sCommonExecutionContext = new K8sCommonExecutionContext(getWorkflowExecutionContext());
		}
		return mK8sCommonExecutionContext;
	}
	
	/**
	 * No pre-processing step; the cloud login happens in setContextBeforeExecution instead.
	 */
	@Override
	protected boolean isPreProcessingNeeded() {
		return false;
	}

	@Override
	protected void doPreProcessing() throws FlexCheckedException {
	}
	

	@Override
	protected boolean isPostProcessingNeeded() {
		return false;
	}

	/**
	 * Returns null because isPostProcessingNeeded is false.
	 */
	@Override
	protected PluginResult getPostProcessingResult() throws FlexCheckedException {
		return null;
	}

	/**
	 * Logs in to the account's cloud first, then checks the kube config, so a missing kube config
	 * file throws after the provider login has already run.
	 */
	@Override
	public void setContextBeforeExecution() throws FlexCheckedException {
		// Constants: Operation Level
		final String methodName = "setContextBeforeExecution";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		
		/*
		 * 1. Get Account code and Type from Plugin. 
		 * 2. Retrieve CloudCli location from Plugin
		 * 3. Do Pre-execution steps for AWS, Azure, GCP and OCI respectively.
		 * 4. Set the kubeConfig in Execution Context to be used for Plugin CLI Execution
		 */
		String accountCode = getK8sCommonExecutionContext().getAccountCode();
		// Matching is exact and case-sensitive ("AWS", "Azure", "GCP", "OCI"); any other value,
		// including null, takes the non-cloud branch.
		String accountType = getK8sCommonExecutionContext().getAccountType(accountCode);
		String cloudCliPath = getK8sCommonExecutionContext().getCloudCliAbsolutePath();
		if ("AWS".equals(accountType)) {
			AWSAccount awsAccount = getK8sCommonExecutionContext().getAWSAccount(accountCode);
			preExecutionStepsForAWS(awsAccount, cloudCliPath);
		} else if ("Azure".equals(accountType)) {
			AzureAccount azureAccount = getK8sCommonExecutionContext().getAzureAccount(accountCode);
			preExecutionStepsForAzure(azureAccount, cloudCliPath);
		} else if ("GCP".equals(accountType)) {
			GCPAccount gcpAccount = getK8sCommonExecutionContext().getGCPAccount(accountCode);
			preExecutionStepsForGCP(gcpAccount, cloudCliPath);
		} else if ("OCI".equals(accountType)) {
			OCIAccount ociAccount = getK8sCommonExecutionContext().getOCIAccount(accountCode);
			preExecutionStepsForOCI(ociAccount, cloudCliPath);
		} else {
			LOG.logInfo(methodName, "Non cloud provider, no action required.");
		}
		
		String configFilePath = getK8sCommonExecutionContext().getKubeConfigFileAbsolutePath();
		// An empty kube config path is not an error; KUBECONFIG is then not added to the workflow
		// context.
		if (FlexCommonUtils.isNotEmpty(configFilePath)) {
			File kubeConfigFile = new File(configFilePath);
			if (!kubeConfigFile.exists()) {
				// Fail before the plugin runs rather than let the CLI run against a path that does
				// not exist.
				throw new FlexCheckedException("FDKN-00008", "Kube Config file is set but not present on given path "+configFilePath);
			}
			// Exposed to the plugin's CLI execution as the KUBECONFIG property.
			getWorkflowExecutionContext().addProperty("KUBECONFIG", configFilePath, DataTypeEnum.String, false);
		}
		
		LOG.logFinerExiting(methodName);
	}
	
	@Override
	public void setContextAfterExecution() throws FlexCheckedException {
		// Constants: Operation Level
		final String methodName = "setContextAfterExecution";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		
		/*
		 * 1. Get Account code and Type from Plugin. 
		 * 2. Do Post-execution steps for AWS, Azure, GCP and OCI respectively.
		 */
		String accountCode = getK8sCommonExecutionContext().getAccountCode();
		// Uses the same type strings as setContextBeforeExecution; keep both lists in step so each
		// provider login is matched by its logout.
		String accountType = getK8sCommonExecutionContext().getAccountType(accountCode);
		if ("AWS".equals(accountType)) {
			postExecutionStepsForAWS();
		} else if ("Azure".equals(accountType)) {
			postExecutionStepsForAzure();
		} else if ("GCP".equals(accountType)) {
			postExecutionStepsForGCP();
		} else if ("OCI".equals(accountType)) {
			postExecutionStepsForOCI();
		} else {
			LOG.logInfo(methodName, "Non cloud provider, no action required.");
		}
		
		LOG.logFinerExiting(methodName);
	}

	public void preExecutionStepsForAzure(AzureAccount pAzureAccount, String pAzureCliPath) throws FlexCheckedException {
		String methodName = "preExecutionStepsForAzure";
		
		// Log Inside
		LOG.logFinerEntering(methodName, new Object[] { pAzureAccount, pAzureCliPath });
		
		
		// Set the Azure context for the CLI
		setAzureContext(pAzureAccount, pAzureCliPath);
		
		LOG.logFinerExiting(methodName);
	}

	public void preExecutionStepsForGCP(GCPAccount pGCPAccount, String pCliPath) throws FlexCheckedException {
		String methodName = "preExecutionStepsForGCP";
		
		// Log Inside
		LOG.logFinerEntering(methodName, new Object[] {pGCPAccount, pCliPath});
		
		// Set the GCP context for the CLI
		setGCPContext(pGCPAccount, pCliPath);
		
		LOG.logFinerExiting(methodName);
	}
	
	public void postExecutionStepsForAzure() throws FlexCheckedException {
		String methodName = "postExecutionStepsForAzure";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		
		// Logout
		doAzLogout();
		
		// Cleanup runs after the logout.
		cleanupDirectory(getCachePath(), "cache", "LOGWARNING");
		
		LOG.logFinerExiting(methodName);
	}
	
	
	public void postExecutionStepsForGCP() throws FlexCheckedException {
		String methodName = "postExecutionStepsForGCP";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
				
		// Logout
		doGCPLogout();
		
		// GCP also removes the temporary key file and a second cache: the auth plugin cache beside
		// the kube config, then the shared ~/.kube cache.
		deleteTempKeyFile();
		
		// The same path lookup as in setContextBeforeExecution, so the GCP cache resolved here
		// sits beside the kube config that was used.
		String configFilePath = getK8sCommonExecutionContext().getKubeConfigFileAbsolutePath();
		cleanupDirectory(getGCPCachePath(configFilePath), "cache", "LOGWARNING");
		cleanupDirectory(getCachePath(), "cache", "LOGWARNING");
		
		LOG.logFinerExiting(methodName);
	}
	
	
	public void preExecutionStepsForAWS(AWSAccount pAWSAccount, String pAWSCliPath) throws FlexCheckedException {
		String methodName = "preExecutionStepsForAWS";
		
		// Log Inside
		LOG.logFinerEntering(methodName, new Object[] { pAWSAccount, pAWSCliPath });
		
		
		// Set the environment variables for the AWS login
		setEnvironmentVariablesForAWSLogin(pAWSAccount, pAWSCliPath);
		
		
		LOG.logFinerExiting(methodName);
	}
	
	public void postExecutionStepsForAWS() throws FlexCheckedException {
		String methodName = "postExecutionStepsForAWS";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		
		// Logout
		resetEnvironmentVariablesForAWSLogout();		
		
		cleanupDirectory(getCachePath(), "cache", "LOGWARNING");
		
		LOG.logFinerExiting(methodName);
	}


	public void preExecutionStepsForOCI(OCIAccount pOCIAccount, String pOCICliPath) throws FlexCheckedException {
		String methodName = "preExecutionStepsForOCI";
		
		// Log Inside
		LOG.logFinerEntering(methodName, new Object[] { pOCIAccount, pOCICliPath });
		
		
		// Set the environment variables for the OCI login
		setEnvironmentVariablesForOCILogin(pOCIAccount, pOCICliPath);
		
		
		LOG.logFinerExiting(methodName);
	}
	
	public void postExecutionStepsForOCI() throws FlexCheckedException {
		String methodName = "postExecutionStepsForOCI";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		
		// Logout
		resetEnvironmentVariablesForOCILogout();		
		
		cleanupDirectory(getCachePath(), "cache", "LOGWARNING");
		
		LOG.logFinerExiting(methodName);
	}

	
	public String getCachePath() {
		// Constants: Operation Level
		final String methodName = "getCachePath";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		// E.g. HOME=/home/u gives /home/u/.kube/cache on a non-Windows host.
		String cachePath = getKubeConfigDir();
		cachePath = cachePath + File.separator + "cache";
		LOG.logFinerExiting(methodName, cachePath);
		return cachePath;
	}

	public String getGCPCachePath(String pConfigFilePath) {
		// Constants: Operation Level
		final String methodName = "getGCPCachePath";
		
		// Log Inside
		LOG.logFinerEntering(methodName, new Object[]{pConfigFilePath});
		String cachePath = null;
		if (FlexCommonUtils.isNotEmpty(pConfigFilePath)) {
			File kubeConfigFile = new File(pConfigFilePath);
			// E.g. /home/u/.kube/config gives /home/u/.kube/gke_gcloud_auth_plugin_cache.
			cachePath = kubeConfigFile.getParent();
		} else {
			// With no kube config path set, this falls back to the same ~/.kube directory that
			// getCachePath uses.
			cachePath = getKubeConfigDir();
		}
		cachePath = cachePath + File.separator + "gke_gcloud_auth_plugin_cache";
		LOG.logFinerExiting(methodName, cachePath);
		return cachePath;
	}
	
	
	public String getKubeConfigDir() {
		// Constants: Operation Level
		final String methodName = "getKubeConfigDir";
		
		// Log Inside
		LOG.logFinerEntering(methodName);
		String kubeDir = null;
		if (FlexCommonUtils.isWindows()) {
			kubeDir = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH") + File.separator + ".kube";
		} else {
			kubeDir = System.getenv("HOME") + File.separator + ".kube";
		}

		LOG.logFinerExiting(methodName, kubeDir);	
		return kubeDir; 
	}

}
