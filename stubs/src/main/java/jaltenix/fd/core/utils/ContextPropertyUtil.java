// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.utils;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The context's values as environment entries for external processes (key = variable name, secure flag
 * kept). Entries whose value is null are left out, since a variable cannot hold null.
 */
public class ContextPropertyUtil
{
  private final WorkflowExecutionContext mContext;

  public ContextPropertyUtil(WorkflowExecutionContext pContext)
  {
    mContext = pContext;
  }

  /**
   * Project properties, including those set with addProperty (PATH, CLIPATH, AWS_* ...).
   */
  public List<EnvironmentKeyValue> getProjectProperties()
  {
    return toList(mContext.getProjectProperties(), "");
  }

  /**
   * FD_* values describing the execution, the names a child process reads back
   * (ExternalProcessWFContextWrapper).
   */
  public List<EnvironmentKeyValue> getMetaDataProperties()
  {
    List<EnvironmentKeyValue> list = new ArrayList<>();
    add(list, "FD_TEMP_DIR", mContext.getTempDirectory(), false);
    add(list, "FD_ARTIFACTS_DIR", mContext.getArtifactsDirectory(), false);
    add(list, "FD_INTERNAL_DIR", mContext.getInternalDirectory(), false);
    add(list, "FD_INSTANCE_CODE", mContext.getInstance() == null ? null : mContext.getInstance().getCode(), false);
    add(list, "FD_ENVIRONMENT_CODE", mContext.getEnvironment() == null ? null : mContext.getEnvironment().getCode(), false);
    add(list, "FD_PROJECT_NAME", mContext.getProject() == null ? null : mContext.getProject().getName(), false);
    return list;
  }

  /**
   * This process's environment, except variables the context defines as project properties: those
   * (e.g. a PATH set with addProperty) come from getProjectProperties and must not be overridden here.
   */
  public List<EnvironmentKeyValue> getSysEnvProperties()
  {
    List<EnvironmentKeyValue> list = new ArrayList<>();
    for (Map.Entry<String, String> entry : System.getenv().entrySet())
    {
      if (!mContext.getProjectProperties().containsKey(entry.getKey()))
      {
        add(list, entry.getKey(), entry.getValue(), false);
      }
    }
    return list;
  }

  public List<EnvironmentKeyValue> getInputs()
  {
    return toList(mContext.getInputs(), "");
  }

  /**
   * Properties of the current instance, keyed KEY or, prefixed, CODE_KEY.
   */
  public List<EnvironmentKeyValue> getCurrentInstanceProperties(boolean pPrefixed)
  {
    if (mContext.getInstance() == null)
    {
      return new ArrayList<>();
    }
    return getInstanceProperties(mContext.getInstance().getCode(), pPrefixed);
  }

  /**
   * Properties of the instance pInstanceCode, keyed KEY or, prefixed, CODE_KEY; empty for an unknown code.
   */
  public List<EnvironmentKeyValue> getInstanceProperties(String pInstanceCode, boolean pPrefixed)
  {
    Map<String, PropertyValue> props = mContext.getInstanceProperties().get(pInstanceCode);
    return toList(props == null ? Collections.emptyMap() : props, pPrefixed ? pInstanceCode + "_" : "");
  }

  /**
   * Project, metadata, environment, inputs, every instance's properties prefixed, then the current
   * instance's unprefixed (a later entry overrides an earlier one of the same name).
   */
  public List<EnvironmentKeyValue> getAllProperties()
  {
    List<EnvironmentKeyValue> list = new ArrayList<>();
    list.addAll(getProjectProperties());
    list.addAll(getMetaDataProperties());
    list.addAll(getSysEnvProperties());
    list.addAll(getInputs());
    for (String code : mContext.getInstanceProperties().keySet())
    {
      list.addAll(getInstanceProperties(code, true));
    }
    list.addAll(getCurrentInstanceProperties(false));
    return list;
  }

  private static List<EnvironmentKeyValue> toList(Map<String, PropertyValue> pValues, String pPrefix)
  {
    List<EnvironmentKeyValue> list = new ArrayList<>();
    for (Map.Entry<String, PropertyValue> entry : pValues.entrySet())
    {
      PropertyValue value = entry.getValue();
      add(list, pPrefix + entry.getKey(), value == null ? null : value.getValue(), value != null && value.isSecure());
    }
    return list;
  }

  private static void add(List<EnvironmentKeyValue> pList, String pKey, Object pValue, boolean pSecure)
  {
    if (pValue != null)
    {
      pList.add(new EnvironmentKeyValue(pKey, pValue.toString(), pSecure));
    }
  }
}
