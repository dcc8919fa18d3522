/*
 * Runs the Lambda operations against the aws script under the folder named by the jaltenix.fd.root
 * system property, then checks their outputs and the function state that script keeps in
 * orders.json. Each test builds a context with context, which writes the function JSON and a
 * workflow file with the account lines. The run helper then drives validate, execute and cleanup.
 * function reads orders.json back after a run, and error returns the message of a run expected to
 * fail.
 */
package jaltenix.fd.plugin.aws.operations.Lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaltenix.fd.core.plugin.PluginProvider;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

/**
 * The Lambda operations as the server starts them, against the stand-in CLI stubs/bin/aws and its state folder,
 * which holds the function "orders".
 */
public class AWSLambdaOperationsTest
{
  /**
   * A new folder for each test, so state and artifacts never leak from one test to another.
   */
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private WorkflowExecutionContext context(String pFunction, String pLines) throws Exception
  {
    File lambda = new File(mFolder.getRoot(), "state/lambda");
    lambda.mkdirs();
    // Rewritten on every call, so a second context in the same test resets the function unless it
    // is given the current state.
    Files.write(new File(lambda, "orders.json").toPath(), pFunction.getBytes(StandardCharsets.UTF_8));
    File workflow = mFolder.newFile();
    // The LOCAL instance names ACCT as its account code, the ACCT lines hold the keys and region
    // eu-west-1, and AWS_STUB_STATE_DIR is the parent of the lambda folder; pLines come last.
    String lines = "environment.code=DEV\ninstance.code=LOCAL\nworkflow.type=DEPLOY\n"
        + "instance.LOCAL.FDAWS_ACCOUNT_CODE=ACCT\ninstance.LOCAL.FDAWS_CLI_PATH=" + System.getProperty("jaltenix.fd.root") + "/stubs/bin/aws\n"
        + "instance.ACCT.FDAWSACCT_ACCESS_KEY=AKID\ninstance.ACCT.FDAWSACCT_SECRET_KEY=secret\ninstance.ACCT.FDAWSACCT_DEFAULT_REGION=eu-west-1\n"
        + "property.AWS_STUB_STATE_DIR=" + lambda.getParent() + "\n" + pLines;
    Files.write(workflow.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    return PluginRunner.loadContext(workflow);
  }

  private static WorkflowExecutionContext run(PluginProvider pOperation, WorkflowExecutionContext pContext) throws Exception
  {
    // validate runs outside the try, so only execute's failures still reach cleanup.
    pOperation.setWorkflowExecutionContext(pContext);
    pOperation.validate();
    try
    {
      pOperation.execute();
    }
    finally
    {
      pOperation.cleanup();
    }
    return pContext;
  }

  private static String error(PluginProvider pOperation, WorkflowExecutionContext pContext)
  {
    try
    {
      // Any exception from validate or execute ends up here; a run that succeeds fails the test
      // with an AssertionError.
      run(pOperation, pContext);
    }
    catch (Exception e)
    {
      return e.getMessage();
    }
    throw new AssertionError("no error");
  }

  private static String output(WorkflowExecutionContext pContext, String pName)
  {
    return (String) pContext.getOutputMap().get(pName).getValue();
  }

  private JSONObject function() throws Exception
  {
    return new JSONObject(new String(Files.readAllBytes(new File(mFolder.getRoot(), "state/lambda/orders.json").toPath()), StandardCharsets.UTF_8));
  }

  private static byte[] zip(File pZip, String pEntry, String pContent) throws Exception
  {
    // The bytes are read only after the stream closes, so they hold the complete archive that the
    // tests hash.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pZip)))
    {
      out.putNextEntry(new ZipEntry(pEntry));
      out.write(pContent.getBytes(StandardCharsets.UTF_8));
    }
    return Files.readAllBytes(pZip.toPath());
  }

  @Test
  public void addsVariablesFromFileAndInputAndPublishes() throws Exception
  {
    // STAGE comes from config/orders.env inside env.zip, and TOKEN from the JSON input marked
    // secured, encrypted with key-1; publishing is on.
    WorkflowExecutionContext ctx = context("{}", "property.FDAWS_LAMBDA_FUNCTION_NAME=orders\n"
        + "property.FDAWS_LAMBDA_ENV_VAR_FILE_PATH=config/orders.env\nproperty.FDAWS_LAMBDA_KMS_KEY_OR_ARN=key-1\n"
        + "input.FDAWS_LAMBDA_INP_ENV_VAR=[{\"keyName\":\"TOKEN\",\"keyValue\":\"s3cret\",\"secured\":\"true\"}]\n"
        + "input.FDAWS_LAMBDA_INP_PUBLISH_VERSION=true\n");
    // The entry path matches FDAWS_LAMBDA_ENV_VAR_FILE_PATH, and the assertion below shows that
    // its line STAGE:false##prod gives STAGE the value prod.
    zip(new File(ctx.getArtifactsDirectory(), "env.zip"), "config/orders.env", "STAGE:false##prod");
    run(new AWSAddLambdaEnvironmentVariables(), ctx);

    // Starting from the function {}, the first published version is 1.
    assertEquals("1", output(ctx, "FDAWS_LAMBDA_OUT_UPDATE_CODE_PUBLISHED_VER"));
    JSONObject function = function();
    // The bare key-1 is expanded into a full KMS ARN in the account region, eu-west-1.
    assertEquals("arn:aws:kms:eu-west-1:000000000000:key/key-1", function.getString("KMSKeyArn"));
    JSONObject variables = function.getJSONObject("Environment").getJSONObject("Variables");
    assertEquals("prod", variables.getString("STAGE"));
    // TOKEN is stored as Base64 of a JSON object holding KeyId, the function name as encryption
    // context, and the Base64 plaintext; the test unwraps each layer.
    JSONObject cipher = new JSONObject(new String(Base64.getDecoder().decode(variables.getString("TOKEN")), StandardCharsets.UTF_8));
    assertEquals("key-1", cipher.getString("KeyId"));
    assertEquals("orders", cipher.getJSONObject("EncryptionContext").getString("LambdaFunctionName"));
    assertEquals("s3cret", new String(Base64.getDecoder().decode(cipher.getString("Plaintext")), StandardCharsets.UTF_8));
  }

  @Test
  public void uploadsTheArtifactZip() throws Exception
  {
    // No function name property is set, yet the result lands in orders.json, so the name comes
    // from orders.zip.
    WorkflowExecutionContext ctx = context("{}", "input.FDAWS_LAMBDA_INP_PUBLISH_VERSION=true\n");
    byte[] zip = zip(new File(ctx.getArtifactsDirectory(), "orders.zip"), "index.js", "exports.handler = async () => 1;");
    run(new AWSUpdateLambdaFunctionCode(), ctx);

    // SHA-256 of the whole zip file, Base64-encoded, must match both the stored CodeSha256 and the
    // one in the response output.
    String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(zip));
    assertEquals(sha, function().getString("CodeSha256"));
    assertEquals(sha, new JSONObject(output(ctx, "FDAWS_LAMBDA_OUT_UPDATE_CODE_RESP_MSG")).getString("CodeSha256"));
    assertEquals("1", output(ctx, "FDAWS_LAMBDA_OUT_UPDATE_CODE_PUBLISHED_VER"));
  }

