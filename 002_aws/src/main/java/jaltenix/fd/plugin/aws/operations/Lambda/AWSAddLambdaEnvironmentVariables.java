/*
 * Adds or updates a Lambda function's environment variables through the AWS CLI, then records the
 * resulting function version in the plugin context. setWorkflowExecutionContext must be called
 * first, because it builds the AWSPluginExecutionContext that validate, execute and the name
 * derivation all read. execute sets login environment variables for the account and resolves the
 * function name from a configured property or from the env variable file's name. It then passes
 * the file and name to the inherited processEnvVariableDetails and, if publishing is chosen,
 * publishes a new version. The version comes from the "Version" field of the last CLI response,
 * and the logout reset runs in a finally block whether or not a step fails.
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

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Basic class encapsulates the AWSAddLambdaFunctionEnvironmentVariables Operation.
 */
public class AWSAddLambdaEnvironmentVariables extends AWSLambdaCommands {

    private static final String CLZ_NAM = AWSAddLambdaEnvironmentVariables.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger( CLZ_NAM );

    /**
     * Stays null until setWorkflowExecutionContext runs, so that call must come before validate or
     * execute.
     */
    private AWSPluginExecutionContext mAWSPluginExecutionContext = null;


    @Override
    public void setWorkflowExecutionContext( WorkflowExecutionContext pExecutionContext ) {
        super.setWorkflowExecutionContext( pExecutionContext );
        // Builds the typed accessor over the same context just handed to the superclass, so
        // getters and setters here work on the workflow context the result is later built from.
        mAWSPluginExecutionContext = new AWSPluginExecutionContext( pExecutionContext );
    }

    /**
     * This method will invoke the aws commands to add or update the lambda function env variable details.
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
            // The account credentials and CLI path go into the environment before any CLI command
            // runs, and the finally block below undoes this.
            setEnvironmentVariablesForAWSLogin( awsAccount, cloudCliPath );

            String envVariableFilePath = getEnvVariableFilePath();
            // An empty deployment type is passed because this class's override never reads it.
            String functionName = deriveLambdaFunctionNameFromProjectPropertyOrFileName( envVariableFilePath, "" );

            // The override either throws or returns a name, but that name can still be empty. For
            // example, a file path "/cfg/.env" has the name ".env", whose last dot is at index 0,
            // so the function name is "" and this check throws FDAWS_LAMBDA-00014.
            if ( FlexCommonUtils.isEmpty( functionName ) ) {
                throw new FlexCheckedException( "FDAWS_LAMBDA-00014",
                        "Lambda function name is required." );
            }

            // Holds the configuration-update response unless the publish step below replaces it.
            CloudCliExecutionReponseObject respObj = processEnvVariableDetails( envVariableFilePath, functionName );

            // When publishing is chosen, the version is read from the publish response and not
            // from the update response.
            if ( mAWSPluginExecutionContext.getPublishFunctionVersionChoice() ) {
                List<String> commands = getPublishFunctionVersionCommand( functionName );
                respObj = run( commands, false, "AWS" );
            }

            // If the response has no Version key, the operation fails with FDAWS_LAMBDA-00030 and
            // no version is stored.
            JSONObject jsonObject = FlexJsonUtils.getJSON( respObj.getRespMsg() );
            if ( !jsonObject.has( "Version" ) ) {
                throw new FlexCheckedException( "FDAWS_LAMBDA-00030",
                        "Error while parsing the version number from the response message." );
            }

            String versionNumber = jsonObject.getString( "Version" );
            mAWSPluginExecutionContext.setLambdaFunctionPublishedVersionNumber( versionNumber );
        } finally {
            // Runs on success and on every exception, so the login variables never outlive this
            // operation.
            resetEnvironmentVariablesForAWSLogout();
        }

        // The result is built only after the finally block, and only when no exception escaped the
        // try.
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
        String methodName = "validate";
        LOG.logFinerEntering( methodName );

        // execute uses this account code to look up the account, so it must be set on the current
        // instance.
        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getStringCurrentInstancePropertyValue(
                "FDAWS_ACCOUNT_CODE" ) ) ) {
            throw new FlexCheckedException( "FDAWS_LOGIN-00011", "AWS Cloud Account not set. Ensure the value is set in the project or topology." );
        }

        //Since either of one is mandatory.
        if ( ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getEnvVarFilePath() ) || "NA".equalsIgnoreCase( mAWSPluginExecutionContext.getEnvVarFilePath() ) ) &&
                FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getEnvVarInput() ) ) {
            // A file path of "NA" counts as absent. Path "NA" with empty input fails here, while
            // path "NA" with non-empty input passes.
            throw new FlexCheckedException( "FDAWS_LAMBDA-00015", "Environment Variable file or Input argument is required." );
        }

        LOG.logFinerExiting( methodName );
    }


    /**
     * Override the base method as required.
     *
     * @param pEnvVariableFilePath env variable file path
     * @throws FlexCheckedException
     */
    @Override
    protected String deriveLambdaFunctionNameFromProjectPropertyOrFileName( String pEnvVariableFilePath, String pDeploymentType )
            throws FlexCheckedException {
        String methodName = "deriveLambdaFunctionNameFromProjectPropertyOrFileName";
        LOG.logFinerEntering( methodName, new Object[] { pEnvVariableFilePath, pDeploymentType } );

        String functionName = "";
        // A configured function name always wins over the file name, even when a file path is
        // given.
        if ( FlexCommonUtils.isNotEmpty( mAWSPluginExecutionContext.getLambdaFunctionName() ) ) {
            functionName = mAWSPluginExecutionContext.getLambdaFunctionName();
            LOG.logInfo( methodName, "Using the given lambda function name {0}", new Object[] { functionName } );
        } else {
            // "NA" is treated like an empty path, matching validate. So if only inline input is
            // given and no function name is configured, this branch throws FDAWS_LAMBDA-00025.
            if ( FlexCommonUtils.isNotEmpty( pEnvVariableFilePath ) && !"NA".equalsIgnoreCase( pEnvVariableFilePath ) ) {
                String envVariableFileName = new File( pEnvVariableFilePath ).getName();
                // Drops only the last extension: "/cfg/orders-api.json" gives "orders-api", and
                // "/cfg/a.b.json" gives "a.b".
                functionName = envVariableFileName.substring( 0, envVariableFileName.lastIndexOf( "." ) );
                LOG.logInfo( methodName, "Function Name is not given, using the env variable file name as function name {0}",
                        new Object[] { functionName } );
            } else {
                throw new FlexCheckedException( "FDAWS_LAMBDA-00025", "Failed to retrive the function name." );
            }
        }

        LOG.logFinerExiting( methodName, functionName );
        return functionName;
    }
}
