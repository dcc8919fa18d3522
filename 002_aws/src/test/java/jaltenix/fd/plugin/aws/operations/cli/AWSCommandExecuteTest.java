/*
 * Runs AWSCommandExecute with a Shell snippet that only succeeds if the account's access key was
 * exported and the configured aws script can be called from PATH. It then checks the alias.json
 * the snippet wrote, found in the context's temp folder, which is where the snippet ran. Finally
 * it checks that the key properties read empty once the operation has finished.
 */
package jaltenix.fd.plugin.aws.operations.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

/**
 * AWSCommandExecute as the server starts it, with the stand-in CLI stubs/bin/aws as the account's CLI.
 */
public class AWSCommandExecuteTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void runsTheSnippetLoggedInWithTheCliOnPath() throws Exception
  {
    File lambda = mFolder.newFolder("state", "lambda");
    // Alias live of function orders at version 4 is the state the aws script reads.
    Files.write(new File(lambda, "orders.json").toPath(), "{\"Aliases\":{\"live\":{\"FunctionVersion\":\"4\"}}}".getBytes(StandardCharsets.UTF_8));
    File workflow = mFolder.newFile();
    // The CLI folder is appended to PATH, so an aws installed on the machine would win; the snippet puts it first.
    String lines = "environment.code=DEV\ninstance.code=LOCAL\nworkflow.type=DEPLOY\n"
        + "instance.LOCAL.FDAWS_ACCOUNT_CODE=ACCT\ninstance.LOCAL.FDAWS_CLI_PATH=" + System.getProperty("jaltenix.fd.root") + "/stubs/bin/aws\n"
        + "instance.ACCT.FDAWSACCT_ACCESS_KEY=AKID\ninstance.ACCT.FDAWSACCT_SECRET_KEY=secret\ninstance.ACCT.FDAWSACCT_DEFAULT_REGION=eu-west-1\n"
        + "property.AWS_STUB_STATE_DIR=" + lambda.getParent() + "\ninput.FDAWS_INP_CLI_TYPE=Shell\n"
        + "input.FDCLOUD_CLI_INP_CODE_SNIPPET=test \"$AWS_ACCESS_KEY_ID\" = AKID && PATH=\"${PATH##*:}:$PATH\" aws lambda get-alias --function-name orders --name live > alias.json\n";
    Files.write(workflow.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    WorkflowExecutionContext ctx = PluginRunner.loadContext(workflow);

    // Called in the server's order, but without try/finally, so cleanup runs only if execute
    // succeeds.
    AWSCommandExecute operation = new AWSCommandExecute();
    operation.setWorkflowExecutionContext(ctx);
    operation.validate();
    operation.execute();
    operation.cleanup();

    String alias = new String(Files.readAllBytes(new File(ctx.getTempDirectory(), "alias.json").toPath()), StandardCharsets.UTF_8);
    // The output must carry version 4 and an ARN built with region eu-west-1.
    assertTrue(alias, alias.contains("\"FunctionVersion\": \"4\"") && alias.contains("arn:aws:lambda:eu-west-1:"));
    assertEquals("", ctx.getPropertyValue("AWS_ACCESS_KEY_ID"));
    assertEquals("", ctx.getPropertyValue("AWS_SECRET_ACCESS_KEY"));
  }
}
