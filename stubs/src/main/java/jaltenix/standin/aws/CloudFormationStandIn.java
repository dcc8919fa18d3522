// Stand-in for AWS CloudFormation: answers the AWS Query API calls of the CloudFormation operations
// (002_aws) over HTTPS on loopback, with stacks kept in memory. See README for a full run.
package jaltenix.standin.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A CloudFormation endpoint for the SDK v1 client: CreateStack, UpdateStack, DescribeStacks, DeleteStack,
 * GetTemplate and UpdateTerminationProtection. The SDK is pointed at it with
 * -Dcom.amazonaws.regions.RegionUtils.fileOverride=&lt;file written by writeRegionsFile&gt; and
 * -Dcom.amazonaws.sdk.disableCertChecking=true (the key pair is made with keytool at start).
 * Every stack is complete at once; signatures are not checked.
 * <p>
 * Usage: CloudFormationStandIn &lt;port, 0 for any&gt; &lt;region&gt; &lt;regions file to write&gt;
 */
public final class CloudFormationStandIn
{
  private static final String PASSWORD = "standin";

  private final Map<String, Stack> mStacks = new HashMap<>();
  private HttpsServer mServer;

  public static void main(String[] pArgs) throws Exception
  {
    if (pArgs.length != 3)
    {
      System.err.println("Usage: CloudFormationStandIn <port, 0 for any> <region> <regions file to write>");
      System.exit(2);
    }
    int port = new CloudFormationStandIn().start(Integer.parseInt(pArgs[0]));
    writeRegionsFile(new File(pArgs[2]), pArgs[1], port);
    System.out.println("CloudFormation stand-in on https://localhost:" + port + " for region " + pArgs[1] + ", regions file " + pArgs[2]);
  }

  /**
   * Writes a legacy regions file naming pRegion with the cloudformation endpoint localhost:pPort.
   */
  public static void writeRegionsFile(File pFile, String pRegion, int pPort) throws IOException
  {
    Files.writeString(pFile.toPath(), "<XmlRegionMetadata><Region><Name>" + pRegion + "</Name><Endpoint><ServiceName>cloudformation</ServiceName>"
        + "<Http>false</Http><Https>true</Https><Hostname>localhost:" + pPort + "</Hostname></Endpoint></Region></XmlRegionMetadata>\n");
  }

