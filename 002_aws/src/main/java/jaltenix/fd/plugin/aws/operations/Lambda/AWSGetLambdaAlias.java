/*
 * Reads an existing Lambda alias through the AWS CLI and copies its raw response, target function
 * version and routing weights into the plugin context. setWorkflowExecutionContext must be called
 * first to create the context that execute and validate read. execute logs in with the account's
 * environment variables, fetches the alias with the inherited getLambdaAlias, checks the response
 * with validateAliasResponse against the FunctionVersion key, and then parses the JSON itself.
 * Routing weights are stored as the JSON text of AdditionalVersionWeights, or "NA" when the alias
 * has no RoutingConfig. The logout reset runs in a finally block.
 */
package jaltenix.fd.plugin.aws.operations.Lambda;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.aws.commands.AWSLambdaCommands;
import jaltenix.fd.plugin.aws.utils.AWSPluginExecutionContext;
import jaltenix.fd.plugin.cloud.model.AWSAccount;
import jaltenix.fd.plugin.cloud.model.CloudCliExecutionReponseObject;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexJsonUtils;

import org.json.JSONObject;

/**
 * Basic class encapsulates the AWSGetLambdaAlias Operation.
 */
public class AWSGetLambdaAlias  extends AWSLambdaCommands {

    private static final String CLZ_NAM = AWSGetLambdaAlias.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger( CLZ_NAM );

    /**
     * Stays null until setWorkflowExecutionContext runs, so that call must come first.
     */
    private AWSPluginExecutionContext mAWSPluginExecutionContext = null;


    @Override
    public void setWorkflowExecutionContext( WorkflowExecutionContext pExecutionContext ) {
        super.setWorkflowExecutionContext( pExecutionContext );
        mAWSPluginExecutionContext = new AWSPluginExecutionContext( pExecutionContext );
    }

    /**
     * This method will invoke the aws commands to read the alias definition for the given alias name and lambda function
     *
     * @throws FlexCheckedException
     */
    @Override
    public PluginResult execute() throws FlexCheckedException {
        String methodName = "execute";
        LOG.logFinerEntering( methodName );

        try {

            String awsAccountCode = mAWSPluginExecutionContext.getAWSAccountCode();
            AWSAccount awsAccount = mAWSPluginExecutionContext.getAWSAccount( awsAccountCode );

            String cloudCliPath = mAWSPluginExecutionContext.getAWSCliAbsolutePath();
            // The login environment must be set before getLambdaAlias runs the CLI, and the
            // finally block resets it.
            setEnvironmentVariablesForAWSLogin( awsAccount, cloudCliPath );

            String aliasName = mAWSPluginExecutionContext.getAliasName();
            String functionName = mAWSPluginExecutionContext.getLambdaFunctionName();
            CloudCliExecutionReponseObject respObj = getLambdaAlias( aliasName, functionName );

            String errorMessage = "Error while parsing the Alias function version number from the response message.";
            // Receives the expected key, the error text and the CLI command name. Its return value
            // is ignored here, and the response message is parsed again below.
            validateAliasResponse( respObj, "FunctionVersion", errorMessage, "get-alias" );

            JSONObject jsonObject = FlexJsonUtils.getJSON( respObj.getRespMsg() );
            String additionalVersionWeights = "";
            // For RoutingConfig {"AdditionalVersionWeights":{"3":0.1}}, the stored weights are the
            // text {"3":0.1}. Without RoutingConfig, the stored value is "NA".
            if ( jsonObject.has( "RoutingConfig" ) ) {
                JSONObject routingConfig = jsonObject.getJSONObject( "RoutingConfig" );
                // org.json's getJSONObject throws a JSONException if RoutingConfig lacks
                // AdditionalVersionWeights.
                additionalVersionWeights = routingConfig.getJSONObject( "AdditionalVersionWeights" ).toString();
            } else {
                additionalVersionWeights = "NA";
                LOG.logInfo( methodName, "Additional version option is not used, for the given Alias." );
            }

            // All three values are set only after parsing succeeds, so a failed check leaves them
            // untouched by this run.
            mAWSPluginExecutionContext.setLambdaAliasResponseMsg( respObj.getRespMsg() );
            mAWSPluginExecutionContext.setLambdaAliasFunctionVersion( jsonObject.getString( "FunctionVersion" ) );
            mAWSPluginExecutionContext.setLambdaAliasAdditionalVersionWeights( additionalVersionWeights );

        } finally {
            // Runs whether the lookup succeeds or throws.
            resetEnvironmentVariablesForAWSLogout();
        }

        PluginResult result = PluginResult.createPluginResult( mAWSPluginExecutionContext.getWorkflowExecutionContext() );
        LOG.logFinerExiting( methodName, result );
        return result;
    }

    /**
     * validations for the parameters
     *
     * @throws FlexCheckedException
     */
    public void validate() throws FlexCheckedException {

        // Reads the account code through the superclass's getCloudCommonExecutionContext, not
        // through the local plugin context.
        if ( FlexCommonUtils.isEmpty( getCloudCommonExecutionContext().getStringCurrentInstancePropertyValue(
                "FDAWS_ACCOUNT_CODE" ) ) ) {
            throw new FlexCheckedException( "AWS Cloud Account not set. Ensure the value is set in the project, workflow or topology." );
        }

        // execute passes the alias and function names to the lookup without checking them again,
        // so both are required here.
        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getAliasName() ) ) {
            throw new FlexCheckedException( "AWS Lambda alias name is required." );
        }

        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getLambdaFunctionName() ) ) {
            throw new FlexCheckedException( "AWS Lambda Function name is required." );
        }
    }
}
