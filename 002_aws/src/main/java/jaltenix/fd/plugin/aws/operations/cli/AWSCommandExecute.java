/*
 * Runs a user-supplied AWS CLI code snippet through the inherited cloud execution flow.
 * setWorkflowExecutionContext must run first, because it builds the AWS-specific context that
 * every other method here reads. execute logs into the account and configures PowerShell mode,
 * non-secure variables and instance restrictions. It then delegates to the parent and logs out in
 * a finally block whether or not the run fails. validate checks the operating system against the
 * chosen CLI type and checks that an account code exists, while the two script-command methods
 * supply the command lines for Windows and Unix.
 */
package jaltenix.fd.plugin.aws.operations.cli;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.aws.utils.AWSPluginExecutionContext;
import jaltenix.fd.plugin.cloud.providers.CloudExecute;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin that executes AWS CLI Code
 */
public class AWSCommandExecute extends CloudExecute {
	    
	private static final String CLZ_NAM = AWSCommandExecute.class.getName();

	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	/**
	 * Null until setWorkflowExecutionContext runs; execute, validate and the script-command
	 * methods dereference it, so calling any of them first throws NullPointerException.
	 */
	private AWSPluginExecutionContext mAWSPluginExecutionContext = null;
	
	@Override
	public void setWorkflowExecutionContext(WorkflowExecutionContext pExecutionContext) {
		super.setWorkflowExecutionContext(pExecutionContext);
		// Rebuilt on each call, so it always wraps the most recently supplied workflow context.
		mAWSPluginExecutionContext = new AWSPluginExecutionContext(pExecutionContext);
	}

	@Override
	public PluginResult execute() throws FlexCheckedException {

		String methodName = "execute";
		LOG.logFinerEntering(methodName);

		PluginResult pluginResult = null;

		// Both values are read before the try, so the finally block logs out with the same account
		// code that was used to log in.
		String cliType = mAWSPluginExecutionContext.getCliType(); 
		String accountCode = mAWSPluginExecutionContext.getAWSAccountCode();

		try {

			String cloudCliPath = mAWSPluginExecutionContext.getAWSCliAbsolutePath();

			//Set credentials to env
			cloudAccountLogin(accountCode, cloudCliPath);
			
			// Only the exact string "PowerShell" turns on PowerShell mode; "WindowsShell", "Shell"
			// or any other value leaves the parent's default.
			if("PowerShell".equals(cliType)) {
				setPowershell(true);
				setPowerShell6OrAbove(mAWSPluginExecutionContext.isPowerShell6OrAbove());
			}
			
			setNoSecureVariables(getCloudCommonExecutionContext().getInputNoSecureVariables());
			// The restriction is set only when the input is non-empty; otherwise whatever the
			// parent already holds is left unchanged.
			if(FlexCommonUtils.isNotEmpty(getCloudCommonExecutionContext().getInputRestrictEnvironment()))
			{
				setRestrictInstances(getCloudCommonExecutionContext().getInputRestrictEnvironment());
			}

			//Execute
			pluginResult = super.execute();
			
		} catch(FlexCheckedException pFlexCheckedException) {
			// The checked exception is logged at info level and rethrown unchanged, and logout
			// still runs in the finally block; unchecked exceptions pass through without this
			// message.
			String errorMessage = "Internal exception happened during execution, closing AWS connection.";
			LOG.logInfo(methodName, errorMessage);
			throw pFlexCheckedException;
		} finally {
			//Clear env variables
			cloudAccountLogout(accountCode);
		}

		LOG.logFinerExiting(methodName, pluginResult);
		return pluginResult;
	}

	protected String getShellScriptFileName() {
		return "wrapper";
	}

	protected List<String> getWindowsScriptCommands() throws FlexCheckedException {

		List<String> commands = new ArrayList<>();
		
		String cliType = mAWSPluginExecutionContext.getCliType();
		//Adding the code to set the ENV field 'AWS_DEFAULT_REGION' if cli type=PowerShell and if ENV field is provided as input. 
		if("PowerShell".equals(cliType))
		{
			// getAWSDefaultRegionCmd runs twice here, reading the property and logging each time;
			// an empty result adds no line, so only the snippet runs.
			if(FlexCommonUtils.isNotEmpty(getAWSDefaultRegionCmd())) {
				commands.add(getAWSDefaultRegionCmd());
			}
		}
		commands.add(getCloudCommonExecutionContext().getCloudCLICode());
		return commands;
	}

	protected List<String> getUnixScriptCommands() throws FlexCheckedException {
		// Splits on CRLF, CR or LF, trying CRLF first so it counts as a single break; for example
		// "aws s3 ls\r\naws sts get-caller-identity" gives two commands.
		return FlexCommonUtils.toList(getCloudCommonExecutionContext().getCloudCLICode(), "(\r\n|\r|\n)");
	}
	
	public void validate() throws FlexCheckedException {

		String cliType = mAWSPluginExecutionContext.getCliType(); 

		// The Windows-only types fail off Windows and "Shell" fails on Windows; any other value,
		// including null, skips both checks and goes straight to input validation.
		if(("WindowsShell".equals(cliType) || "PowerShell".equals(cliType)) && !FlexCommonUtils.isWindows()) {
			//throw exception
			throw new FlexCheckedException("FDCLOUD_CLI_00158_FPS_EXE__OS_IS_NOT_WINDOWS", "OS is not windows, can't run operation");
		} else if("Shell".equals(cliType) && FlexCommonUtils.isWindows()) {
			throw new FlexCheckedException("FDCLOUD_CLI_00008_FS_EXE__OS_IS_WINDOWS", "OS is windows, can't run operation");
		} else {
			//Check if either workflow input or instance property will have a value
			if(FlexCommonUtils.isEmpty(getCloudCommonExecutionContext().getStringInput("FDAWS_INP_ACCOUNT_CODE")) && 
					FlexCommonUtils.isEmpty(getCloudCommonExecutionContext().getStringCurrentInstancePropertyValue("FDAWS_ACCOUNT_CODE"))) {
				throw new FlexCheckedException("AWS Cloud Account not set. Ensure the value is set in the project, workflow or topology.");
			}
			
			List<String> requiredInputs = new ArrayList<String>();
			// The code snippet is the only input required by this check.
			requiredInputs.add("FDCLOUD_CLI_INP_CODE_SNIPPET");
			getCloudCommonExecutionContext().validateContext(null, requiredInputs);
		}	
	}
	
	 public String getAWSDefaultRegionCmd() {
		    String methodName = "getAWSDefaultRegionCmd";
		    LOG.logFinerEntering(methodName);

		    String awsDefaultRegionCmd="";
			String region = (String)getWorkflowExecutionContext().getPropertyValue("AWS_DEFAULT_REGION");
			if(FlexCommonUtils.isNotEmpty(region))
			{
				// For example, region "us-east-1" yields "Set-DefaultAWSRegion -Region us-east-1";
				// the value is appended as-is, without quoting.
				awsDefaultRegionCmd = "Set-DefaultAWSRegion -Region "+region;
			}
			else
			{
				LOG.logFine(methodName, "AWS Account default region is not provided, hence not setting the default region for PowerShell.");
			}
			
			LOG.logFinerExiting(methodName, awsDefaultRegionCmd);
			return awsDefaultRegionCmd;
	    }
}
