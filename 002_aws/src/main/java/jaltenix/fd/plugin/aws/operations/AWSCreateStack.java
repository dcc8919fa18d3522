/*
 * Builds a CloudFormation CreateStackRequest and submits it. The template comes from the template
 * URL, else from a template file, else from the only file in the artifacts directory. The request
 * also carries the stack name, any semicolon-separated parameters and an optional on-failure
 * action. After createStack returns, the stack status is read, and the stack id and status go into
 * the workflow output map. Any exception inside the try, including the template and parameter
 * errors thrown there, is rewrapped as FDAWS_CF-00010.
 */
package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.CreateStackRequest;
import com.amazonaws.services.cloudformation.model.CreateStackResult;
import com.amazonaws.services.cloudformation.model.Parameter;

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

/**
  *  <p>
  *  Creates a Cloudformation stack based on a template file.
  *
  *  <br/><br/>
  *  The template is taken from the template URL if given, otherwise from the template file path,
  *  otherwise from the single file in the artifacts directory.
  */
public class AWSCreateStack extends AbstractAWSOperation{
	private static final String CLZ_NAM = AWSCreateStack.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	  * Creates the stack and puts its id and status into the output map.
	  * 
	  * @return the plugin result for the workflow execution context
	  * @throws FlexCheckedException if the template cannot be found or the stack creation fails
	  */
	 public PluginResult execute() throws FlexCheckedException{
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		
		try {
			AmazonCloudFormation cfClient = initializeCFClient();
			CreateStackRequest csr = new CreateStackRequest();

			// The URL takes precedence. The template file is consulted only when no URL is set,
			// and the artifacts directory only when neither is set.
			if ( FlexCommonUtils.isNotEmpty( getTemplateURL() )) {
				LOG.logInfo( methodName, "Using template at URL {0}", new Object[]{ getTemplateURL() });
				csr.withTemplateURL( getTemplateURL() );
			}

			else if ( FlexCommonUtils.isNotEmpty( getTemplateFilePath() ) ) {
				LOG.logInfo( methodName, "Using template file at {0}", new Object[] { getTemplateFilePath() } );
				// The path is used as given. A relative path resolves against the process working
				// directory.
				File template = new File( getTemplateFilePath() );

				if ( !template.exists() ) {
					throw new FlexCheckedException( "FDAWS_CF-00006", "Could not find the template file in the artifacts repository. Please check the file name and try again." );
				}
				String templateBody = FlexFileUtils.readFileAsMultiLineString( template );
				LOG.logFine( methodName, "Using template body {0}", new Object[] { templateBody } );
				csr.withTemplateBody(templateBody);
			} else {
				LOG.logInfo( methodName, "Looking for files in artifacts directory." );
				File  artifacts = new File( getWorkflowExecutionContext().getArtifactsDirectory() );

				// Every entry counts, directories included, and exactly one entry is required. Two
				// or more raise FDAWS_CF-00007; none raises FDAWS_CF-00006.
				if ( artifacts.listFiles().length == 1 ) {
					LOG.logInfo( methodName, "Found one file in artifacts, using template." );
					String templateBody = FlexFileUtils.readFileAsMultiLineString( artifacts.listFiles()[0] );
					LOG.logFine( methodName, "Using template body {0}", new Object[] { templateBody } );
					csr.withTemplateBody( templateBody );
				} else {
					if ( artifacts.listFiles().length > 1 ) {
						throw new FlexCheckedException( "FDAWS_CF-00007", "Too many files in the artifacts repository, couldn't find template. Please specify a file template to use." );
					} else {
						throw new FlexCheckedException( "FDAWS_CF-00006", "No files found in artifacts, please specify a template to use." );
					}
				}
			}

			LOG.logInfo( methodName, "Using stack name {0}", new Object[] { getStackName() } );
			csr.withStackName( getStackName() );
			
			if ( FlexCommonUtils.isNotEmpty( getTemplateParameters() ) ) {
				List<Parameter> parameters = new ArrayList<Parameter>();
				// "Env=prod; Size=2" gives "Env=prod" and " Size=2", and both sides are trimmed
				// later. A trailing ";" adds no piece, because split drops trailing empty strings.
				String[] pairs = getTemplateParameters().split( ";" );
				for ( String pair : pairs ) {
					Parameter param = new Parameter();
					// There is no split limit, so "Url=a=b" yields three parts and is rejected. An
					// empty piece, as in "A=1;;B=2", yields one part and is rejected too.
					String[] keyValue = pair.split("=");

					if ( keyValue.length != 2 ) {
						throw new FlexCheckedException( "FDAWS_CF-00008", "Parameter [" + pair + "] could not be read. Please ensure all parameters are semicolon delimited, and are formatted as [key=value]" );
					}

					LOG.logInfo( methodName, "Adding parameter {0}", new Object[] { pair } );
					String key = keyValue[0].trim();
					String value = keyValue[1].trim();

					param.withParameterKey( key );
					param.withParameterValue( value );
					parameters.add( param );
				}

				LOG.logFine( methodName, "Parameter list {0}", new Object[] { parameters.toString() } );
				csr.withParameters( parameters );
			}

			if( FlexCommonUtils.isNotEmpty( getOnFailure() ) ){
				// The action is upper-cased and its spaces become underscores, so "do nothing"
				// becomes "DO_NOTHING".
				csr.withOnFailure(getOnFailure().toUpperCase().replace(" ", "_"));
			}
			
			CreateStackResult response = cfClient.createStack( csr );
			LOG.logInfo( methodName,  "Stack creation initiated." );

			// The status is read only after createStack has returned. The stack id comes from the
			// createStack response.
			String finalStatus = getCFStackStatus(getStackName());
			Map<String, PropertyValue> outMap = getWorkflowExecutionContext().getOutputMap();
			outMap.put("FDAWS_CF_Stack_ID", new PropertyValue(response.getStackId(), DataTypeEnum.String, false, false));
			outMap.put("FDAWS_CF_Stack_Status", new PropertyValue(finalStatus, DataTypeEnum.String, false, false));
		} catch (Exception e) {
			// The FlexCheckedExceptions thrown above are caught here too, so callers see only
			// FDAWS_CF-00010 wrapping the original cause.
			throw new FlexCheckedException( "FDAWS_CF-00010", e );
		}
		
		LOG.logInfoExiting(methodName);
		return  PluginResult.createPluginResult( getWorkflowExecutionContext() );
	}

	 /**
	  * Validates that the required properties and inputs are present.
	  *
	  * @throws FlexCheckedException if a required property or input is missing
	  */
	 public void validate() throws FlexCheckedException{

	  	//Required properties and inputs for running this plugin
	  	final List<String> requiredProperties = new ArrayList<String>();
	  	final List<String> requiredInputs = new ArrayList<String>();
	  	
	  	// Credentials and endpoint are checked as properties. No template source is required,
	  	// because execute falls back to the artifacts directory.
	  	requiredProperties.add( "FDAWS_ACCESS_KEY" );
	  	requiredProperties.add( "FDAWS_SECRET_KEY" );
	  	requiredProperties.add( "FDAWS_ENDPOINT" );
	  	
	  	// The stack name is the only required input, and validateContext checks both lists
	  	// together.
	  	requiredInputs.add( "FDAWS_CF_STACK_NAME" );
	  	validateContext( requiredProperties, requiredInputs );
	}
}
