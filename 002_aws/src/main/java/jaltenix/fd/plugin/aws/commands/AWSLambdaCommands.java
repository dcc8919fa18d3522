package jaltenix.fd.plugin.aws.commands;

import jaltenix.fd.core.utils.PropertyReplacementContext;
import jaltenix.fd.core.utils.StringPropertyReplacement;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.aws.utils.AWSPluginExecutionContext;
import jaltenix.fd.plugin.cloud.model.CloudCliExecutionReponseObject;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexFindFiles;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;
import jaltenix.ff.common.core.utils.FlexJsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract base class for the AWS Lambda commands.
 *
 */
public abstract class AWSLambdaCommands extends AbstractAWSPluginCommands {
    private static final String CLZ_NAM = AWSLambdaCommands.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private AWSPluginExecutionContext mAWSPluginExecutionContext = null;

    /**
     * Set the workflow execution context.
     *
     * @param pExecutionContext Execution context.
     */
    @Override
    public void setWorkflowExecutionContext(final WorkflowExecutionContext pExecutionContext) {
        super.setWorkflowExecutionContext(pExecutionContext);
        // Every other method reads plugin settings through this context, so it is null until this
        // method has run. The superclass is set first because the new context is built from the
        // same workflow context.
        mAWSPluginExecutionContext = new AWSPluginExecutionContext(pExecutionContext);
    }

