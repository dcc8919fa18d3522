// Stand-in for the deployment server's plug-in process: starts one operation (see stubs/bin/run-plugin).
package jaltenix.fd.core.workflow;

import jaltenix.fd.core.Environment;
import jaltenix.fd.core.Instance;
import jaltenix.fd.core.Project;
import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.partial.pojo.ProjectObject;
import jaltenix.fd.core.plugin.PluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Runs an operation as the server's plug-in process does: the stand-in and the plug-in classes are loaded
 * together through one URLClassLoader (parent: the platform class loader) over this JVM's class path,
 * and inside it the context is built from a workflow file and the operation is set up, validated,
 * executed and cleaned up. Each output is printed as NAME=value; a failure prints the exception's
 * message and gives exit code 1.
 *
 * The workflow file is a .properties file:
 * <pre>
 * project.name=P                 project.partial=true|false
 * environment.code=E             instance.code=I
 * workflow.type=BUILD|DEPLOY|PREDEPLOY|UTILITY|TEST    workflow.force=true|false (forced deploy)
 * input.NAME=value               workflow inputs
 * property.NAME=value            project properties
 * instance.CODE.NAME=value       properties of instance CODE
 * artifacts=folder               copied into the artifacts directory before the run
 * checkout=folder                copied into the temp directory (the checkout folder) before the run
 * package.N.path=p  package.N.type=t  package.N.attr.NAME=value   package objects (ids N)
 * </pre>
 * Relative paths resolve against the workflow file's folder. All values are Strings.
 */
public final class PluginRunner
{
  private static final String CLZ_NAM = PluginRunner.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private PluginRunner()
  {
  }

  public static void main(String[] pArgs) throws Exception
  {
    if (pArgs.length != 2)
    {
      System.err.println("Usage: run-plugin <operation class> <workflow file>");
      System.exit(2);
    }
    System.exit(launch(pArgs[0], new File(pArgs[1])));
  }

