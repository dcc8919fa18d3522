/*
 * Runs each CloudFormation operation in the same sequence the run helper uses: load a workflow
 * file into a context, then validate, execute and cleanup. The test then checks the operation's
 * outputs against stack state read back through a direct SDK client. One CloudFormationStandIn is
 * started for the whole class, and the SDK region file override maps REGION to what it returned,
 * so both the operations and sClient reach it. Stacks are made either by an operation or directly
 * with create. Each test uses its own stack names, because all tests share that one instance.
 */
package jaltenix.fd.plugin.aws.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClientBuilder;
import com.amazonaws.services.cloudformation.model.AmazonCloudFormationException;
import com.amazonaws.services.cloudformation.model.CreateStackRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.GetTemplateRequest;
import com.amazonaws.services.cloudformation.model.Parameter;
import com.amazonaws.services.cloudformation.model.Stack;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.standin.aws.CloudFormationStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The six CloudFormation operations, run as the server runs them, against the CloudFormation stand-in.
 * The SDK is pointed at the stand-in by the same settings the runner takes (see README).
 */
public class AWSStackOperationsTest
{
  /**
   * run writes this as the account's FDAWS_ENDPOINT, and sClient is built with it as its region.
   */
  private static final String REGION = "standin-1";
  /**
   * A one-resource template used by create and most runs; TEMPLATE2 has a different resource, so
   * updating from one to the other has a change to apply.
   */
  private static final String TEMPLATE = "{\"Resources\":{\"Q\":{\"Type\":\"AWS::SQS::Queue\"}}}";
  private static final String TEMPLATE2 = "{\"Resources\":{\"T\":{\"Type\":\"AWS::SNS::Topic\"}}}";

  /**
   * A class rule, so every file and folder made by template and run lasts until the whole class is
   * done.
   */
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  private static CloudFormationStandIn sStandIn;
  private static AmazonCloudFormation sClient;

  @BeforeClass
  public static void startStandIn() throws Exception
  {
    sStandIn = new CloudFormationStandIn();
    File regions = TMP.newFile("regions.xml");
    // Writes a regions file that maps REGION to the value start returned; the next property makes
    // the SDK load that file, so any client built for REGION reaches the started instance.
    CloudFormationStandIn.writeRegionsFile(regions, REGION, sStandIn.start(0));
    System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
    // Both settings are JVM-wide system properties and are not cleared in stopStandIn.
    System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
    // sClient reads stack state independently of the operations under test; its keys match the
    // access and secret key lines that run writes.
    sClient = AmazonCloudFormationClientBuilder.standard().withRegion(REGION)
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AK", "SK"))).build();
  }

  @AfterClass
  public static void stopStandIn()
  {
    sStandIn.stop();
  }

  @Test
  public void createStackFromFileOrSingleArtifact() throws Exception
  {
    // The parameter list asserted below is Env then Size, in input order, which shows that
    // Env=dev;Size=2 is split on ';' into pairs and then on '=' into key and value.
    WorkflowExecutionContext ctx = run(new AWSCreateStack(), "input.FDAWS_CF_STACK_NAME=c1", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + template(TEMPLATE),
        "input.FDAWS_CF_TEMPLATE_PARAMETERS=Env=dev;Size=2", "input.FDAWS_CF_ON_FAILURE=do nothing");
    assertEquals("CREATE_COMPLETE", output(ctx, "FDAWS_CF_Stack_Status"));
    Stack stack = sClient.describeStacks(new DescribeStacksRequest().withStackName("c1")).getStacks().get(0);
    // The ID output must equal the ID the service reports for c1.
    assertEquals(stack.getStackId(), output(ctx, "FDAWS_CF_Stack_ID"));
    assertEquals(List.of(new Parameter().withParameterKey("Env").withParameterValue("dev"), new Parameter().withParameterKey("Size").withParameterValue("2")),
        stack.getParameters());

    File artifacts = TMP.newFolder();
    Files.writeString(new File(artifacts, "stack.json").toPath(), TEMPLATE2);
    // With no FDAWS_CF_TEMPLATE_FILEPATH, the template comes from the artifacts folder, which
    // holds only stack.json.
    run(new AWSCreateStack(), "input.FDAWS_CF_STACK_NAME=c2", "artifacts=" + artifacts);
    assertEquals(TEMPLATE2, sClient.getTemplate(new GetTemplateRequest().withStackName("c2")).getTemplateBody());
  }