    /**
     * This method performs responsible to process environment variable file through command.
     *
     * @param pEnvVariableFilePath Environment variable file path
     * @param pFunctionName  Lambda function name
     * @return Response object.
     * @throws FlexCheckedException
     */
    public CloudCliExecutionReponseObject processEnvVariableDetails(final String pEnvVariableFilePath, final String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "processEnvVariableDetails";
        LOG.logFinerEntering(methodName, new Object[]{pEnvVariableFilePath});
        CloudCliExecutionReponseObject respObj = null;
        Map<String, String> envVariableDetails = new HashMap<>();
        try {

            if (FlexCommonUtils.isNotEmpty(pEnvVariableFilePath)) {
                File file = new File(pEnvVariableFilePath);
                if (file.exists()) {
                    envVariableDetails = retrieveEnvVariableDetailsFromFile(file, envVariableDetails, pFunctionName);
                } else if (!"NA".equalsIgnoreCase(pEnvVariableFilePath)) {
                    throw new FlexCheckedException("FDAWS_LAMBDA-00020", "File is not present on the given path: " + pEnvVariableFilePath);
                } else {
                    LOG.logInfo(methodName, "File details not provided or file path value is set as NA");
                }
            }

            // Input entries are merged after file entries into the same map, so for a duplicate
            // key the input value wins. For example, file A=1 and input A=2 gives A=2.
            final String envVariableInpArgs = mAWSPluginExecutionContext.getEnvVarInput();
            if (FlexCommonUtils.isNotEmpty(envVariableInpArgs)) {
                envVariableDetails = retrieveEnvVariableDetailsFromInput(envVariableInpArgs, envVariableDetails, pFunctionName);
            }

            LOG.logFine(methodName, "Consolidate Environment Variable Map: {0}", new Object[]{envVariableDetails.toString()});
            // With no entries nothing is sent to the CLI and the method returns null.
            if (envVariableDetails.size() > 0) {
                respObj = executeLamdaForUpdateEnvironmentVariable(convertMapToKeyValueStringForCli(envVariableDetails), pFunctionName);
            }
        } catch (final Exception e) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00018", "Failed while processing Environment Variable details.", e);
        }
        // This check sits outside the try on purpose: thrown inside it, the catch below would
        // rewrap it as FDAWS_LAMBDA-00018 and hide code 00019. When the map is non-empty, respObj
        // was assigned by the update call above.
        if (envVariableDetails.size() > 0 && respObj.getRespCode() != 0) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00019", "Failed to add the Environment Variable with Error msg:" + respObj.getRespError());
        }
        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * This method performs responsible to convert map into flat list.
     *
     * @param pEnvVariableDetails Environment variable details
     * @return Flat list.
     */
    protected List<String> convertMapToKeyValueStringForCli(final Map<String, String> pEnvVariableDetails) {
        final String methodName = "convertMapToKeyValueStringForCli";
        LOG.logFinerEntering(methodName, new Object[]{pEnvVariableDetails});
        List<String> envVariableList = new ArrayList<String>();
        for (final String envVariableKey : pEnvVariableDetails.keySet()) {
            // Values are trimmed but keys are not, so {"A":" 1 "} becomes "A=1". Every value must
            // be non-null. Entries follow HashMap iteration order, which is not the insertion
            // order.
            final String envVariableKeyValue = pEnvVariableDetails.get(envVariableKey).trim();
            envVariableList.add(envVariableKey.concat("=").concat(envVariableKeyValue));
        }
        LOG.logFinerExiting(methodName, envVariableList);
        return envVariableList;
    }

    /**
     * This method performs responsible to extract environment variable details from given input.
     *
     * @param pContent            Input content.
     * @param pEnvVariableDetails Environment variable details.
     * @param pFunctionName       Lambda function name
     * @return Environment variable details.
     */
    protected Map<String, String> retrieveEnvVariableDetailsFromInput(String pContent, Map<String, String> pEnvVariableDetails, String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "retrieveEnvVariableDetailsFromInput";
        LOG.logFinerEntering(methodName, new Object[]{pFunctionName});

        PropertyReplacementContext replacementContext = new PropertyReplacementContext(mAWSPluginExecutionContext.getWorkflowExecutionContext());
        StringPropertyReplacement replace = new StringPropertyReplacement(replacementContext);
        // Properties are replaced before parsing, so replaced values can carry JSON or CSV syntax
        // of their own.
        pContent = replace.replaceProperties(pContent);
        boolean csvFlag = false;
        JSONArray jsonArray = null;
        try {
            // try parsing string to jsonobject
            jsonArray = new JSONArray(pContent);
        } catch (Exception e) {
            LOG.logWarning(methodName, "Error processing Environment Variable values, not in JSON format, trying as csv object");
            csvFlag = true;
        }
        if (csvFlag) {
            List envVariableCsvVals = FlexCommonUtils.splitByComma(pContent);
            pEnvVariableDetails = updateEnvVariableDetailsUsingCSV(envVariableCsvVals, pEnvVariableDetails, pFunctionName);
        } else {
            pEnvVariableDetails = updateEnvVariableDetailsUsingJSON(jsonArray, pEnvVariableDetails, pFunctionName);
        }
        LOG.logFinerExiting(methodName, "Updated Environment Variable Map through input: " + pEnvVariableDetails.toString());
        return pEnvVariableDetails;
    }

    /**
     * This method performs responsible to derive and get the lambda function name
     *
     * @param pFilePath       File path
     * @param pDeploymentType Deployment type, can be Local or S3 or ECR Image
     * @return Lambda function name
     * @throws FlexCheckedException
     */
    protected String deriveLambdaFunctionNameFromProjectPropertyOrFileName(String pFilePath, String pDeploymentType) throws FlexCheckedException {
        // Returns null here. updateLambdaFunctionCode rejects an empty name with
        // FDAWS_LAMBDA-00014, so that path only succeeds when this method is overridden.
        return null;
    }

    /**
     * This method performs responsible to extract environment variable details from given input file.
     *
     * @param pFile               File object.
     * @param pEnvVariableDetails Map of environment details
     * @param pFunctionName       Lambda function name
     * @return Environment variable details.
     */
    protected Map<String, String> retrieveEnvVariableDetailsFromFile(File pFile, Map<String, String> pEnvVariableDetails, String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "retrieveEnvVariableDetailsFromFile";
        LOG.logFinerEntering(methodName, new Object[]{pFile, pFunctionName});
        String fileContent = FlexFileUtils.readFileAsString(pFile);
        PropertyReplacementContext replacementContext = new PropertyReplacementContext(mAWSPluginExecutionContext.getWorkflowExecutionContext());
        StringPropertyReplacement replace = new StringPropertyReplacement(replacementContext);
        fileContent = replace.replaceProperties(fileContent);

        boolean csvFlag = false;
        JSONArray jsonArray = null;
        try {
            // try parsing string to jsonobject
            jsonArray = new JSONArray(fileContent);
        } catch (Exception e) {
            LOG.logWarning(methodName, "Error processing Environment Variable values in JSON format, trying as csv object");
            csvFlag = true;
        }
        if (csvFlag) {
            List envVariableCsvVals = FlexCommonUtils.splitByComma(fileContent);
            pEnvVariableDetails = updateEnvVariableDetailsUsingCSV(envVariableCsvVals, pEnvVariableDetails, pFunctionName);
        } else {
            pEnvVariableDetails = updateEnvVariableDetailsUsingJSON(jsonArray, pEnvVariableDetails, pFunctionName);
        }
        LOG.logFinerExiting(methodName, "Updated Environment Variable Map through file: " + pEnvVariableDetails.toString());
        return pEnvVariableDetails;
    }

    /**
     * This method performs responsible to get environment variable file path from command.
     *
     * @return Environment variable file path.
     * @throws FlexCheckedException
     */
    public String getEnvVariableFilePath() throws FlexCheckedException {
        final String methodName = "getEnvVariableFilePath";
        LOG.logFinerEntering(methodName);

        String envVarFilePath = mAWSPluginExecutionContext.getEnvVarFilePath();

        // An empty or "NA" path is returned unchanged, without property replacement or trimming.
        // processEnvVariableDetails then treats it as "not provided".
        if (FlexCommonUtils.isNotEmpty(envVarFilePath) && !("NA".equalsIgnoreCase(envVarFilePath))) {
            PropertyReplacementContext replacementContext = new PropertyReplacementContext(mAWSPluginExecutionContext.getWorkflowExecutionContext());
            StringPropertyReplacement replace = new StringPropertyReplacement(replacementContext);
            envVarFilePath = replace.replaceProperties(envVarFilePath).trim();
            // The path is looked up in order: as given, then under the artifacts directory, then
            // among the extracted archive files. Without an extension in the last path element the
            // path is rejected before any lookup.
            if (isFileExtensionPresent(envVarFilePath)) {
                File file = new File(envVarFilePath);
                // check if the file exists on the given absolute path
                if (file.exists()) {
                    LOG.logInfo(methodName, "Using provided absolute file path {0}", new Object[]{envVarFilePath});
                } else {
                    LOG.logInfo(methodName, "No file found on the given path, considering path as relative path and checking file in artifact directory.",
                            new Object[]{envVarFilePath});
                    // check if the given path is a relative path
                    if (envVarFilePath.startsWith("/") || envVarFilePath.startsWith("\\")) {
                        envVarFilePath = envVarFilePath.substring(1);
                    }
                    file = new File(mAWSPluginExecutionContext.getArtifactsDirectory() + File.separator + envVarFilePath);
                    if (file.exists()) {
                        envVarFilePath = mAWSPluginExecutionContext.getArtifactsDirectory() + File.separator + envVarFilePath;
                        LOG.logInfo(methodName, "Using the file present in the artifact directory {0}", new Object[]{envVarFilePath});
                    } else {
                        // check if this file is present to extracted/unzipped temp location
                        String envFilePath = getEnvVariableFilePathFromExtractedFiles(envVarFilePath);
                        if (FlexCommonUtils.isNotEmpty(envFilePath)) {
                            envVarFilePath = envFilePath;
                            LOG.logInfo(methodName, "Using the file from archive present under unzipped temp directory {0}", new Object[]{envVarFilePath});
                        }
                    }
                }
            } else {
                throw new FlexCheckedException("FDAWS_LAMBDA-00021", "Invalid file path is given, file extension is not present.");
            }
        } else {
            LOG.logInfo(methodName, "Environment variable file path not provided or file path value is set as NA");
        }
        LOG.logFinerExiting(methodName, envVarFilePath);
        return envVarFilePath;
    }

    /**
     * This method performs responsible to find file path in archive file.
     *
     * @param pGivenFilePath Environment variable file path.
     * @return Environment variable file path.
     * @throws FlexCheckedException if no matching file or more than one matching file is found.
     */
    public String getEnvVariableFilePathFromExtractedFiles(String pGivenFilePath) throws FlexCheckedException {

        final String methodName = "getEnvVariableFilePathFromExtractedFiles";
        LOG.logFinerEntering(methodName, new Object[]{pGivenFilePath});

        // The archive must be extracted before the temp directory is searched. Otherwise the
        // search would find nothing.
        extractArtifactArchive();
        String filePath = null;
        List<File> matchingFiles = new ArrayList<File>();
        // to get temp directory
        String tempDir = getCloudCommonExecutionContext().getWorkflowExecutionContext().getTempDirectory();

        // collect all the matching files based on the given file path
        filterMatchingFiles(tempDir, matchingFiles, pGivenFilePath);

        if (matchingFiles.size() > 0) {
            if (matchingFiles.size() == 1) {
                filePath = matchingFiles.get(0).getAbsolutePath();
                LOG.logFinerExiting(methodName, filePath);
                return filePath;
            } else {
                throw new FlexCheckedException("FDAWS_LAMBDA-00016", "More then one environment Variable file present.");
            }
        }
        throw new FlexCheckedException("FDAWS_LAMBDA-00020", "File is not present on the given path: " + pGivenFilePath);
    }

    /**
     * This method performs responsible to execute lambda function through cli to update environment variable.
     *
     * @param pEnvVariableDetails Environment variable details.
     * @param pFunctionName       Lambda function name
     * @return Response object.
     * @throws FlexCheckedException
     */
    protected CloudCliExecutionReponseObject executeLamdaForUpdateEnvironmentVariable(final List<String> pEnvVariableDetails, final String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "executeLamdaForUpdateEnvironmentVariable";
        LOG.logFinerEntering(methodName, new Object[]{pEnvVariableDetails, pFunctionName});
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        commands.add("update-function-configuration");

        commands.add("--function-name");
        commands.add(pFunctionName);

        // The key is passed only when a KMS detail is configured; getKMSKeyARN returns ""
        // otherwise.
        final String keyARN = getKMSKeyARN();
        if (FlexCommonUtils.isNotEmpty(keyARN)) {
            commands.add("--kms-key-arn");
            commands.add(keyARN);
        }

        // The entries are wrapped as Variables={...} for the CLI's --environment shorthand syntax.
        String variables = "Variables={";
        commands.add("--environment");
        variables = variables + FlexCommonUtils.toString(pEnvVariableDetails);
        variables = variables + "}";
        commands.add(variables);
        // To check whether user has provided additional arguments
        final String additionalArguments = mAWSPluginExecutionContext.getAddEnvVariableAdditionalArg();
        // Additional arguments replace the region property: --region is added only when no
        // additional arguments are given. If a region is needed, the arguments must carry it.
        if (FlexCommonUtils.isNotEmpty(additionalArguments)) {
            addAdditionalArguments(commands, additionalArguments);
        } else if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getAWSRegionProperty())) {
            commands.add("--region");
            commands.add(mAWSPluginExecutionContext.getAWSRegionProperty());
        }

        final CloudCliExecutionReponseObject respObj = run(commands, false, "AWS");
        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * This method performs responsible to get kms key arn value from the command.
     *
     * @return key arn value.
     */
    public String getKMSKeyARN() throws FlexCheckedException {
        final String methodName = "getKMSKeyARN";
        LOG.logFinerEntering(methodName);
        String arnValue = "";

        final String value = mAWSPluginExecutionContext.getKMSDetail();
        if (FlexCommonUtils.isNotEmpty(value)) {
            // A value already containing "arn:aws:kms" is used as is. Any other value, such as a
            // key id or alias, is resolved to an ARN through kms describe-key.
            if (value.contains("arn:aws:kms")) {
                arnValue = value;
            } else {
                arnValue = getARNUsingKey(value);
            }
        }

        LOG.logFinerExiting(methodName, arnValue);
        return arnValue;
    }

    /**
     * This method performs to get arn value, by executing the kms describe-key command.
     *
     * @return arn value
     * @throws FlexCheckedException
     */
    public String getARNUsingKey(String pValue) throws FlexCheckedException {
        final String methodName = "getARNUsingKey";
        LOG.logFinerEntering(methodName, new Object[]{pValue});
        // sample command: aws kms describe-key --key-id value

        final List<String> commands = new ArrayList<>();
        commands.add("kms");
        commands.add("describe-key");
        commands.add("--key-id");
        commands.add(pValue);

        final CloudCliExecutionReponseObject respObj = run(commands, false, "AWS");
        if (respObj.getRespCode() != 0) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00034", "Failed to retrieve the KMS key ARN with Error msg:" + respObj.getRespError());
        }
        // Expects the describe-key JSON output and reads KeyMetadata.Arn from it.
        JSONObject jsonObject = new JSONObject(respObj.getRespMsg());
        JSONObject keyMetadata = (JSONObject) jsonObject.get("KeyMetadata");
        String arnValue = (String) keyMetadata.get("Arn");
        LOG.logFinerExiting(methodName, arnValue);
        return arnValue;
    }

    /**
     * This method performs responsible to check if file extension is present on the given file path.
     *
     * @param pFilePath File path
     * @return true if file extension is present else false.
     */
    public boolean isFileExtensionPresent(String pFilePath) {
        final String methodName = "isFileExtensionPresent";
        LOG.logFinerEntering(methodName, new Object[]{pFilePath});
        boolean fileHasExtension = false;
        File file = new File(pFilePath);
        String fileName = file.getName();
        int index = fileName.lastIndexOf('.');
        // index > 0 means a name that only starts with a dot, such as ".env", has no extension,
        // while "env.json" and "env." do. Only the last path element counts, so "dir.v1/env" has
        // none.
        if (index > 0) {
            fileHasExtension = true;
        }
        LOG.logFinerExiting(methodName, fileHasExtension);
        return fileHasExtension;
    }

    /**
     * Method to filter all the files recursively using the input directory path input value and given file path.
     *
     * @param pDirectoryName  directory path where search has to be made for files of given name.
     * @param pFiles          list of matching files.
     * @param pGivenFilePath  file path string for search.
     */
    public void filterMatchingFiles(String pDirectoryName, List<File> pFiles, String pGivenFilePath) {
        final String methodName = "filterMatchingFiles";
        LOG.logFinerEntering(methodName, new Object[]{pDirectoryName, pFiles, pGivenFilePath});
        File directory = new File(pDirectoryName);
        // get all the files from the directory
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    // check file path, if it ends with given file path then add it to the list
                    if (file.getAbsolutePath().toLowerCase().endsWith(pGivenFilePath.toLowerCase())) {
                        // Matches are appended to the caller's list and never cleared, so the
                        // caller decides whether it starts empty.
                        pFiles.add(file);
                    }
                } else if (file.isDirectory()) {
                    filterMatchingFiles(file.getAbsolutePath(), pFiles, pGivenFilePath);
                }
            }
        }
        LOG.logFinerExiting(methodName);
    }

    /**
     * This method performs responsible to extract environment variable details with the help of JSONRrray.
     *
     * @param pJsonArray          JSONArray object
     * @param pEnvVariableDetails Environment variable details.
     * @param pFunctionName       Lambda function name
     * @return Environment variable details.
     * @throws FlexCheckedException
     */
    public Map<String, String> updateEnvVariableDetailsUsingJSON(JSONArray pJsonArray, Map<String, String> pEnvVariableDetails, String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "updateEnvVariableDetailsUsingJSON";
        LOG.logFinerEntering(methodName, new Object[]{pFunctionName});
        for (int itrJSON = 0; itrJSON < pJsonArray.length(); itrJSON++) {
            JSONObject jsonObject = pJsonArray.getJSONObject(itrJSON);
            // This variable is to check, if value is of secure type or not
            final String type = jsonObject.get("secured").toString().trim();
            final String key = jsonObject.get("keyName").toString().trim();
            final String value = jsonObject.get("keyValue").toString().trim();

            // Empty keys, values or types are rejected. The type must be exactly "true" or "false"
            // after trimming; "TRUE" fails with FDAWS_LAMBDA-00023.
            if (FlexCommonUtils.isNotEmpty(key) && FlexCommonUtils.isNotEmpty(value) && FlexCommonUtils.isNotEmpty(type)) {
                if ("false".equals(type)) {
                    // A later element with the same key overwrites an earlier one.
                    pEnvVariableDetails.put(key, value);
                } else if ("true".equals(type)) {
                    // For secured entries the map holds getCipherText's result, not the plain
                    // value.
                    String cipherText = getCipherText(value, pFunctionName);
                    pEnvVariableDetails.put(key, cipherText);
                } else {
                    throw new FlexCheckedException("FDAWS_LAMBDA-00023",
                            "Given environment variable type: " + type + " is not correct, accepted variable type is true/false.");
                }
            } else {
                LOG.logSevere(methodName, "Incorrect JSON format data provided: {0} ", new Object[]{jsonObject});
                throw new FlexCheckedException("FDAWS_LAMBDA-00013", "Environment variable provided: " + jsonObject
                        + " as File/input argument, not comply with required json format.");
            }
        }
        LOG.logFinerExiting(methodName, pEnvVariableDetails);
        return pEnvVariableDetails;
    }

    /**
     * This method performs responsible to find environment variable details with the help of CSV values.
     *
     * @param pEnvVariableCsvVals Environment variable values.
     * @param pEnvVariableDetails Environment variable details.
     * @param pFunctionName       Lambda function name
     * @return Environment variable details.
     * @throws FlexCheckedException
     */
    public Map<String, String> updateEnvVariableDetailsUsingCSV(List pEnvVariableCsvVals, Map<String, String> pEnvVariableDetails, String pFunctionName)
            throws FlexCheckedException {
        final String methodName = "updateEnvVariableDetailsUsingCSV";
        LOG.logFinerEntering(methodName, new Object[]{pFunctionName});

        for (int itrCSV = 0; itrCSV < pEnvVariableCsvVals.size(); itrCSV++) {
            String indvEnvVariableVal = pEnvVariableCsvVals.get(itrCSV).toString();
            // All double and single quotes are removed, including any inside the value.
            indvEnvVariableVal = indvEnvVariableVal.replaceAll("\"", "").replaceAll("'", "");
            final String[] envVariableArgs = new String[2];
            // Each item has the form KEY:type##value and is split at the first colon, so the value
            // may hold colons. For example, "DB_URL:false##jdbc:x:1" gives key DB_URL, type false
            // and value jdbc:x:1. An item without a colon makes substring throw.
            envVariableArgs[0] = indvEnvVariableVal.substring(0, indvEnvVariableVal.indexOf(":"));
            envVariableArgs[1] = indvEnvVariableVal.substring(indvEnvVariableVal.indexOf(":") + 1);

            if (envVariableArgs.length == 2) {
                // The part after the colon must split into exactly two pieces. A value containing
                // "##" fails. An empty value, as in "A:false##", also fails because split drops
                // the trailing empty piece.
                final String[] envVariableArg = envVariableArgs[1].trim().split("##");
                if (envVariableArg.length == 2) {
                    // This variable is to check, if value is of secure type or not
                    final String type = envVariableArg[0].trim();
                    final String key = envVariableArgs[0].trim();
                    final String value = envVariableArg[1].trim();
                    if ("false".equals(type)) {
                        pEnvVariableDetails.put(key, value);
                    } else if ("true".equals(type)) {
                        String cipherText = getCipherText(value, pFunctionName);
                        pEnvVariableDetails.put(key, cipherText);
                    } else {
                        throw new FlexCheckedException("FDAWS_LAMBDA-00023",
                                type + " Given environment variable type is not correct, accepted variable type is true/false.");
                    }
                } else {
                    LOG.logSevere(methodName, "Incorrect csv format data provided: {0} ", envVariableArg);
                    throw new FlexCheckedException("FDAWS_LAMBDA-00013", "Environment variable provided: "
                            + envVariableArgs[0] + " as File/input argument, not comply with required csv format.");
                }
            } else {
                LOG.logSevere(methodName, "Incorrect csv format data provided: {0} ", envVariableArgs);
                throw new FlexCheckedException("FDAWS_LAMBDA-00013", " Environment variable provided: " + envVariableArgs
                        + " as File/input argument, not comply with required csv format.");
            }
        }
        LOG.logFinerExiting(methodName, pEnvVariableDetails);
        return pEnvVariableDetails;
    }

    /**
     * Method to frame the command to publish the function version.
     *
     * @return command
     */
    public List<String> getPublishFunctionVersionCommand(String pFunctionName) {
        final String methodName = "getPublishFunctionVersionCommand";
        LOG.logFinerEntering(methodName, new Object[]{pFunctionName});
        // ex: aws lambda publish-version --function-name lambdaFunction
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        commands.add("publish-version");
        commands.add("--function-name");
        commands.add(pFunctionName);
        LOG.logFinerExiting(methodName, commands);
        return commands;
    }

    /**
     * This method performs responsible to find code archive zip file from the artifact location.
     *
     * @return File path, else empty string.
     */
    public String getArchiveFilePathInArtifact() throws FlexCheckedException {
        final String methodName = "getArchiveFilePathInArtifact";
        LOG.logFinerEntering(methodName);
        File fileSource = new FlexFileName(mAWSPluginExecutionContext.getWorkflowExecutionContext().getArtifactsDirectory()).asFile();
        FlexFindFiles finder = new FlexFindFiles(fileSource);
        // Only .zip files count. None gives "", more than one gives FDAWS_LAMBDA-00028.
        List<File> archiveFiles = finder.withExtension("zip").find();
        LOG.logInfo(methodName, "Code archive with extension: {0} count- {1}", new Object[]{"zip", archiveFiles.size()});
        String path = "";
        if (archiveFiles.size() > 0) {
            if (archiveFiles.size() == 1) {
                path = archiveFiles.get(0).getAbsolutePath();
                LOG.logInfo(methodName, "Archive file found: {0}", new Object[]{path});
            } else {
                throw new FlexCheckedException("FDAWS_LAMBDA-00028", "More than one archive files exists as part of Artifact.");
            }
        }
        LOG.logFinerExiting(methodName, path);
        return path;
    }

    /**
     * Method to update the Lambda function code.
     *
     * @return command execution response object.
     */
    public CloudCliExecutionReponseObject updateLambdaFunctionCode() throws FlexCheckedException {
        final String methodName = "updateLambdaFunctionCode";
        LOG.logFinerEntering(methodName);
        CloudCliExecutionReponseObject respObj = null;
        // The raw setting is read here only to decide whether environment variables are processed.
        // Resolution happens in getEnvVariableFilePath.
        String envVariableFilePath = mAWSPluginExecutionContext.getEnvVarFilePath();

        // Extraction runs before any lookup, so retrieveArtifactPath and the env file search can
        // find files inside the artifact archive.
        extractArtifactArchive();
        String zipFilePath = "";

        String deploymentType = getDeploymentType();
        // Only LOCAL needs a zip path. For S3 and ECR_REGISTRY, "" is passed on to name derivation
        // and to the command builder.
        if ("LOCAL".equals(deploymentType)) {
            zipFilePath = retrieveArtifactPath();
            if (FlexCommonUtils.isEmpty(zipFilePath)) {
                throw new FlexCheckedException("FDAWS_LAMBDA-00026", "Can't update the lambda function code, no valid code location is provided.");
            }
        }

        final String functionName = deriveLambdaFunctionNameFromProjectPropertyOrFileName(zipFilePath, deploymentType);

        if (FlexCommonUtils.isEmpty(functionName)) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00014", "Lambda function name is required.");
        }
        // check if environment variable is provided this can be done through file or additional arguments
        if (FlexCommonUtils.isNotEmpty(envVariableFilePath) || FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getEnvVarInput())) {
            respObj = processEnvVariableDetails(getEnvVariableFilePath(), functionName);
            if (respObj != null && respObj.getRespCode() != 0) {
                throw new FlexCheckedException("FDAWS_LAMBDA-00019", "Failed to add the Environment Variable with Error msg:" + respObj.getRespError());
            }
            LOG.logInfo(methodName, "Environment variable added successfully.");
        }
        List<String> commands = null;
        // For images, the code update waits until the preceding configuration update has finished,
        // since Lambda rejects a code update while another update is in progress. The wait runs
        // only when environment variables were updated. Its response is replaced by the next run
        // without being checked.
        if ("ECR_REGISTRY".equals(deploymentType) && respObj != null) {
            commands = getLambdaWaitCommand(functionName);
            respObj = run(commands, false, "AWS");
        }
        commands = getUpdateLambdaFunctionCodeCommand(zipFilePath, deploymentType, functionName);
        respObj = run(commands, false, "AWS");

        if (respObj.getRespCode() != 0) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00033",
                    "Failed to update Lambda function code, with Error message: " + respObj.getRespError() + " and Response message: " + respObj.getRespMsg());
        }
        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * Method to frame the update lambda function code command.
     *
     * @return command
     */
    public List<String> getUpdateLambdaFunctionCodeCommand(String pZipFilePath, String pDeploymentType, String pFunctionName) throws FlexCheckedException {
        final String methodName = "getUpdateLambdaFunctionCodeCommand";
        LOG.logFinerEntering(methodName, new Object[]{pZipFilePath, pDeploymentType});
        // ex: aws lambda update-function-code --function-name lambdaFunction --zip-file fileb://myFunction.zip --publish
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        commands.add("update-function-code");
        commands.add("--function-name");
        commands.add(pFunctionName);

        if ("ECR_REGISTRY".equals(pDeploymentType)) {
            commands.add("--image-uri");
            String imageURL = mAWSPluginExecutionContext.getECRRegistryURL();
            // Any colon in the URL counts as a tag being present. "repo" becomes "repo:latest",
            // while "repo:v2" is kept as is.
            if (!imageURL.contains(":")) {
                LOG.logInfo(methodName, "Image tag is not present in given ECR registry URL: {0} , Using default tag: latest", new Object[]{imageURL});
                imageURL = imageURL + ":" + "latest";
                LOG.logInfo(methodName, "Updated ECR registry URL is: {0} ", new Object[]{imageURL});
            }
            commands.add(imageURL);
            LOG.logInfo(methodName, "Using URL: {0} of a container image to update the function code.", new Object[]{imageURL});
        } else if ("S3".equals(pDeploymentType)) {
            commands.add("--s3-bucket");
            commands.add(mAWSPluginExecutionContext.getS3BucketName());
            commands.add("--s3-key");
            commands.add(mAWSPluginExecutionContext.getS3Key());
            String objectVersion = mAWSPluginExecutionContext.getS3ObjectVersion();

            if (FlexCommonUtils.isNotEmpty(objectVersion)) {
                commands.add("--s3-object-version");
                commands.add(objectVersion);
                LOG.logInfo(methodName, "Using S3 Bucket: {0} , S3 key: {1} and S3 Object version: {2} to update the function code.", new Object[]{mAWSPluginExecutionContext.getS3BucketName(), mAWSPluginExecutionContext.getS3Key(), objectVersion});
            } else {
                LOG.logInfo(methodName, "Using S3 Bucket: {0} and Using S3 Key: {1} to update the function code.", new Object[]{mAWSPluginExecutionContext.getS3BucketName(), mAWSPluginExecutionContext.getS3Key()});
            }
        } else if ("LOCAL".equals(pDeploymentType)) {
            commands.add("--zip-file");
            commands.add("fileb://" + pZipFilePath);
            LOG.logInfo(methodName, "Using zip file to update the function code: {0}", new Object[]{pZipFilePath});
        }

        // To check whether user has provided additional arguments
        final String additionalArguments = mAWSPluginExecutionContext.getUpdateFunctionCodeAdditionalArg();
        // As in the environment update, additional arguments replace the region property.
        if (FlexCommonUtils.isNotEmpty(additionalArguments)) {
            addAdditionalArguments(commands, additionalArguments);
        } else if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getAWSRegionProperty())) {
            commands.add("--region");
            commands.add(mAWSPluginExecutionContext.getAWSRegionProperty());
        }
        // --publish is added after any additional arguments whenever publishing is chosen.
        if (mAWSPluginExecutionContext.getPublishFunctionVersionChoice()) {
            commands.add("--publish");
        }
        LOG.logFinerExiting(methodName, commands);
        return commands;
    }

    /**
     * This method performs responsible to retrieve the artifact path.
     *
     * @return artifact path, or empty string.
     */
    public String retrieveArtifactPath() throws FlexCheckedException {
        final String methodName = "retrieveArtifactPath";
        LOG.logFinerEntering(methodName);

        String userProvidedArtifactPath = mAWSPluginExecutionContext.getUserProvidedArtifactPath();
        String archiveFilePath = "";
        // The user path is resolved like the env file path: as given, then under the artifacts
        // directory, then among extracted files in the temp directory. Unlike
        // getEnvVariableFilePath, no extension is required here. This method does not extract the
        // archive itself and relies on the caller having done so.
        if (FlexCommonUtils.isNotEmpty(userProvidedArtifactPath)) {
            PropertyReplacementContext replacementContext = new PropertyReplacementContext(mAWSPluginExecutionContext.getWorkflowExecutionContext());
            StringPropertyReplacement replace = new StringPropertyReplacement(replacementContext);

            userProvidedArtifactPath = replace.replaceProperties(userProvidedArtifactPath).trim();

            File file = new File(userProvidedArtifactPath);
            // check if the file exists on the given absolute path
            if (file.exists()) {
                archiveFilePath = userProvidedArtifactPath;
                LOG.logInfo(methodName, "Using given local zip file path : {0}", new Object[]{archiveFilePath});
            } else {
                LOG.logInfo(methodName, "No file found on the given path: {0}, considering path as relative path and checking file in artifact directory.",
                        new Object[]{userProvidedArtifactPath});

                // check if the given path is a relative path
                if (userProvidedArtifactPath.startsWith("/") || userProvidedArtifactPath.startsWith("\\")) {
                    userProvidedArtifactPath = userProvidedArtifactPath.substring(1);
                }
                file = new File(mAWSPluginExecutionContext.getArtifactsDirectory() + File.separator + userProvidedArtifactPath);
                // check if the file is present in the artifact directory, else look for it in the extracted archive
                if (file.exists()) {
                    archiveFilePath = mAWSPluginExecutionContext.getArtifactsDirectory() + File.separator + userProvidedArtifactPath;
                    LOG.logInfo(methodName, "Using the file present in the artifact directory {0}", new Object[]{archiveFilePath});
                } else {
                    LOG.logInfo(methodName, "No zip file is present on given path : {0}, checking temp directory to find the file from extracted artifact.",
                            new Object[]{userProvidedArtifactPath});
                    // get the file archiveFilePath from archive location
                    List<File> matchingFiles = new ArrayList<File>();
                    String tempDir = getCloudCommonExecutionContext().getWorkflowExecutionContext().getTempDirectory();
                    filterMatchingFiles(tempDir, matchingFiles, userProvidedArtifactPath);
                    // The temp-directory search must find exactly one file: none gives
                    // FDAWS_LAMBDA-00012, several give 00028.
                    if (matchingFiles.isEmpty()) {
                        throw new FlexCheckedException("FDAWS_LAMBDA-00012", "No zip file is found, on given path.");
                    } else if (matchingFiles.size() == 1) {
                        archiveFilePath = matchingFiles.get(0).getAbsolutePath();
                        LOG.logInfo(methodName, "Using the zip file present in the artifact directory {0}", new Object[]{archiveFilePath});
                    } else if (matchingFiles.size() > 1) {
                        throw new FlexCheckedException("FDAWS_LAMBDA-00028", "More than one zip files found.");
                    }
                }
            }
        } else {
            // Without a user path, the single zip in the artifacts directory is used, or "" when
            // there is none.
            archiveFilePath = getArchiveFilePathInArtifact();
        }
        LOG.logFinerExiting(methodName, archiveFilePath);
        return archiveFilePath;
    }

    /**
     * This method performs responsible to find user input.
     *
     * @return Deployment type
     */
    public String getDeploymentType() throws FlexCheckedException {
        final String methodName = "getDeploymentType";
        LOG.logFinerEntering(methodName);
        String deploymentType = "";
        // ECR wins over S3 when both are configured. The result is never empty; with neither
        // configured it is LOCAL.
        if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getECRRegistryURL())) {
            deploymentType = "ECR_REGISTRY";
            LOG.logInfo(methodName, "Deployment type is set to {0}, trying to update function code using Amazon ECR.", new Object[]{deploymentType});
        } else if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getS3BucketName()) || FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getS3Key())) {
            // Setting only one of bucket and key is an error, not a fallback to LOCAL.
            if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getS3BucketName()) && FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getS3Key())) {
                deploymentType = "S3";
                LOG.logInfo(methodName, "Deployment type is set to {0}, trying to update function code using S3.", new Object[]{deploymentType});
            } else {
                throw new FlexCheckedException("FDAWS_LAMBDA-00029", "To update the function code using S3, both S3 Bucket and S3 key name are required.");
            }
        } else {
            deploymentType = "LOCAL";
            LOG.logInfo(methodName, "Deployment type is set to {0}, trying to update function code using local Archive file.", new Object[]{deploymentType});
        }
        LOG.logFinerExiting(methodName, deploymentType);
        return deploymentType;
    }

    /**
     * Method to frame the lambda wait command.
     *
     * @return command
     */
    public List<String> getLambdaWaitCommand(String pFunctionName) {
        final String methodName = "getLambdaWaitCommand";
        LOG.logFinerEntering(methodName, new Object[]{pFunctionName});
        // ex: aws lambda wait function-updated --function-name lambdaFunction
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        commands.add("wait");
        commands.add("function-updated");
        commands.add("--function-name");
        commands.add(pFunctionName);
        LOG.logFinerExiting(methodName, commands);
        return commands;
    }

    /**
     * Method to get the existing aliases if present based on the given alias name.
     *
     * @param pAliasName Lambda alias name
     * @return command execution response object.
     */
    public CloudCliExecutionReponseObject getLambdaAlias(String pAliasName, String pFunctionName) throws FlexCheckedException {
        final String methodName = "getLambdaAlias";
        LOG.logFinerEntering(methodName, new Object[]{pAliasName, pFunctionName});

        final List<String> commands = getLambdaAliasCommand(pAliasName, pFunctionName);
        CloudCliExecutionReponseObject respObj = run(commands, false, "AWS");

        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * This method performs responsible to update alias.
     *
     * @param pAliasName       Lambda alias name
     * @param pFunctionName    Lambda function name
     * @param pFunctionVersion Lambda function version
     * @return response object
     * @throws FlexCheckedException
     */
    protected CloudCliExecutionReponseObject updateLambdaAlias(String pAliasName, String pFunctionName, String pFunctionVersion) throws FlexCheckedException {
        final String methodName = "updateLambdaAlias";
        LOG.logFinerEntering(methodName, new Object[]{pAliasName, pFunctionName, pFunctionVersion});

        final List<String> commands = createOrUpdateLambdaAliasCommand(pAliasName, pFunctionName, pFunctionVersion, "update-alias");
        CloudCliExecutionReponseObject respObj = run(commands, false, "AWS");

        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * This method performs responsible to create alias.
     *
     * @param pAliasName       Lambda alias name
     * @param pFunctionName    Lambda function name
     * @param pFunctionVersion Lambda function version
     * @return response object
     * @throws FlexCheckedException
     */
    protected CloudCliExecutionReponseObject createLambdaAlias(String pAliasName, String pFunctionName, String pFunctionVersion) throws FlexCheckedException {
        final String methodName = "createLambdaAlias";
        LOG.logFinerEntering(methodName, new Object[]{pAliasName, pFunctionName, pFunctionVersion});

        final List<String> commands = createOrUpdateLambdaAliasCommand(pAliasName, pFunctionName, pFunctionVersion, "create-alias");
        CloudCliExecutionReponseObject respObj = run(commands, false, "AWS");

        LOG.logFinerExiting(methodName, respObj);
        return respObj;
    }

    /**
     * Method to frame create or update lambda alias command.
     *
     * @param pAliasName       Lambda alias name
     * @param pFunctionName    Lambda function name
     * @param pFunctionVersion Lambda function version.
     * @return command
     */
    protected List<String> createOrUpdateLambdaAliasCommand(String pAliasName, String pFunctionName, String pFunctionVersion, String pOperationType)
            throws FlexCheckedException {
        final String methodName = "createOrUpdateLambdaAliasCommand";
        LOG.logFinerEntering(methodName, new Object[]{pAliasName, pFunctionName, pFunctionVersion, pOperationType});
        // ex: aws lambda create/update-alias --function-name lambdaFunction --name v_20_alias --function-version 31
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        // Only "create-alias" and "update-alias" are accepted. Anything else fails with
        // FDAWS_LAMBDA-00032 before a command is built.
        if ("create-alias".equals(pOperationType)) {
            commands.add("create-alias");
        } else if ("update-alias".equals(pOperationType)) {
            commands.add("update-alias");
        } else {
            throw new FlexCheckedException("FDAWS_LAMBDA-00032", "Invalid operation type: " + pOperationType);
        }
        commands.add("--function-name");
        commands.add(pFunctionName);

        commands.add("--name");
        commands.add(pAliasName);

        commands.add("--function-version");
        commands.add(pFunctionVersion);

        final String additionalArguments = mAWSPluginExecutionContext.getAliasAdditionalArg();
        // Additional arguments replace the region property here too.
        if (FlexCommonUtils.isNotEmpty(additionalArguments)) {
            addAdditionalArguments(commands, additionalArguments);
        } else if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getAWSRegionProperty())) {
            commands.add("--region");
            commands.add(mAWSPluginExecutionContext.getAWSRegionProperty());
        }
        LOG.logFinerExiting(methodName, commands);
        return commands;
    }

    /**
     * Method to frame the lambda get alias command.
     *
     * @param pAliasName    Lambda alias name
     * @param pFunctionName Lambda function name
     * @return command
     */
    protected List<String> getLambdaAliasCommand(String pAliasName, String pFunctionName) throws FlexCheckedException {
        final String methodName = "getLambdaAliasCommand";
        LOG.logFinerEntering(methodName, new Object[]{pAliasName, pFunctionName});
        // ex: aws lambda get-alias --function-name lambdaFunction --name latest
        final List<String> commands = new ArrayList<>();
        commands.add("lambda");
        commands.add("get-alias");
        commands.add("--function-name");
        commands.add(pFunctionName);
        commands.add("--name");
        commands.add(pAliasName);

        // get-alias takes no additional arguments; only the region property is applied.
        if (FlexCommonUtils.isNotEmpty(mAWSPluginExecutionContext.getAWSRegionProperty())) {
            commands.add("--region");
            commands.add(mAWSPluginExecutionContext.getAWSRegionProperty());
        }
        LOG.logFinerExiting(methodName, commands);
        return commands;
    }

    /**
     * This method performs responsible to validate response message, get alias API.
     *
     * @param pRespObj               Response object
     * @param pValue                 Version or Alias name to be checked
     * @param pErrorMessage          Error message
     * @param pOperationType         Operation type
     * @return JSONObject
     * @throws FlexCheckedException
     */
    protected JSONObject validateAliasResponse(CloudCliExecutionReponseObject pRespObj, String pValue, String pErrorMessage, String pOperationType) throws FlexCheckedException {
        final String methodName = "validateAliasResponse";
        LOG.logFinerEntering(methodName, new Object[]{pRespObj, pValue, pErrorMessage, pOperationType});
        JSONObject jsonObject = null;
        // A non-zero code fails with both the CLI error and the response message, so the caller's
        // pErrorMessage is not used here.
        if (pRespObj.getRespCode() != 0) {
            throw new FlexCheckedException("FDAWS_LAMBDA-00031",
                    "Failed to retrieve Alias details, for operation type: " + pOperationType + " with Error: " + pRespObj.getRespError() + " and response message: " + pRespObj.getRespMsg());
        } else {
            jsonObject = FlexJsonUtils.getJSON(pRespObj.getRespMsg());
            // pValue is tested as a top-level key of the response JSON, not as a value. An empty
            // pValue skips the test.
            if (FlexCommonUtils.isNotEmpty(pValue) && !jsonObject.has(pValue)) {
                throw new FlexCheckedException("FDAWS_LAMBDA-00031", pErrorMessage);
            }
        }
        LOG.logFinerExiting(methodName, jsonObject);
        return jsonObject;
    }

}
