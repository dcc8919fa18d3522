// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.workflow;

import jaltenix.fd.core.Environment;
import jaltenix.fd.core.ITSIssue;
import jaltenix.fd.core.Instance;
import jaltenix.fd.core.Project;
import jaltenix.fd.core.PropertyDefinition;
import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.ScmCommit;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.partial.pojo.PackageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server hands a plug-in operation: project, environment, instance, inputs, project properties,
 * properties per instance code, outputs, workflow type, ids, package objects and the directories.
 *
 * Directories derive from the system property jaltenix.fd.install.root (default
 * ${java.io.tmpdir}/fdroot) and the workflow execution id, and are created on first use:
 * <pre>
 * root/work                          base working directory
 * root/work/ID                       working directory (ID = workflow execution id)
 *   temp, artifacts, internal, reports, object-results, scan-results, test-results
 * root/install                       base install directory
 * root/plugins/NAME/VERSION          install plugins directory
 * </pre>
 */
public class WorkflowExecutionContext
{
  private static final String INSTALL_ROOT_PROPERTY = "jaltenix.fd.install.root";

  private static final String BUILD = "BUILD";
  private static final String DEPLOY = "DEPLOY";
  private static final String PREDEPLOY = "PREDEPLOY";
  private static final String UTILITY = "UTILITY";
  private static final String TEST = "TEST";

  private final Project mProject;
  private final Environment mEnvironment;
  private final Instance mInstance;
  private final Long mWorkflowRequestId;
  private final Map<String, PropertyValue> mInputs = new LinkedHashMap<>();
  private final Map<String, PropertyValue> mProjectProperties = new LinkedHashMap<>();
  private final Map<String, Map<String, PropertyValue>> mInstanceProperties = new LinkedHashMap<>();
  private final Map<String, PropertyValue> mOutputs = new LinkedHashMap<>();
  private final List<PackageObject> mPackageObjects = new ArrayList<>();
  private Long mWorkflowExecutionId;
  private Long mOriginatingWorkflowExecutionId;
  private Long mPluginExecutionId;
  private String mWorkflowType;
  private boolean mForceDeploy;

  public WorkflowExecutionContext(Project pProject, Environment pEnvironment, Instance pInstance, Long pWorkflowRequestId,
      Map<String, PropertyValue> pInputs)
  {
    mProject = pProject;
    mEnvironment = pEnvironment;
    mInstance = pInstance;
    mWorkflowRequestId = pWorkflowRequestId;
    if (pInputs != null)
    {
      mInputs.putAll(pInputs);
    }
  }

  public Project getProject()
  {
    return mProject;
  }

  public Environment getEnvironment()
  {
    return mEnvironment;
  }

  public Instance getInstance()
  {
    return mInstance;
  }

  // ---------------------------------------------------------------- inputs, properties, outputs

  /**
   * The value of an input, or null when the operation has no such input.
   */
  public Object getInput(String pName)
  {
    return valueOf(mInputs.get(pName));
  }

  public Map<String, PropertyValue> getInputs()
  {
    return mInputs;
  }

  /**
   * Project properties, including those added with addProperty(key, ...). Live map.
   */
  public Map<String, PropertyValue> getProjectProperties()
  {
    return mProjectProperties;
  }

  /**
   * Instance properties by instance code, then key. Live map.
   */
  public Map<String, Map<String, PropertyValue>> getInstanceProperties()
  {
    return mInstanceProperties;
  }

  public Object getPropertyValue(String pKey)
  {
    return valueOf(mProjectProperties.get(pKey));
  }

  public Object getPropertyValue(String pInstanceCode, String pKey)
  {
    Map<String, PropertyValue> props = mInstanceProperties.get(pInstanceCode);
    return props == null ? null : valueOf(props.get(pKey));
  }

  public Object getPropertyValueOrDefault(String pKey, Object pDefault)
  {
    Object value = getPropertyValue(pKey);
    return value == null ? pDefault : value;
  }

  public Object getPropertyValueOrDefault(String pInstanceCode, String pKey, Object pDefault)
  {
    Object value = getPropertyValue(pInstanceCode, pKey);
    return value == null ? pDefault : value;
  }

  /**
   * Adds or replaces a project property for the rest of this execution.
   */
  public void addProperty(String pKey, Object pValue, DataTypeEnum pDataType, boolean pSecure)
  {
    mProjectProperties.put(pKey, new PropertyValue(pValue, pDataType, pSecure));
  }

  /**
   * Adds or replaces a property of the instance pInstanceCode for the rest of this execution.
   */
  public void addProperty(String pInstanceCode, String pKey, Object pValue, DataTypeEnum pDataType, boolean pSecure)
  {
    mInstanceProperties.computeIfAbsent(pInstanceCode, k -> new LinkedHashMap<>()).put(pKey, new PropertyValue(pValue, pDataType, pSecure));
  }

  public ContextProperties getProperties()
  {
    return new ContextProperties();
  }

  /**
   * Definitions of the project properties known to this execution, by name.
   */
  public Map<String, PropertyDefinition> getPropertyDefinitions()
  {
    Map<String, PropertyDefinition> definitions = new LinkedHashMap<>();
    for (Map.Entry<String, PropertyValue> entry : mProjectProperties.entrySet())
    {
      PropertyValue value = entry.getValue();
      definitions.put(entry.getKey(), new PropertyDefinition(entry.getKey(), value.getDataType(), value.isSecure()));
    }
    return definitions;
  }

