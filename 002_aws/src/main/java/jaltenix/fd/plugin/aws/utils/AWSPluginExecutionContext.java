/*
 * Adds AWS-specific accessors on top of the common cloud execution context. They read workflow
 * inputs, current instance properties and project properties by fixed keys, and they write Lambda
 * results back as String-typed workflow outputs. The account code combines two sources, with the
 * workflow input taking priority over the instance property. Boolean inputs fall back to false
 * when absent. The class holds no instance state of its own, so each call reads the current value
 * from the underlying context.
 */
package jaltenix.fd.plugin.aws.utils;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.cloud.utils.CloudCommonExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * AWS Plugin Execution Context
 */
public class AWSPluginExecutionContext extends CloudCommonExecutionContext {

	private static final String CLZ_NAM = AWSPluginExecutionContext.class.getName();
	
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	/**
	 * Empty Constructor
	 */
	public AWSPluginExecutionContext() {
		super();
	}
	
	/**
	 * Constructor accepting Workflow Execution Context
	 * @param pWorkflowExecutionContext
	 */
	public AWSPluginExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext) {
		super(pWorkflowExecutionContext);
	}
	
	/**
	 * Get the Cloud CLI Absolute Path from property
	 * @return
	 */
	public String getAWSCliAbsolutePath() {
		// Read from the current instance property rather than from an input, so the CLI location
		// is configured per environment instance; execute passes it to the account login.
		return getStringCurrentInstancePropertyValue("FDAWS_CLI_PATH");
	}
	
	public String getCliType() {
		// The CLI operation compares this against the exact strings "PowerShell", "WindowsShell"
		// and "Shell"; no normalisation happens here, so differences in case or spacing match none
		// of them.
		return getStringInput("FDAWS_INP_CLI_TYPE");
	}
	
	/**
	 * Get the AWS Account Code either from user input or from property
	 * @return
	 */
	public String getAWSAccountCode() throws FlexCheckedException {
		String methodName = "getAWSAccountCode";
		LOG.logFinerEntering(methodName);
		
		// A non-empty input wins; otherwise the instance property is read twice, once to test it
		// and once to assign it.
		String awsCode = getStringInput("FDAWS_INP_ACCOUNT_CODE");
		if(FlexCommonUtils.isNotEmpty(awsCode)) {
			LOG.logFine(methodName, "Using workflow input AWS account {0}", new Object[]{awsCode});
		} else if(FlexCommonUtils.isNotEmpty(getStringCurrentInstancePropertyValue("FDAWS_ACCOUNT_CODE"))) {
			awsCode = getStringCurrentInstancePropertyValue("FDAWS_ACCOUNT_CODE");
			LOG.logFine(methodName, "Using instance AWS account {0}", new Object[]{awsCode});
		}
		
		LOG.logFinerExiting(methodName, awsCode);
		// If both sources are empty, the empty or null input value is returned unchanged, so
		// callers must check for emptiness; the CLI operation's validate does this before
		// execution.
		return awsCode;
	}
	
	public String getEnvVarInput() {
		return getStringInput("FDAWS_LAMBDA_INP_ENV_VAR");
	}
	
	public String getAddEnvVariableAdditionalArg() {
		return getStringInput("FDAWS_LAMBDA_INP_ADD_ENV_VAR_ADDITIONAL_ARG");
	}
	
	public String getEnvVarFilePath() {
		// Project properties come back as Object and are cast to String, so a non-string value
		// would throw ClassCastException here; the other project-property getters behave the same
		// way.
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_ENV_VAR_FILE_PATH");
	}
	
	public String getLambdaFunctionName() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_FUNCTION_NAME");
	}
	
	public String getKMSDetail() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_KMS_KEY_OR_ARN");
	}
	public String getAWSRegionProperty() {
		// An instance-level region, separate from the AWS_DEFAULT_REGION workflow property that
		// the CLI operation uses to build the PowerShell region command.
		return getStringCurrentInstancePropertyValue("FDAWS_REGION");
	}

	public String getUpdateFunctionCodeAdditionalArg() {
		return getStringInput("FDAWS_LAMBDA_INP_ADDITIONAL_ARG");
	}

	public String getUserProvidedArtifactPath() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_ARTIFACT_FILE_PATH");
	}
	public boolean getPublishFunctionVersionChoice() {
		// An absent input counts as false.
		return getBooleanInputOrDefault("FDAWS_LAMBDA_INP_PUBLISH_VERSION",false);
	}
	public void setLambdaFunctionUpdateCodeResponseMsg(String respMsg) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_UPDATE_CODE_RESP_MSG",respMsg,DataTypeEnum.String);
	}
	public void setLambdaFunctionPublishedVersionNumber(String versionNumber) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_UPDATE_CODE_PUBLISHED_VER",versionNumber,DataTypeEnum.String);
	}
	public String getS3BucketName() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_S3_BUCKET_NAME");
	}
	public String getS3Key() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_S3_KEY_NAME");
	}
	public String getS3ObjectVersion() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_S3_OBJECT_VERSION");
	}
	public String getECRRegistryURL() {
		return (String)getProjectPropertyValue("FDAWS_LAMBDA_ECR_REGISTRY_URL");
	}
	
	public String getAliasName() {
		return getStringInput("FDAWS_LAMBDA_INP_ALIAS_NAME");
	}
	
	public String getFunctionVersion() {
		return getStringInput("FDAWS_LAMBDA_INP_FUNCTION_VERSION");
	}
	
	public String getAliasAdditionalArg() {
		return getStringInput("FDAWS_LAMBDA_INP_ALIAS_ADDITIONAL_ARG");
	}
	
	public void setLambdaAliasResponseMsg(String respMsg) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_GET_ALIAS_RESP_MSG",respMsg,DataTypeEnum.String);
	}
	public void setLambdaAliasFunctionVersion(String functionVersion) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_VERSION",functionVersion,DataTypeEnum.String);
	}
	public void setLambdaAliasPrevFunctionVersion(String prevFunctionVersion) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_PREV_VERSION",prevFunctionVersion,DataTypeEnum.String);
	}
	public void setLambdaAliasAdditionalVersionWeights(String additionalVersionWeights) {
		getWorkflowExecutionContext().setOutput("FDAWS_LAMBDA_OUT_GET_ADDITIONAL_VERSION_WEIGHTS",additionalVersionWeights,DataTypeEnum.String);
	}
	
	public boolean isPowerShell6OrAbove()
	{
		// An absent input means false, which is treated as below PowerShell 6; execute consults
		// this only when the CLI type is "PowerShell".
		return getBooleanInputOrDefault("FDAWS_INP_POWERSHELL6_OR_ABOVE", false);
	}
}
