/*
 * Starts a CloudFormation stack update and waits for it to settle. execute picks the template
 * source, builds the parameter list from two semicolon-delimited inputs, sends the update, then
 * polls the stack through the inherited getCFStackStatus. It records the stack id and final status
 * in the workflow output map. An update that CloudFormation reports as having nothing to change is
 * treated as success, with both outputs set to NA. validate names the properties and input that
 * must be present.
 */
package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.AmazonCloudFormationException;
import com.amazonaws.services.cloudformation.model.Parameter;
import com.amazonaws.services.cloudformation.model.UpdateStackRequest;
import com.amazonaws.services.cloudformation.model.UpdateStackResult;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AWSUpdateStack extends AbstractAWSOperation
{
	private static final String CLZ_NAM = AWSUpdateStack.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	@Override
	public PluginResult execute() throws FlexCheckedException
	{
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		try
		{
			AmazonCloudFormation cfClient = initializeCFClient();
			UpdateStackRequest usr = new UpdateStackRequest();
			// Template source priority is a non-empty URL first, then a file path, and only when
			// both are empty the artifacts directory.
			if (FlexCommonUtils.isNotEmpty(getTemplateURL()))
			{
				LOG.logInfo(methodName, "Using template at URL {0}", getTemplateURL());
				usr.withTemplateURL(getTemplateURL());
			}
			else if (FlexCommonUtils.isNotEmpty(getTemplateFilePath()))
			{
				LOG.logInfo(methodName, "Using template file at {0}", getTemplateFilePath());
				File template = new File(getTemplateFilePath());
				// A missing file is reported with the same code, FDAWS_CF-00006, as an empty
				// artifacts directory.
				if (template.exists() == false)
				{
					throw new FlexCheckedException("FDAWS_CF-00006", "Could not find the template file in the artifacts repository. Please check the file name and try again.");
				}
				String templateBody = FlexFileUtils.readFileAsMultiLineString(template);
				LOG.logFine(methodName, "Using template body {0}", templateBody);
				usr.withTemplateBody(templateBody);
			}
			else
			{
				LOG.logInfo(methodName, "Looking for files in artifacts directory.");
				File artifacts = new File(getWorkflowExecutionContext().getArtifactsDirectory());
				// Exactly one file must be present: two files give FDAWS_CF-00007 and zero give
				// FDAWS_CF-00006. The directory is listed again by each listFiles call.
				if (artifacts.listFiles().length != 1)
				{
					if (artifacts.listFiles().length > 1)
					{
						throw new FlexCheckedException("FDAWS_CF-00007", "Too many files in the artifacts repository, couldn't find template. Please specify a file template to use.");
					}
					else
					{
						throw new FlexCheckedException("FDAWS_CF-00006", "No files found in artifacts, please specify a template to use.");
					}
				}
				else
				{
					LOG.logInfo(methodName, "Found one file in artifacts, using template.");
					String templateBody = FlexFileUtils.readFileAsMultiLineString(artifacts.listFiles()[0]);
					LOG.logFine(methodName, "Using template body {0}", templateBody);
					usr.withTemplateBody(templateBody);
				}
			}

			LOG.logInfo(methodName, "Using stack name {0}", getStackName());
			usr.withStackName(getStackName());
			List<Parameter> parameters = new ArrayList<>();
			if (FlexCommonUtils.isNotEmpty(getTemplateParameters()))
			{
				// For example, "Env=prod; Size = 3" yields keys Env and Size with values prod and
				// 3 after trimming. "a=b=c" splits into three parts and is rejected. "a=" also
				// fails, because String.split drops trailing empty strings and leaves one part. An
				// empty segment such as the middle of "a=1;;b=2" is rejected the same way.
				String[] pairs = getTemplateParameters().split(";");
				for (String pair : pairs)
				{
					Parameter param = new Parameter();
					String[] keyValue = pair.split("=");
					if (keyValue.length != 2)
					{
						throw new FlexCheckedException("FDAWS_CF-00008", "Parameter [" + pair + "] could not be read. Please ensure all parameters are semicolon delimited, and are formatted as [key=value]");
					}
					LOG.logInfo(methodName, "Adding parameter {0}", pair);

					String key = keyValue[0].trim();
					String value = keyValue[1].trim();
					param.withParameterKey(key);
					param.withParameterValue(value);
					parameters.add(param);
				}
				LOG.logFine(methodName, "Parameter list {0}", parameters.toString());
			}
			if (FlexCommonUtils.isNotEmpty(getUsePreviousValue()))
			{
				// Each trimmed name becomes a parameter that keeps the stack's current value, so
				// no '=' is expected here. These entries are appended after the explicit ones, and
				// a key may appear in both lists.
				String[] pairs = getUsePreviousValue().split(";");
				for (String pair : pairs)
				{
					Parameter param = new Parameter();
					LOG.logInfo(methodName, "Adding use previous value parameter {0}", pair);

					String key = pair.trim();
					param.withParameterKey(key);
					param.withUsePreviousValue(true);
					parameters.add(param);
				}
			}

			usr.withParameters(parameters);
			UpdateStackResult response = cfClient.updateStack(usr);
			LOG.logInfo(methodName, "Stack updation initiated.");

			// Blocks while polling. If the timeout runs out first, the returned status can still
			// contain IN_PROGRESS.
			String finalStatus = getCFStackStatus(getStackName());

			Map<String, PropertyValue> outMap = getWorkflowExecutionContext().getOutputMap();
			outMap.put("FDAWS_CF_Stack_ID", new PropertyValue(response.getStackId(), DataTypeEnum.String, false, false));
			outMap.put("FDAWS_CF_Stack_Status", new PropertyValue(finalStatus, DataTypeEnum.String, false, false));
		}
		catch (AmazonCloudFormationException e)
		{
			Map<String, PropertyValue> outMap = getWorkflowExecutionContext().getOutputMap();
			// Any other CloudFormation error is rethrown. The "no updates" case still writes both
			// output keys so later workflow steps can read them.
			if (e.getErrorMessage() != null && e.getErrorMessage().contains("No updates are to be performed."))
			{
				LOG.logWarning(methodName, "No changes were needed when updating the stack.");
				outMap.put("FDAWS_CF_Stack_ID", new PropertyValue("NA", DataTypeEnum.String, false, false));
				outMap.put("FDAWS_CF_Stack_Status", new PropertyValue("NA", DataTypeEnum.String, false, false));
			}
			else
			{
				// An exception thrown from a catch block is not caught by the sibling catch below,
				// so this one propagates unwrapped. That is possible because
				// AmazonCloudFormationException is unchecked.
				throw e;
			}

		}

		catch (Exception e)
		{
			// This also catches the FlexCheckedExceptions thrown above for template and parameter
			// problems, so they reach the caller wrapped under FDAWS_CF-00010.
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