  /**
   * Runs the operation through a new URLClassLoader over java.class.path (see the class comment).
   *
   * @return the exit code: 0 on success, 1 on failure
   */
  public static int launch(String pOperationClass, File pWorkflowFile) throws Exception
  {
    List<URL> urls = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
    {
      if (!entry.isEmpty())
      {
        urls.add(new File(entry).toURI().toURL());
      }
    }
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    // Stays open for the life of the process, as the server's does: shutdown hooks still load classes through it
    URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    try
    {
      Thread.currentThread().setContextClassLoader(loader);
      return (Integer) loader.loadClass(CLZ_NAM).getMethod("run", String.class, File.class).invoke(null, pOperationClass, pWorkflowFile);
    }
    catch (InvocationTargetException e)
    {
      // run catches every Exception, so only an Error can arrive here
      if (e.getCause() instanceof Error)
      {
        throw (Error) e.getCause();
      }
      throw e;
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  /**
   * Runs the operation with the classes of this class's own loader.
   *
   * @return the exit code: 0 on success, 1 on failure
   */
  public static int run(String pOperationClass, File pWorkflowFile)
  {
    final String methodName = "run";
    LOG.logFinerEntering(methodName, pOperationClass, pWorkflowFile);
    try
    {
      WorkflowExecutionContext context = loadContext(pWorkflowFile);
      PluginProvider plugin = (PluginProvider) Class.forName(pOperationClass, true, PluginRunner.class.getClassLoader())
          .getDeclaredConstructor().newInstance();
      plugin.setWorkflowExecutionContext(context);
      plugin.validate();
      PluginResult result;
      try
      {
        result = plugin.execute();
      }
      finally
      {
        plugin.cleanup();
      }
      Map<String, PropertyValue> outputs = result == null ? context.getOutputMap() : result.getOutputs();
      for (Map.Entry<String, PropertyValue> output : outputs.entrySet())
      {
        System.out.println(output.getKey() + "=" + (output.getValue() == null ? "" : output.getValue().getValue()));
      }
      LOG.logFinerExiting(methodName, 0);
      return 0;
    }
    catch (Exception e)
    {
      LOG.logSevere(methodName, "Operation " + pOperationClass + " failed", e);
      System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
      return 1;
    }
  }

  /**
   * Builds a context from a workflow file (format: see the class comment) under a new workflow execution
   * id, unique under the base working directory.
   */
  public static WorkflowExecutionContext loadContext(File pWorkflowFile) throws IOException
  {
    final String methodName = "loadContext";
    LOG.logFinerEntering(methodName, pWorkflowFile);
    Properties file = new Properties();
    try (Reader reader = Files.newBufferedReader(pWorkflowFile.toPath(), StandardCharsets.UTF_8))
    {
      file.load(reader);
    }
    Map<String, String> values = new TreeMap<>();
    for (String key : file.stringPropertyNames())
    {
      values.put(key, file.getProperty(key).trim());
    }

    Project project = new Project(1L, values.get("project.name"));
    project.setPartialDeployment(Boolean.parseBoolean(values.get("project.partial")));
    String environmentCode = values.get("environment.code");
    String instanceCode = values.get("instance.code");
    Long requestId = System.currentTimeMillis();
    WorkflowExecutionContext context = new WorkflowExecutionContext(project,
        environmentCode == null ? null : new Environment(1L, environmentCode, environmentCode),
        instanceCode == null ? null : new Instance(1L, instanceCode, instanceCode), requestId, null);
    Long executionId = requestId;
    while (!new File(context.getBaseWorkingDirectory(), executionId.toString()).mkdir())
    {
      executionId++;
    }
    context.setWorkflowExecutionId(executionId);
    context.setOrginatingWorkflowExecutionId(executionId);
    context.setPluginExecutionId(executionId);
    context.setWorkflowType(values.get("workflow.type"));
    context.setForceDeploy(Boolean.parseBoolean(values.get("workflow.force")));

    Map<Integer, ProjectObject> objects = new TreeMap<>();
    for (Map.Entry<String, String> entry : values.entrySet())
    {
      String[] key = entry.getKey().split("\\.", 3);
      if (key[0].equals("input") && key.length > 1)
      {
        context.getInputs().put(entry.getKey().substring(6), new PropertyValue(entry.getValue(), DataTypeEnum.String, false));
      }
      else if (key[0].equals("property") && key.length > 1)
      {
        context.addProperty(entry.getKey().substring(9), entry.getValue(), DataTypeEnum.String, false);
      }
      else if (key[0].equals("instance") && key.length == 3)
      {
        context.addProperty(key[1], key[2], entry.getValue(), DataTypeEnum.String, false);
      }
      else if (key[0].equals("package") && key.length == 3)
      {
        Integer id = Integer.valueOf(key[1]);
        ProjectObject object = objects.computeIfAbsent(id, n -> new ProjectObject(n.longValue(),
            values.get("package." + n + ".path"), values.get("package." + n + ".type")));
        if (key[2].startsWith("attr."))
        {
          object.getAttributes().put(key[2].substring(5), entry.getValue());
        }
      }
    }
    for (ProjectObject object : objects.values())
    {
      context.getPackageObjects().add(new PackageObject(object.getProjectObjectId(), object, null, null));
    }

    copyFolder(pWorkflowFile, values.get("artifacts"), context.getArtifactsDirectory());
    copyFolder(pWorkflowFile, values.get("checkout"), context.getTempDirectory());
    LOG.logFinerExiting(methodName, context);
    return context;
  }

  /**
   * Copies a folder named in the workflow file (relative to the file's folder), if it is named.
   */
  private static void copyFolder(File pWorkflowFile, String pFolder, String pTarget)
  {
    if (pFolder != null)
    {
      File folder = new File(pFolder);
      if (!folder.isAbsolute())
      {
        folder = new File(pWorkflowFile.getAbsoluteFile().getParentFile(), pFolder);
      }
      FlexFileUtils.copyDirectory(folder, new File(pTarget));
    }
  }
}
