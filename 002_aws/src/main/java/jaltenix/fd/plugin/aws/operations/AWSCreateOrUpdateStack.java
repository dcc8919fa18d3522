package jaltenix.fd.plugin.aws.operations;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 *  Creates a Cloudformation stack based on a template file.  If the stack already exists, an update will be performed.
 */
public class AWSCreateOrUpdateStack extends AbstractAWSOperation{
	private static final String CLZ_NAM = AWSCreateOrUpdateStack.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	/**
	 * Updates the stack if it exists, otherwise creates it.
	 * 
	 * @return the plugin result for the workflow execution context
	 * @throws FlexCheckedException if the create or update fails
	 */
	public PluginResult execute() throws FlexCheckedException{
		final String methodName = "execute";
		LOG.logInfoEntering(methodName);
		// The create or update choice is made once, from this existence check.
		String lStackName = getStackName();
		
		if ( isStackExists( lStackName ) ) {
			LOG.logInfo( methodName, "{0} Stack exists. Updating it.", new Object[] { lStackName });
			AWSUpdateStack lAWSUpdateStack = new AWSUpdateStack();
			// The delegate shares this workflow context, so the outputs it writes land in the same
			// output map. Its own PluginResult is discarded, and the result is rebuilt from that
			// context below.
			lAWSUpdateStack.setWorkflowExecutionContext( getWorkflowExecutionContext() );
			lAWSUpdateStack.execute();
		} else {
			LOG.logInfo( methodName, "{0} Stack doesn't exists. Creating new Stack.", new Object[]{ lStackName } );
			AWSCreateStack lAWSCreateStack = new AWSCreateStack();
			lAWSCreateStack.setWorkflowExecutionContext( getWorkflowExecutionContext() );
			lAWSCreateStack.execute();
		}
		
		LOG.logInfoExiting( methodName);
		return  PluginResult.createPluginResult( getWorkflowExecutionContext());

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
		
		// These requirements match AWSCreateStack.validate.
		requiredProperties.add( "FDAWS_ACCESS_KEY" );
		requiredProperties.add( "FDAWS_SECRET_KEY" );
		requiredProperties.add( "FDAWS_ENDPOINT" );
		
		requiredInputs.add( "FDAWS_CF_STACK_NAME" );
		validateContext( requiredProperties, requiredInputs );
   	}
}
