/*
 * Points a Lambda alias at a given function version, updating the alias if it exists and creating
 * it otherwise, and records the outcome in the plugin context. setWorkflowExecutionContext must
 * run first to create the context that every other method reads. execute logs in and probes the
 * alias with getLambdaAlias, treating response code 0 as meaning the alias exists. In that case it
 * saves the alias's previous FunctionVersion and calls updateLambdaAlias. Any other code stores
 * "NA" as the previous version and calls createLambdaAlias. Both paths check the response with
 * validateAliasResponse and take the stored version and routing weights from the JSON it returns.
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
 * Basic class encapsulates the AWSUpsertLambdaAlias Operation.
 */
public class AWSUpsertLambdaAlias extends AWSLambdaCommands {

    private static final String CLZ_NAM = AWSUpsertLambdaAlias.class.getName();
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
     * This method will invoke the aws commands to create or update the lambda function alias definition.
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
            // The login environment must be set before the lookup, update or create commands run.
            setEnvironmentVariablesForAWSLogin( awsAccount, cloudCliPath );

            String aliasName = mAWSPluginExecutionContext.getAliasName();
            String functionName = mAWSPluginExecutionContext.getLambdaFunctionName();
            // The target version is taken straight from configuration; validate requires it to be
            // non-empty.
            String functionVersion = mAWSPluginExecutionContext.getFunctionVersion();
            CloudCliExecutionReponseObject respObj = getLambdaAlias( aliasName, functionName );

            JSONObject jsonObject = null;
            String errorMessage = "Error while parsing the Alias function version number from the response message.";
            // Every nonzero exit code takes the create path, whatever caused the lookup to fail.
            if ( respObj.getRespCode() == 0 ) {
                LOG.logInfo( methodName, "Alias is alredy exist, updating the alias to refer given function version." );
                jsonObject = FlexJsonUtils.getJSON( respObj.getRespMsg() );
                // Read before the update, so it is the alias's old target. For example, if an
                // alias on version 4 is moved to version 5, the stored previous version is "4".
                mAWSPluginExecutionContext.setLambdaAliasPrevFunctionVersion( jsonObject.getString( "FunctionVersion" ) );

                respObj = updateLambdaAlias( aliasName, functionName, functionVersion );
                // The JSON returned by validateAliasResponse replaces the lookup JSON, so the
                // fields read below come from the update response.
                jsonObject = validateAliasResponse( respObj, "FunctionVersion", errorMessage, "update-alias" );
            } else {
                LOG.logInfo( methodName, "Alias is not present, creating the alias to refer given function version." );
                // "NA" records that the alias had no earlier version.
                mAWSPluginExecutionContext.setLambdaAliasPrevFunctionVersion( "NA" );

                respObj = createLambdaAlias( aliasName, functionName, functionVersion );
                jsonObject = validateAliasResponse( respObj, "FunctionVersion", errorMessage, "create-alias" );
            }

            String additionalVersionWeights = "";
            // For RoutingConfig {"AdditionalVersionWeights":{"6":0.2}}, the stored weights are the
            // text {"6":0.2}. Without RoutingConfig, "NA" is stored.
            if ( jsonObject.has( "RoutingConfig" ) ) {
                JSONObject routingConfig = jsonObject.getJSONObject( "RoutingConfig" );
                additionalVersionWeights = routingConfig.getJSONObject( "AdditionalVersionWeights" ).toString();
            } else {
                additionalVersionWeights = "NA";
                LOG.logInfo( methodName, "Additional version option is not used, for the given Alias." );
            }

            // respObj now holds the update or create response, not the lookup response.
            mAWSPluginExecutionContext.setLambdaAliasResponseMsg( respObj.getRespMsg() );
            mAWSPluginExecutionContext.setLambdaAliasFunctionVersion( jsonObject.getString( "FunctionVersion" ) );
            mAWSPluginExecutionContext.setLambdaAliasAdditionalVersionWeights( additionalVersionWeights );
        } finally {
            // Runs on success and on every exception, including failed alias checks.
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

        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getAliasName() ) ) {
            throw new FlexCheckedException( "AWS Lambda Alias name is required." );
        }

        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getLambdaFunctionName() ) ) {
            throw new FlexCheckedException( "AWS Lambda Function name is required." );
        }

        // execute passes the alias name, function name and version to the CLI without checking
        // them again, so all must be set here.
        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getFunctionVersion() ) ) {
            throw new FlexCheckedException( "AWS Lambda Function version is required." );
        }
    }
}
