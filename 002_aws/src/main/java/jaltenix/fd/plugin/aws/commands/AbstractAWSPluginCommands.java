/*
 * Builds AWS CLI argument lists and runs them through the inherited CloudExecute support.
 * setWorkflowExecutionContext must be called before getCipherText or addAdditionalArguments,
 * because it creates the AWS context that both of them read. getCipherText encrypts a value with a
 * KMS key and returns the ciphertext from the JSON reply. addAdditionalArguments appends
 * user-supplied flags and key=value options, then adds a region argument. extractArtifactArchive
 * unpacks every zip in the artifacts directory into the temp directory.
 */
package jaltenix.fd.plugin.aws.commands;

import jaltenix.fd.core.utils.PropertyReplacementContext;
import jaltenix.fd.core.utils.StringPropertyReplacement;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.aws.utils.AWSPluginExecutionContext;
import jaltenix.fd.plugin.cloud.model.CloudCliExecutionReponseObject;
import jaltenix.fd.plugin.cloud.providers.CloudExecute;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexFindFiles;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for the AWS plugin commands, which run AWS CLI commands
 * through CloudExecute.
 */
public abstract class AbstractAWSPluginCommands extends CloudExecute {
	private static final String CLZ_NAM = AbstractAWSPluginCommands.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	 * Stays null until setWorkflowExecutionContext runs, so the methods that read it need that
	 * call first.
	 */
	private AWSPluginExecutionContext mAWSPluginExecutionContext = null;


	/**
	 * Sets the workflow execution context and builds the AWS specific context from it.
	 *
	 * @param pExecutionContext the workflow execution context of the running plugin
	 */
	@Override
	public void setWorkflowExecutionContext(WorkflowExecutionContext pExecutionContext){
		super.setWorkflowExecutionContext(pExecutionContext);
		// A new AWS context is built on every call, so it always follows the latest workflow
		// context.
		mAWSPluginExecutionContext = new AWSPluginExecutionContext(pExecutionContext);
	}


	/**
	 * Builds "kms encrypt --key-id <key> --plaintext <base64 value> --encryption-context
	 * LambdaFunctionName=<pContextName>" and runs it through runSecured. For pContextName "orders"
	 * the context is "LambdaFunctionName=orders". KMS needs that same context again to decrypt the
	 * value.
	 */
	public String getCipherText(String pValue, String pContextName) throws FlexCheckedException{
		String methodName = "getCipherText";
		LOG.logFinerEntering(methodName, new Object[]{pContextName});
		// AWS expects the plaintext to be base64 encoded
		pValue = FlexCommonUtils.getBase64EncodedValue(pValue);
		
		List<String> commands = new ArrayList<String>();
		commands.add("kms");
		commands.add("encrypt");

		// Without a configured key the method throws before any CLI call is made.
		if(FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getKMSDetail())){
			commands.add("--key-id");
			commands.add(mAWSPluginExecutionContext.getKMSDetail());
			commands.add("--plaintext");
			commands.add(pValue);
			commands.add("--encryption-context");
			String encryptionContext = "LambdaFunctionName=" + pContextName;
			commands.add(encryptionContext);
		}
		else{
			throw new FlexCheckedException("FDAWS_LAMBDA-00017","KMS key detail is required, to encrypt the secured variable.");
		}
		//Marked secured output is true
		CloudCliExecutionReponseObject respObj = runSecured(commands, false, "AWS", true, false, true);

		// The reply must be JSON with a CiphertextBlob field. Otherwise org.json throws a
		// JSONException.
		JSONObject jsonObject = new JSONObject(respObj.getRespMsg());
		String cipher = (String)jsonObject.get("CiphertextBlob");