  @Test
  public void createStackRejectsPairWithoutValueAndMissingProperty() throws Exception
  {
    try
    {
      run(new AWSCreateStack(), "input.FDAWS_CF_STACK_NAME=c3", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + template(TEMPLATE),
          "input.FDAWS_CF_TEMPLATE_PARAMETERS=Env=dev;Size");
      fail();
    }
    catch (FlexCheckedException e)
    {
      // Size has no '=value', so parsing fails with FDAWS_CF-00008 naming that pair, wrapped as
      // the cause of FDAWS_CF-00010.
      assertEquals("FDAWS_CF-00010", e.getMessage());
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("FDAWS_CF-00008: Parameter [Size]"));
    }
    try
    {
      // This empty FDAWS_ENDPOINT line comes after the helper's own line and replaces it, so the
      // run fails with a message that names the property.
      run(new AWSCreateStack(), "input.FDAWS_CF_STACK_NAME=c3", "instance.I.FDAWS_ENDPOINT=");
      fail();
    }
    catch (FlexCheckedException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("FDAWS_ENDPOINT"));
    }
  }

  @Test
  public void updateStack() throws Exception
  {
    create("u1");
    // Same template and Env=dev as create, with Size named in FDAWS_CF_USE_PREVIOUS_VALUE, so the
    // update has nothing to change and both outputs read NA.
    WorkflowExecutionContext ctx = run(new AWSUpdateStack(), "input.FDAWS_CF_STACK_NAME=u1", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + template(TEMPLATE),
        "input.FDAWS_CF_TEMPLATE_PARAMETERS=Env=dev", "input.FDAWS_CF_USE_PREVIOUS_VALUE=Size");
    assertEquals("NA", output(ctx, "FDAWS_CF_Stack_ID"));
    assertEquals("NA", output(ctx, "FDAWS_CF_Stack_Status"));

    // TEMPLATE2 gives the update something to do, so the status is UPDATE_COMPLETE and the ID
    // contains :stack/u1/.
    ctx = run(new AWSUpdateStack(), "input.FDAWS_CF_STACK_NAME=u1", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + template(TEMPLATE2),
        "input.FDAWS_CF_TEMPLATE_PARAMETERS=Env=dev;Size=2");
    assertEquals("UPDATE_COMPLETE", output(ctx, "FDAWS_CF_Stack_Status"));
    assertTrue(output(ctx, "FDAWS_CF_Stack_ID").contains(":stack/u1/"));
  }

  @Test
  public void createOrUpdateStack() throws Exception
  {
    String file = template(TEMPLATE);
    WorkflowExecutionContext ctx = run(new AWSCreateOrUpdateStack(), "input.FDAWS_CF_STACK_NAME=cu1", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + file);
    assertEquals("CREATE_COMPLETE", output(ctx, "FDAWS_CF_Stack_Status"));
    // The second run finds cu1 already created from the same file, so there is no change and the
    // status is NA.
    ctx = run(new AWSCreateOrUpdateStack(), "input.FDAWS_CF_STACK_NAME=cu1", "input.FDAWS_CF_TEMPLATE_FILEPATH=" + file);
    assertEquals("NA", output(ctx, "FDAWS_CF_Stack_Status"));
  }

  @Test
  public void getTemplate() throws Exception
  {
    create("g1");
    WorkflowExecutionContext ctx = run(new AWSGetTemplate(), "input.FDAWS_CF_STACK_NAME=g1");
    assertEquals(TEMPLATE, output(ctx, "FDAWS_CF_TEMPLATE_BODY"));
    // The body also goes to a file named after the stack in the reports folder; trim drops any
    // trailing line break in that file.
    assertEquals(TEMPLATE, Files.readString(new File(ctx.getReportsDirectory(), "g1").toPath()).trim());
  }

  @Test
  public void terminationProtectionBlocksDelete() throws Exception
  {
    create("p1");
    // Run without FDAWS_CF_ENABLE_TERMINATION_PROTECTION, this turns protection on, as the blocked
    // delete below shows.
    run(new AWSUpdateTerminationProtection(), "input.FDAWS_CF_STACK_NAME=p1");
    try
    {
      run(new AWSDeleteStack(), "input.FDAWS_CF_STACK_NAME=p1");
      fail();
    }
    catch (FlexCheckedException e)
    {
      // The service's refusal reaches the caller as the cause of a FlexCheckedException.
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("TerminationProtection is enabled"));
    }
    // Setting false turns protection off, and the delete then succeeds.
    run(new AWSUpdateTerminationProtection(), "input.FDAWS_CF_STACK_NAME=p1", "input.FDAWS_CF_ENABLE_TERMINATION_PROTECTION=false");
    run(new AWSDeleteStack(), "input.FDAWS_CF_STACK_NAME=p1");
  }

  @Test
  public void deleteStack() throws Exception
  {
    create("d1");
    run(new AWSDeleteStack(), "input.FDAWS_CF_STACK_NAME=d1");
    try
    {
      // Once d1 is deleted, describing it throws with the service's does-not-exist message.
      sClient.describeStacks(new DescribeStacksRequest().withStackName("d1"));
      fail();
    }
    catch (AmazonCloudFormationException e)
    {
      assertEquals("Stack with id d1 does not exist", e.getErrorMessage());
    }
  }

  /** Creates pName from TEMPLATE with Env=dev, Size=2 straight through the SDK, without a status poll. */
  private static void create(String pName)
  {
    sClient.createStack(new CreateStackRequest().withStackName(pName).withTemplateBody(TEMPLATE)
        .withParameters(new Parameter().withParameterKey("Env").withParameterValue("dev"), new Parameter().withParameterKey("Size").withParameterValue("2")));
  }

  private static String template(String pBody) throws Exception
  {
    // Returns the path of a new file under TMP that holds pBody, for use as
    // FDAWS_CF_TEMPLATE_FILEPATH.
    File file = TMP.newFile();
    Files.writeString(file.toPath(), pBody);
    return file.getPath();
  }

  /** Runs pOperation as the server does, on a workflow file with the account properties and pLines (later lines win). */
  private static WorkflowExecutionContext run(AbstractAWSOperation pOperation, String... pLines) throws Exception
  {
    File workflow = TMP.newFile();
    // The account lines come first and the joined pLines last; Files.write puts each list item on
    // its own line.
    Files.write(workflow.toPath(), List.of("instance.code=I", "instance.I.FDAWS_ACCESS_KEY=AK", "instance.I.FDAWS_SECRET_KEY=SK",
        "instance.I.FDAWS_ENDPOINT=" + REGION, String.join("\n", pLines)));
    WorkflowExecutionContext ctx = PluginRunner.loadContext(workflow);
    pOperation.setWorkflowExecutionContext(ctx);
    // validate runs outside the try, so a validation failure skips cleanup, while a failing
    // execute still gets cleanup before the exception propagates.
    pOperation.validate();
    try
    {
      pOperation.execute();
    }
    finally
    {
      pOperation.cleanup();
    }
    return ctx;
  }

  private static String output(WorkflowExecutionContext pContext, String pName)
  {
    // A name missing from the output map makes get return null, so getValue throws
    // NullPointerException.
    return (String) pContext.getOutputMap().get(pName).getValue();
  }
}
