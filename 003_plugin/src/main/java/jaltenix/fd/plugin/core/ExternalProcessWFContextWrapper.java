/*
 * Gives callers the same accessors as WorkflowExecutionContextWrapper, but answers them from
 * process environment variables instead of a live workflow context. The ids have no source here
 * and are always -1, and the workflow type is always null. Instance, environment and project
 * objects are built anew on each call from FD_INSTANCE_CODE, FD_ENVIRONMENT_CODE and
 * FD_PROJECT_NAME. Instance-scoped properties are read from a variable whose name is the instance
 * code, an underscore and the key.
 */
package jaltenix.fd.plugin.core;

import jaltenix.fd.core.Environment;
import jaltenix.fd.core.Instance;
import jaltenix.fd.core.Project;

@SuppressWarnings("unused")
public class ExternalProcessWFContextWrapper
{
  public ExternalProcessWFContextWrapper()
  {
  }

  public Long getWorkflowExecutionId()
  {
    return -1L;
  }

  public Long getWorkflowRequestId()
  {
    return -1L;
  }

  public Long getPluginExecutionId()
  {
    return -1L;
  }

  public String getWorkflowType()
  {
    return null;
  }

  /**
   * Each call builds a new Instance with id -1 and the instance code in both its second and third
   * arguments.
   */
  public Instance getCurrentInstance()
  {
    String instanceCode = getCurrentInstanceCode();
    return new Instance(-1L, instanceCode, instanceCode);
  }

  public String getCurrentInstanceCode()
  {
    return System.getenv("FD_INSTANCE_CODE");
  }

  public Environment getCurrentEnvironment()
  {
    String environmentCode = getCurrentEnvironmentCode();
    return new Environment(-1L, environmentCode, environmentCode);
  }

  public String getCurrentEnvironmentCode()
  {
    return System.getenv("FD_ENVIRONMENT_CODE");
  }

  public Project getCurrentProject()
  {
    String projectName = getCurrentProjectName();
    return new Project(-1L, projectName);
  }

  public String getCurrentProjectName()
  {
    return System.getenv("FD_PROJECT_NAME");
  }

  public String getArtifactsDirectory()
  {
    return System.getenv("FD_ARTIFACTS_DIR");
  }

  public String getTempDirectory()
  {
    return System.getenv("FD_TEMP_DIR");
  }

  public String getInternalDirectory()
  {
    return System.getenv("FD_INTERNAL_DIR");
  }

  /**
   * Inputs and properties share one namespace here, since both are plain environment variables
   * looked up by the given name.
   */
  public Object getInput(String pName)
  {
    return System.getenv(pName);
  }

  public Object getPropertyValue(String pKey)
  {
    return System.getenv(pKey);
  }

  public Object getPropertyValue(String pInstanceCode, String pKey)
  {
    return System.getenv(pInstanceCode + "_" + pKey);
  }

  /**
   * With FD_INSTANCE_CODE set to DEV and key URL, this reads the variable DEV_URL.
   */
  public Object getCurrentInstancePropertyValue(String pKey)
  {
    return System.getenv(getCurrentInstanceCode() + "_" + pKey);
  }

  /**
   * The default replaces only an absent variable, so a variable set to an empty string is returned
   * as that empty string.
   */
  public Object getPropertyValueOrDefault(String pKey, Object pDefault)
  {
    Object value = System.getenv(pKey);

    if (value == null)
    {
      value = pDefault;
    }

    return value;
  }

  public Object getPropertyValueOrDefault(String pInstanceCode, String pKey, Object pDefault)
  {
    Object value = System.getenv(pInstanceCode + "_" + pKey);

    if (value == null)
    {
      value = pDefault;
    }

    return value;
  }

  public Object getCurrentInstancePropertyValueOrDefault(String pKey, Object pDefault)
  {
    Object value = System.getenv(getCurrentInstanceCode() + "_" + pKey);

    if (value == null)
    {
      value = pDefault;
    }

    return value;
  }
}
