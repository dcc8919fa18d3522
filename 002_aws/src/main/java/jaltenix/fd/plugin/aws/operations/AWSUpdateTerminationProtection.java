/*
 * Turns CloudFormation termination protection on or off for one named stack. execute reads the
 * stack name and the flag and sends a single request. It neither waits for the stack nor writes to
 * the output map. Any failure is wrapped as FDAWS_CF-00010. validate requires credentials,
 * endpoint and stack name, but not the flag.
 */
package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.UpdateTerminationProtectionRequest;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;

public class AWSUpdateTerminationProtection extends AbstractAWSOperation
{
	private static final String CLZ_NAM = AWSUpdateTerminationProtection.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	@Override
	public PluginResult execute() throws FlexCheckedException
	{
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		try
		{
			AmazonCloudFormation cfClient = initializeCFClient();
			UpdateTerminationProtectionRequest utpr = new UpdateTerminationProtectionRequest();

			String lStackName = getStackName();
			// When the FDAWS_CF_ENABLE_TERMINATION_PROTECTION input is absent, the base getter
			// returns TRUE, so protection is enabled by default.
			Boolean lEnableTerminationProtection = getEnableTerminationProtection();

			LOG.logInfo(methodName, "Using stack name {0}", lStackName);
			utpr.withStackName(lStackName);
			utpr.setEnableTerminationProtection(lEnableTerminationProtection);
			LOG.logInfo(methodName, "Setting the  Enable Termination Protection {0}", lEnableTerminationProtection);

			// The response is discarded. The result carries only the unchanged workflow context.
			cfClient.updateTerminationProtection(utpr);
			LOG.logInfo(methodName, "Stack Termination Protection Updated.");
		}
		catch (Exception e)
		{
			throw new FlexCheckedException("FDAWS_CF-00010", e);
		}
		LOG.logInfoExiting(methodName);
		return PluginResult.createPluginResult(getWorkflowExecutionContext());
	}

	@Override
	public void validate() throws FlexCheckedException
	{
		List<String> requiredProperties = new ArrayList<>();
		List<String> requiredInputs = new ArrayList<>();
		requiredProperties.add("FDAWS_ACCESS_KEY");
		requiredProperties.add("FDAWS_SECRET_KEY");
		requiredProperties.add("FDAWS_ENDPOINT");
		requiredInputs.add("FDAWS_CF_STACK_NAME");
		validateContext(requiredProperties, requiredInputs);
	}
}
