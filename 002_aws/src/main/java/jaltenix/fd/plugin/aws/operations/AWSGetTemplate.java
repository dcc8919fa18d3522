package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.GetTemplateRequest;
import com.amazonaws.services.cloudformation.model.GetTemplateResult;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
  *  <p>
  *  Returns the template body for the attached stack.
  */
public class AWSGetTemplate extends AbstractAWSOperation{
	private static final String CLZ_NAM = AWSGetTemplate.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	  * Reads the stack template, puts its body into the output map and writes it to the report.
	  * 
	  * @return the plugin result for the workflow execution context
	  * @throws FlexCheckedException if the template cannot be read
	  */
	 public PluginResult execute() throws FlexCheckedException{
		// Fetches the template of the existing stack named by FDAWS_CF_STACK_NAME. It publishes
		// the body as the FDAWS_CF_TEMPLATE_BODY output and also writes it to the report, keyed by
		// the stack name.
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		
		try {
			AmazonCloudFormation cfClient = initializeCFClient();
			GetTemplateRequest gtr = new GetTemplateRequest();

			LOG.logInfo( methodName, "Using stack name {0}", new Object[] { getStackName() } );
			gtr.withStackName( getStackName() );
			
			GetTemplateResult response = cfClient.getTemplate( gtr );
			LOG.logInfo( methodName,  "Stack created." );
			// The full body is logged only at the finest level, because it can be large.
			LOG.logFinest( methodName, response.getTemplateBody() );
			Map<String, PropertyValue> outMap = getWorkflowExecutionContext().getOutputMap();
			outMap.put("FDAWS_CF_TEMPLATE_BODY", new PropertyValue(response.getTemplateBody(), DataTypeEnum.String, false, false));
			writeReport(response.getTemplateBody(), getStackName());
		} catch (Exception e) {
			// Any failure, including a stack that does not exist, is wrapped as FDAWS_CF-00010. In
			// that case no output is set and no report is written.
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
	  	
	  	// These are the same required properties as the other CloudFormation operations.
	  	requiredProperties.add( "FDAWS_ACCESS_KEY" );
	  	requiredProperties.add( "FDAWS_SECRET_KEY" );
	  	requiredProperties.add( "FDAWS_ENDPOINT" );
	  	
	  	requiredInputs.add( "FDAWS_CF_STACK_NAME" );
	  	validateContext( requiredProperties, requiredInputs );
	}
}
