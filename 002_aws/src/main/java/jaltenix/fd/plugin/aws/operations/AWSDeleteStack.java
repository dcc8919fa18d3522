package jaltenix.fd.plugin.aws.operations;

import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.model.DeleteStackRequest;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;

/**
  *  <p>
  *  Delete Stack.
  */
public class AWSDeleteStack extends AbstractAWSOperation{
	private static final String CLZ_NAM = AWSDeleteStack.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	  * Requests the deletion of the stack.
	  * 
	  * @return the plugin result for the workflow execution context
	  * @throws FlexCheckedException if the deletion request fails
	  */
	 public PluginResult execute() throws FlexCheckedException{
		// Only requests the deletion. It does not poll the stack status and sets no outputs.
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		
		try {
			AmazonCloudFormation cfClient = initializeCFClient();
			DeleteStackRequest dsr = new DeleteStackRequest();

			LOG.logInfo( methodName, "Using stack name {0}", new Object[] { getStackName() } );
			dsr.withStackName( getStackName() );
			
			LOG.logInfo( methodName, "Deleting stack..." );
			cfClient.deleteStack( dsr );
		} catch (Exception e) {
			// Any SDK or client setup error is wrapped as FDAWS_CF-00010, the same code the other
			// stack operations use.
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
	  	
	  	// These are the same credentials and endpoint properties that the create and template
	  	// operations require.
	  	requiredProperties.add( "FDAWS_ACCESS_KEY" );
	  	requiredProperties.add( "FDAWS_SECRET_KEY" );
	  	requiredProperties.add( "FDAWS_ENDPOINT" );
	  	
	  	requiredInputs.add( "FDAWS_CF_STACK_NAME" );
	  	validateContext( requiredProperties, requiredInputs );
	}
}