  @Test
  public void namesTheFunctionAfterAnS3KeyOrZipWithoutExtension() throws Exception
  {
    run(new AWSUpdateLambdaFunctionCode(), context("{}", "property.FDAWS_LAMBDA_S3_BUCKET_NAME=builds\n"
        + "property.FDAWS_LAMBDA_S3_KEY_NAME=v1.2/orders\n"));
    assertEquals("s3://builds/v1.2/orders", function().getString("S3Location"));

    // An artifact path with no extension, orders, is used as the zip and also names the function.
    WorkflowExecutionContext ctx = context("{}", "property.FDAWS_LAMBDA_ARTIFACT_FILE_PATH=orders\n");
    byte[] zip = zip(new File(ctx.getArtifactsDirectory(), "orders"), "index.js", "exports.handler = async () => 1;");
    run(new AWSUpdateLambdaFunctionCode(), ctx);
    assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(zip)), function().getString("CodeSha256"));
  }

  @Test
  public void getsTheAlias() throws Exception
  {
    // Alias live points at version 3 with a weight of 0.25 on version 2; the weights output is
    // that map as JSON text.
    WorkflowExecutionContext ctx = run(new AWSGetLambdaAlias(), context(
        "{\"Aliases\":{\"live\":{\"FunctionVersion\":\"3\",\"RoutingConfig\":{\"AdditionalVersionWeights\":{\"2\":0.25}}}}}",
        "property.FDAWS_LAMBDA_FUNCTION_NAME=orders\ninput.FDAWS_LAMBDA_INP_ALIAS_NAME=live\n"));

    assertEquals("3", output(ctx, "FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_VERSION"));
    assertEquals("{\"2\":0.25}", output(ctx, "FDAWS_LAMBDA_OUT_GET_ADDITIONAL_VERSION_WEIGHTS"));
  }

  @Test
  public void createsThenUpdatesTheAlias() throws Exception
  {
    // Ends with '=', so each call appends the function version it wants.
    String lines = "property.FDAWS_LAMBDA_FUNCTION_NAME=orders\ninput.FDAWS_LAMBDA_INP_ALIAS_NAME=live\ninput.FDAWS_LAMBDA_INP_FUNCTION_VERSION=";
    WorkflowExecutionContext created = run(new AWSUpsertLambdaAlias(), context("{}", lines + "1\n"));
    // With no alias on the function yet, the previous version output is NA.
    assertEquals("NA", output(created, "FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_PREV_VERSION"));
    assertEquals("1", output(created, "FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_VERSION"));

    // Passing function().toString() carries the alias just created into the new context, because
    // context rewrites orders.json.
    WorkflowExecutionContext updated = run(new AWSUpsertLambdaAlias(), context(function().toString(), lines + "2\n"));
    assertEquals("1", output(updated, "FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_PREV_VERSION"));
    assertEquals("2", output(updated, "FDAWS_LAMBDA_OUT_GET_ALIAS_FUNCTION_VERSION"));
    assertEquals("2", function().getJSONObject("Aliases").getJSONObject("live").getString("FunctionVersion"));
  }

  @Test
  public void rejectsHarmlessMistakes() throws Exception
  {
    String name = "property.FDAWS_LAMBDA_FUNCTION_NAME=orders\n";
    // STAGE:false as input fails with 00018, alias nope is absent from {} and fails with 00031,
    // and the extra argument --publish --timeout is rejected with 00024.
    assertTrue(error(new AWSAddLambdaEnvironmentVariables(), context("{}", name + "input.FDAWS_LAMBDA_INP_ENV_VAR=STAGE:false\n"))
        .startsWith("FDAWS_LAMBDA-00018"));
    assertTrue(error(new AWSGetLambdaAlias(), context("{}", name + "input.FDAWS_LAMBDA_INP_ALIAS_NAME=nope\n"))
        .startsWith("FDAWS_LAMBDA-00031"));
    assertTrue(error(new AWSUpsertLambdaAlias(), context("{}", name + "input.FDAWS_LAMBDA_INP_ALIAS_NAME=live\n"
        + "input.FDAWS_LAMBDA_INP_FUNCTION_VERSION=1\ninput.FDAWS_LAMBDA_INP_ALIAS_ADDITIONAL_ARG=--publish --timeout\n"))
        .startsWith("FDAWS_LAMBDA-00024"));
  }
}
