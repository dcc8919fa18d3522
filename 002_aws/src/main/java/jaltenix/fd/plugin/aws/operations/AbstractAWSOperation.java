/*
 * Shared base for the CloudFormation operations. It builds a client from instance properties,
 * exposes typed getters over workflow inputs, and provides a stack-existence check, status polling
 * and report writing. initializeCFClient, isStackExists and getCFStackStatus each build a new
 * client on every call rather than sharing one.
 */
package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.Stack;

import jaltenix.fd.core.plugin.AbstractPluginProvider;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.List;

public abstract class AbstractAWSOperation extends AbstractPluginProvider
{
	private static final String CLZ_NAM = AbstractAWSOperation.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	/**
	 * Default polling budget in seconds, used when FDAWS_CF_STACK_STATUS_TIMEOUT is not given.
	 */
	private static final Integer DEFAULT_TIMEOUT = 300;

	@Override
	public void cleanup()
	{
		// No cleanup required
	}

	public AmazonCloudFormation initializeCFClient()
	{
		// The FDAWS_ENDPOINT property is passed as the region name, so it must hold a region such
		// as us-west-2 rather than a host name.
		return AmazonCloudFormationClientBuilder.standard().withRegion(getStringCurrentInstancePropertyValue("FDAWS_ENDPOINT")).withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(getAccessKey(), getSecretKey()))).build();
	}

	public String getAccessKey()
	{
		return getStringCurrentInstancePropertyValue("FDAWS_ACCESS_KEY");
	}

	public String getSecretKey()
	{
		return getStringCurrentInstancePropertyValue("FDAWS_SECRET_KEY");
	}

	/**
	 * For example, "us-west-2" becomes "cloudformation.us-west-2.amazonaws.com". Values already
	 * containing "cloudformation." or ".amazonaws.com" are returned unchanged. Anything containing
	 * "ec2." is rejected with FDAWS_CF-00009 before the format check.
	 */
	public String getCFEndpoint() throws FlexCheckedException
	{
		final String methodName = "getCFEndpoint";
		String endpoint = this.getStringCurrentInstancePropertyValue("FDAWS_ENDPOINT");
		if (endpoint.contains("ec2."))
		{
			throw new FlexCheckedException("FDAWS_CF-00009", "EC2 endpoint endpoint found, please format endpoint like [us-west-2]");
		}
		if (endpoint.contains("cloudformation.") || endpoint.contains(".amazonaws.com"))
		{
			// already in cloudformation endpoint format, do nothing
		}
		else
		{
			endpoint = "cloudformation." + endpoint + ".amazonaws.com";
		}
		LOG.logInfo(methodName, "Using endpoint " + endpoint);
		return endpoint;
	}

	public String getOnFailure()
	{
		return getStringInput("FDAWS_CF_ON_FAILURE");
	}

	public String getTemplateParameters()
	{
		return getStringInput("FDAWS_CF_TEMPLATE_PARAMETERS");
	}

	public String getUsePreviousValue()
	{
		return getStringInput("FDAWS_CF_USE_PREVIOUS_VALUE");
	}

	public int getStackStatusTimeout()
	{
		return getIntegerInputOrDefault("FDAWS_CF_STACK_STATUS_TIMEOUT", DEFAULT_TIMEOUT);
	}

	public String getStackName()
	{
		return getStringInput("FDAWS_CF_STACK_NAME");
	}

	public String getTemplateFilePath()
	{
		return getStringInput("FDAWS_CF_TEMPLATE_FILEPATH");
	}

	public String getTemplateURL()
	{
		return getStringInput("FDAWS_CF_TEMPLATE_URL");
	}
	public Boolean getEnableTerminationProtection()
	{
		return getBooleanInputOrDefault("FDAWS_CF_ENABLE_TERMINATION_PROTECTION",Boolean.TRUE);
	}
	/**
	 * Returns TRUE only when describeStacks returns at least one stack. Every exception, including
	 * the "does not exist" message, yields FALSE after its message is logged.
	 */
	public Boolean isStackExists(String pStackName)
	{
		String lMethodName = "isStackExists";
		AmazonCloudFormation cfClient = initializeCFClient();
		DescribeStacksRequest dsr = new DescribeStacksRequest();
		dsr.withStackName(pStackName);
		List<Stack> stacks = null;
		try
		{

			stacks = cfClient.describeStacks(dsr).getStacks();
			if (stacks != null && stacks.size() > 0)
			{
				return Boolean.TRUE;
			}

		}
		catch (Exception e)
		{
			LOG.logInfo(lMethodName, "Error Message: {0}", e.getMessage());
			if (e.getMessage() != null && e.getMessage().matches("(.*)" + pStackName + "(.*)does not exist(.*)"))
			{
				return Boolean.FALSE;
			}
		}
		return Boolean.FALSE;

	}

	public String getCFStackStatus(String pStackName)
	{
		final String methodName = "getCFStackStatus";
		LOG.logFinerEntering(methodName);
		AmazonCloudFormation cfClient = initializeCFClient();
		int statusTimeout = getStackStatusTimeout();
		int exponentialSleepMillis = 2000;
		int elapsedWaitTime = 0;
		int increment = 0;
		String stackStatus = null;
		List<Stack> stackList = null;
		DescribeStacksRequest stackRequest = new DescribeStacksRequest();
		stackRequest.withStackName(pStackName);

		// elapsedWaitTime sums the seconds slept, so the sleep comes before each check. With the
		// default of 300, sleeps of 2, 4, 8, 16 and 32 bring it to 62. Four 60-second sleeps then
		// reach 302 and end the loop after nine polls.
		while (elapsedWaitTime <= statusTimeout)
		{
			FlexCommonUtils.sleep(exponentialSleepMillis);
			
			stackList = cfClient.describeStacks(stackRequest).getStacks();

			// If several stacks come back, the status of the last one is kept.
			for (Stack stack : stackList)
			{
				stackStatus = stack.getStackStatus().toUpperCase();
				LOG.logInfo(methodName, "The deployment status of the CF stack after {0} seconds is " + stackStatus + " Next status check in {1} seconds.", elapsedWaitTime, exponentialSleepMillis / 1000);
			}

			//Jump out of loop if status is no longer in progress
			if (stackStatus.contains("IN_PROGRESS") == false)
			{
				break;
			}

			increment = exponentialSleepMillis / 1000;
			elapsedWaitTime = elapsedWaitTime + increment;
			// Doubling is capped at 60 seconds, so 32000 becomes 60000 rather than 64000.
			exponentialSleepMillis = Math.min(60000, exponentialSleepMillis * 2);
		}

		LOG.logFinerExiting(methodName, String.format("Final deployment status is: %s", stackStatus));

		// Either the first status without IN_PROGRESS or, after the timeout, the last status seen.
		return stackStatus;
	}

	public void writeReport(String pContent, String pFilename)
	{
		// The file name is resolved inside the workflow's reports directory.
		File f = new File(getWorkflowExecutionContext().getReportsDirectory(), pFilename);
		FlexWriteAsciiFile write = new FlexWriteAsciiFile(f, pContent);
		write.write();
		LOG.logInfo("writeReport", "Successfully wrote report {0}", f);
	}

}