  /**
   * Outputs of the operation by name. Live map.
   */
  public Map<String, PropertyValue> getOutputMap()
  {
    return mOutputs;
  }

  public void setOutput(String pName, Object pValue, DataTypeEnum pDataType)
  {
    mOutputs.put(pName, new PropertyValue(pValue, pDataType, false));
  }

  public List<PackageObject> getPackageObjects()
  {
    return mPackageObjects;
  }

  /**
   * Issues linked to the build: the stand-in has no issue tracker, so there are none.
   */
  public List<ITSIssue> getIssues()
  {
    return Collections.emptyList();
  }

  /**
   * Commits in the build: the stand-in has no source control, so there are none.
   */
  public List<ScmCommit> getCommits()
  {
    return Collections.emptyList();
  }

  // ---------------------------------------------------------------- workflow type and ids

  public String getWorkflowType()
  {
    return mWorkflowType;
  }

  public void setWorkflowType(String pWorkflowType)
  {
    mWorkflowType = pWorkflowType;
  }

  public boolean isBuildWorkflow()
  {
    return BUILD.equals(mWorkflowType);
  }

  public boolean isDeployWorkflow()
  {
    return DEPLOY.equals(mWorkflowType);
  }

  public boolean isPreDeployWorkflow()
  {
    return PREDEPLOY.equals(mWorkflowType);
  }

  public boolean isUtilityWorkflow()
  {
    return UTILITY.equals(mWorkflowType);
  }

  public boolean isTestWorkflow()
  {
    return TEST.equals(mWorkflowType);
  }

  public boolean isDeployOrUtilityWorkflow()
  {
    return isDeployWorkflow() || isUtilityWorkflow();
  }

  public boolean isDeployOrPreDeployWorkflow()
  {
    return isDeployWorkflow() || isPreDeployWorkflow();
  }

  /**
   * A build workflow produces the project version's artifacts.
   */
  public boolean isProducesArtifacts()
  {
    return isBuildWorkflow();
  }

  public boolean isForceDeploy()
  {
    return mForceDeploy;
  }

  public void setForceDeploy(boolean pForceDeploy)
  {
    mForceDeploy = pForceDeploy;
  }

  /**
   * True when the endpoint, which for the stand-in is this machine, runs Windows.
   */
  public boolean isWindows()
  {
    return File.separatorChar == '\\';
  }

  public Long getWorkflowRequestId()
  {
    return mWorkflowRequestId;
  }

  public Long getWorkflowExecutionId()
  {
    return mWorkflowExecutionId;
  }

  public void setWorkflowExecutionId(Long pWorkflowExecutionId)
  {
    mWorkflowExecutionId = pWorkflowExecutionId;
  }

  public void setOrginatingWorkflowExecutionId(Long pOriginatingWorkflowExecutionId)
  {
    mOriginatingWorkflowExecutionId = pOriginatingWorkflowExecutionId;
  }

  public Long getPluginExecutionId()
  {
    return mPluginExecutionId;
  }

  public void setPluginExecutionId(Long pPluginExecutionId)
  {
    mPluginExecutionId = pPluginExecutionId;
  }

  // ---------------------------------------------------------------- directories

  public String getBaseWorkingDirectory()
  {
    return ensure(new File(getInstallRoot(), "work"));
  }

  public String getWorkingDirectory()
  {
    return ensure(new File(getBaseWorkingDirectory(), String.valueOf(mWorkflowExecutionId)));
  }

  public String getTempDirectory()
  {
    return workingSubDirectory("temp");
  }

  public String getArtifactsDirectory()
  {
    return workingSubDirectory("artifacts");
  }

  public String getInternalDirectory()
  {
    return workingSubDirectory("internal");
  }

  public String getReportsDirectory()
  {
    return workingSubDirectory("reports");
  }

  public String getObjectResultsDirectory()
  {
    return workingSubDirectory("object-results");
  }

  public String getScanResultsDirectory()
  {
    return workingSubDirectory("scan-results");
  }

  public String getTestResultsDirectory()
  {
    return workingSubDirectory("test-results");
  }

  public String getBaseInstallDirectory()
  {
    return ensure(new File(getInstallRoot(), "install"));
  }

  public String getInstallPluginsDirectory(String pPluginName, String pPluginVersion)
  {
    return ensure(new File(new File(new File(getInstallRoot(), "plugins"), String.valueOf(pPluginName)), String.valueOf(pPluginVersion)));
  }

  @Override
  public String toString()
  {
    return "WorkflowExecutionContext[" + mWorkflowType + ", " + mProject + ", " + mEnvironment + ", " + mInstance + ", execution "
        + mWorkflowExecutionId + ", originating " + mOriginatingWorkflowExecutionId + "]";
  }

  private static File getInstallRoot()
  {
    return new File(System.getProperty(INSTALL_ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "fdroot").getPath()));
  }

  private String workingSubDirectory(String pName)
  {
    return ensure(new File(getWorkingDirectory(), pName));
  }

  private static String ensure(File pDirectory)
  {
    pDirectory.mkdirs();
    return pDirectory.getAbsolutePath();
  }

  private static Object valueOf(PropertyValue pValue)
  {
    return pValue == null ? null : pValue.getValue();
  }

  /**
   * The project properties as a property set that the code adds to.
   */
  public class ContextProperties
  {
    public void addStringProperty(String pKey, String pValue)
    {
      addProperty(pKey, pValue, DataTypeEnum.String, false);
    }
  }
}