  /**
   * Makes a key pair with keytool and serves HTTPS on the loopback address.
   *
   * @param pPort the port, 0 for any free one
   * @return the bound port
   */
  public int start(int pPort) throws Exception
  {
    File keystore = File.createTempFile("cf-standin", ".p12");
    keystore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
        "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
    if (keytool.waitFor() != 0)
    {
      throw new IOException("keytool failed with exit code " + keytool.exitValue());
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore))
    {
      keys.load(in, PASSWORD.toCharArray());
    }
    keystore.delete();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
    mServer.createContext("/", this::handle);
    mServer.start();
    return mServer.getAddress().getPort();
  }

  public void stop()
  {
    mServer.stop(0);
  }

  private void handle(HttpExchange pExchange) throws IOException
  {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
    {
      String[] keyValue = pair.split("=", 2);
      form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
    }
    String action = form.get("Action");
    String answer;
    int status = 200;
    try
    {
      answer = "<" + action + "Response xmlns=\"http://cloudformation.amazonaws.com/doc/2010-05-15/\">" + answer(action, form)
          + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
    }
    catch (Refusal e)
    {
      status = 400;
      answer = "<ErrorResponse xmlns=\"http://cloudformation.amazonaws.com/doc/2010-05-15/\"><Error><Type>Sender</Type><Code>" + e.mCode + "</Code><Message>"
          + escape(e.getMessage()) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    pExchange.getResponseHeaders().set("Content-Type", "text/xml");
    pExchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = pExchange.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private String answer(String pAction, Map<String, String> pForm) throws Refusal
  {
    String name = pForm.get("StackName");
    // The stack is looked up by name only. Real CloudFormation also accepts the stack ID (ARN) in
    // StackName, but passing it here gives a ValidationError.
    Stack stack = mStacks.get(name);
    // DescribeStacks sent without StackName is refused here, while real CloudFormation then
    // describes all stacks.
    if (stack == null && !"CreateStack".equals(pAction) && !"DeleteStack".equals(pAction))
    {
      throw new Refusal("ValidationError", "Stack with id " + name + " does not exist");
    }
    switch (String.valueOf(pAction))
    {
      case "CreateStack":
        if (stack != null)
        {
          throw new Refusal("AlreadyExistsException", "Stack [" + name + "] already exists");
        }
        String onFailure = pForm.getOrDefault("OnFailure", "ROLLBACK");
        if (!onFailure.matches("ROLLBACK|DELETE|DO_NOTHING"))
        {
          throw new Refusal("ValidationError", "1 validation error detected: Value '" + onFailure + "' at 'onFailure' failed to satisfy constraint");
        }
        stack = new Stack();
        stack.mId = "arn:aws:cloudformation:standin:000000000000:stack/" + name + "/" + UUID.randomUUID();
        stack.mStatus = "CREATE_COMPLETE";
        // Neither the template nor the parameters are validated. Real CloudFormation rejects a bad
        // template and parameters that the template does not declare.
        stack.mBody = pForm.get("TemplateBody");
        stack.mUrl = pForm.get("TemplateURL");
        stack.mParameters = parameters(pForm, null);
        mStacks.put(name, stack);
        return "<CreateStackResult><StackId>" + stack.mId + "</StackId></CreateStackResult>";
      case "UpdateStack":
        // UsePreviousTemplate is ignored, so an update with neither body nor URL clears both. Real
        // CloudFormation keeps the previous template.
        Map<String, String> parameters = parameters(pForm, stack.mParameters);
        if (Objects.equals(stack.mBody, pForm.get("TemplateBody")) && Objects.equals(stack.mUrl, pForm.get("TemplateURL")) && stack.mParameters.equals(parameters))
        {
          throw new Refusal("ValidationError", "No updates are to be performed.");
        }
        stack.mBody = pForm.get("TemplateBody");
        stack.mUrl = pForm.get("TemplateURL");
        stack.mParameters = parameters;
        stack.mStatus = "UPDATE_COMPLETE";
        return "<UpdateStackResult><StackId>" + stack.mId + "</StackId></UpdateStackResult>";
      case "DescribeStacks":
        StringBuilder members = new StringBuilder();
        stack.mParameters.forEach((key, value) -> members.append("<member><ParameterKey>" + escape(key) + "</ParameterKey><ParameterValue>" + escape(value)
            + "</ParameterValue></member>"));
        // CreationTime, Outputs and the other stack fields that real responses carry are left out.
        return "<DescribeStacksResult><Stacks><member><StackName>" + name + "</StackName><StackId>" + stack.mId + "</StackId><StackStatus>" + stack.mStatus
            + "</StackStatus><Parameters>" + members + "</Parameters></member></Stacks></DescribeStacksResult>";
      case "DeleteStack":
        if (stack != null && stack.mProtected)
        {
          throw new Refusal("ValidationError", "Stack [" + name + "] cannot be deleted while TerminationProtection is enabled");
        }
        mStacks.remove(name);
        return "";
      case "GetTemplate":
        // A stack created from a TemplateURL gives an empty TemplateBody here, while real
        // CloudFormation returns that template.
        return "<GetTemplateResult><TemplateBody>" + escape(stack.mBody) + "</TemplateBody></GetTemplateResult>";
      case "UpdateTerminationProtection":
        stack.mProtected = Boolean.parseBoolean(pForm.get("EnableTerminationProtection"));
        return "<UpdateTerminationProtectionResult><StackId>" + stack.mId + "</StackId></UpdateTerminationProtectionResult>";
      default:
        throw new Refusal("InvalidAction", "Could not find operation " + pAction);
    }
  }

  /**
   * The Parameters.member.N entries sent; a UsePreviousValue entry takes its value from pPrevious.
   */
  private static Map<String, String> parameters(Map<String, String> pForm, Map<String, String> pPrevious)
  {
    Map<String, String> parameters = new LinkedHashMap<>();
    for (int i = 1; pForm.containsKey("Parameters.member." + i + ".ParameterKey"); i++)
    {
      String prefix = "Parameters.member." + i + ".";
      String key = pForm.get(prefix + "ParameterKey");
      parameters.put(key, "true".equals(pForm.get(prefix + "UsePreviousValue")) ? pPrevious.get(key) : pForm.get(prefix + "ParameterValue"));
    }
    return parameters;
  }

  private static String escape(String pText)
  {
    return pText == null ? "" : pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static final class Stack
  {
    private String mId;
    private String mStatus;
    private String mBody;
    private String mUrl;
    private Map<String, String> mParameters;
    private boolean mProtected;
  }

  private static final class Refusal extends Exception
  {
    private static final long serialVersionUID = 1L;
    private final String mCode;

    private Refusal(String pCode, String pMessage)
    {
      super(pMessage);
      mCode = pCode;
    }
  }
}
