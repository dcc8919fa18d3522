/*
 * Deploys new code to an existing Lambda function with the inherited updateLambdaFunctionCode,
 * then records the CLI response and the version it reports in the plugin context.
 * setWorkflowExecutionContext must be called first, because it creates the context that every
 * other method reads. The override of the function-name derivation uses a configured name first.
 * Otherwise it derives a name from the ECR image URL, the S3 key or the local file, depending on
 * the deployment type it is given. Login environment variables are set before the update and reset
 * in a finally block.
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

import org.json.JSONObject;

/**
 * Basic class encapsulates the AWSUpdateLambdaFunctionCode Operation.
 */
public class AWSUpdateLambdaFunctionCode extends AWSLambdaCommands {

    private static final String CLZ_NAM = AWSUpdateLambdaFunctionCode.class.getName();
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
     * This method will invoke the aws commands to deploy the given the lambda function.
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
            // Credentials must be in the environment before the update command runs, and the
            // finally block removes them.
            setEnvironmentVariablesForAWSLogin( awsAccount, cloudCliPath );

            // Takes no arguments, so the function name and code source are resolved inside the
            // inherited command and not here.
            CloudCliExecutionReponseObject respObj = updateLambdaFunctionCode();
            // The raw response is stored before the Version check, so it stays on the context even
            // when that check throws.
            mAWSPluginExecutionContext.setLambdaFunctionUpdateCodeResponseMsg( respObj.getRespMsg() );

            JSONObject jsonObject = FlexJsonUtils.getJSON( respObj.getRespMsg() );
            // If the response has no Version key, the operation fails with FDAWS_LAMBDA-00030 and
            // no version is recorded.
            if ( !jsonObject.has( "Version" ) ) {
                throw new FlexCheckedException( "FDAWS_LAMBDA-00030",
                        "Error while parsing the version number from the response message." );
            }

            String versionNumber = jsonObject.getString( "Version" );
            mAWSPluginExecutionContext.setLambdaFunctionPublishedVersionNumber( versionNumber );

        } finally {
            // Runs on success and on every exception.
            resetEnvironmentVariablesForAWSLogout();
        }

        // The result is built only when no exception escaped the try block.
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

        // Only the account code is checked here; the function name and code source are not
        // validated.
        if ( FlexCommonUtils.isEmpty( mAWSPluginExecutionContext.getStringCurrentInstancePropertyValue(
                "FDAWS_ACCOUNT_CODE" ) ) ) {
            throw new FlexCheckedException( "FDAWS_LOGIN-00011", "AWS Cloud Account not set. Ensure the value is set in the project or topology." );
        }

        LOG.logFinerExiting( methodName );
    }

    /**
     * Override the base method as required.
     *
     * @throws FlexCheckedException
     */
    @Override
    protected String deriveLambdaFunctionNameFromProjectPropertyOrFileName( String pFilePath, String pDeploymentType ) throws FlexCheckedException {
        String methodName = "deriveLambdaFunctionNameFromProjectPropertyOrFileName";
        LOG.logFinerEntering( methodName, new Object[] { pFilePath, pDeploymentType } );

        // Stays empty when no name is configured and the deployment type is none of
        // "ECR_REGISTRY", "S3" or "LOCAL", so "" can be returned.
        String functionName = "";
        // A configured function name takes priority over every deployment type.
        if ( FlexCommonUtils.isNotEmpty( mAWSPluginExecutionContext.getLambdaFunctionName() ) ) {
            functionName = mAWSPluginExecutionContext.getLambdaFunctionName();
            LOG.logInfo( methodName, "Using the given lambda function name : {0}", new Object[] { functionName } );
        } else if ( "ECR_REGISTRY".equals( pDeploymentType ) ) {
            String imageURL = mAWSPluginExecutionContext.getECRRegistryURL();
            // Keeps the text after the last slash, then drops the tag after the last colon.
            // "repo/team/orders-api:1.4" gives "orders-api", and "repo/team/orders-api" gives
            // "orders-api".
            String imageName = imageURL.substring( imageURL.lastIndexOf( "/" ) + 1 );
            if ( imageName.contains( ":" ) ) {
                functionName = imageName.substring( 0, imageName.lastIndexOf( ":" ) );
            } else {
                functionName = imageName;
            }

            LOG.logInfo( methodName, "Function name is not provided, using image name as function name : {0}", new Object[] { functionName } );
        } else if ( "S3".equals( pDeploymentType ) ) {
            String keyName = mAWSPluginExecutionContext.getS3Key();

            // Takes the part after the last slash and drops its extension: "releases/v2/my-func.zip"
            // gives "my-func"; "releases/v2/my-func" gives "my-func".
            functionName = keyName.substring( keyName.lastIndexOf( "/" ) + 1 );
            if ( functionName.contains( "." ) ) {
                functionName = functionName.substring( 0, functionName.lastIndexOf( "." ) );
            }
            LOG.logInfo( methodName, "Function name is not provided, using S3 key name as function name : {0}", new Object[] { functionName } );
        } else if ( "LOCAL".equals( pDeploymentType ) ) {
            // Only the last path element is used, so the directory never affects the name.
            String fileName = new File( pFilePath ).getName();
            // Drops the last extension of the local file: "/work/my-func.zip" gives "my-func";
            // "/work/my-func" gives "my-func".
            functionName = fileName.contains( "." ) ? fileName.substring( 0, fileName.lastIndexOf( "." ) ) : fileName;
            LOG.logInfo( methodName, "Function name is not provided, hence using zip file name as function name : {0}", new Object[] { functionName } );
        }

        // The derived name is returned as-is, with no check for emptiness.
        LOG.logFinerExiting( methodName, functionName );
        return functionName;
    }
}