		LOG.logFinerExiting(methodName, cipher);
		return cipher;
	}


	/**
	 * Finds every file with the zip extension under the artifacts directory and unzips each one
	 * into the single temp directory. Finding no archives only logs a warning; nothing is thrown.
	 */
	protected void extractArtifactArchive() throws FlexCheckedException{
		String methodName = "extractArtifactArchive";
		LOG.logFinerEntering(methodName);
		List<File> artifactFiles = null;

		File fileSource = new FlexFileName(getCloudCommonExecutionContext().getWorkflowExecutionContext().getArtifactsDirectory()).asFile();
		FlexFindFiles finder = new FlexFindFiles(fileSource);
		artifactFiles = finder.withExtension("zip").find();

		if(artifactFiles.size() > 0){
			File tempDir = new FlexFileName(getCloudCommonExecutionContext().getWorkflowExecutionContext().getTempDirectory()).asFile();
			//extract all the archives
			for (File indvArtifactFile : artifactFiles){
				FlexFileUtils.unZip(indvArtifactFile, tempDir);
			}
		}
		else{
			LOG.logWarning(methodName, "No Archive found in artifacts with extension zip.");
		}
		LOG.logFinerExiting(methodName);
	}



	/**
	 * Additional Arguments are given as flags or key=value pairs, for example
	 * --output=text --publish
	 * A --region argument takes precedence over the region property.
	 * @param pCommands
	 * @param pAdditionalArguments
	 * @throws FlexCheckedException if an argument is not in the expected format
	 */
	public void addAdditionalArguments(List<String> pCommands, String pAdditionalArguments) throws FlexCheckedException{
		String methodName = "addAdditionalArguments";
		LOG.logFinerEntering(methodName, new Object[]{pCommands, pAdditionalArguments});
		boolean awsRegionPresentInAddArg = false;
		String regionValue = "";
		PropertyReplacementContext replacementContext = new PropertyReplacementContext(mAWSPluginExecutionContext.getWorkflowExecutionContext());
		StringPropertyReplacement replace = new StringPropertyReplacement(replacementContext);
		// Property placeholders are replaced before splitting, so values that come from properties
		// are parsed like typed text.
		pAdditionalArguments = replace.replaceProperties(pAdditionalArguments).trim();
		// "--output=text --publish" splits into "", "output=text " and "publish". The leading
		// empty piece is skipped by the isNotEmpty check.
		String[] additionalArgumentList = pAdditionalArguments.split("--");

		for (String indvAdditionalArg : additionalArgumentList){
			if(FlexCommonUtils.isNotEmpty(indvAdditionalArg)){
				// This is a substring test on the comma-separated list. "publish" and "debug"
				// match and become bare "--" flags with no value.
				if("publish,no-publish,dry-run,no-dry-run,debug,no-verify-ssl,no-paginate,no-sign-request,no-cli-pager,cli-auto-prompt,no-cli-auto-prompt".contains(indvAdditionalArg.toLowerCase().trim())){
					pCommands.add("--"+indvAdditionalArg.toLowerCase().trim());
				}else{
					// The limit of 2 keeps any later '=' in the value, so "tags=a=b" gives key
					// "tags" and value "a=b".
					String[] keyValuePair = indvAdditionalArg.split("=", 2);

					if(keyValuePair.length != 2){
						throw new FlexCheckedException("FDAWS_LAMBDA-00024", "Given Argument: " + indvAdditionalArg + " is not in the correct format." );
					}

					String key = keyValuePair[0].trim();
					// Also a substring test. A key such as "region" matches, so its value is held
					// back rather than appended here.
					if("--region".contains(key)){
						awsRegionPresentInAddArg = true;
						regionValue = keyValuePair[1].trim();
					}else{
						pCommands.add("--"+key);
						pCommands.add(keyValuePair[1].trim());
					}
				}
			}
		}

		// A region from the arguments wins over the region property. Either way, "--region" is
		// added once, after all other arguments.
		if(awsRegionPresentInAddArg){
			pCommands.add("--region");
			pCommands.add(regionValue);
		}else if(FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getAWSRegionProperty())){
			pCommands.add("--region");
			pCommands.add(mAWSPluginExecutionContext.getAWSRegionProperty());
		}

		LOG.logFinerExiting(methodName);
	}
}
