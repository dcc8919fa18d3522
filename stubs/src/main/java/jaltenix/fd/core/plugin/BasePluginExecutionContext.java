// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.List;

/**
 * Typed access to a workflow execution context's inputs and properties. Values given as text (e.g. from
 * a workflow file) are converted to the type asked for.
 */
public class BasePluginExecutionContext
{
  private static final String CLZ_NAM = BasePluginExecutionContext.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private final WorkflowExecutionContext mWorkflowExecutionContext;

  public BasePluginExecutionContext()
  {
    this(null);
  }

  public BasePluginExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext)
  {
    mWorkflowExecutionContext = pWorkflowExecutionContext;
  }

  public WorkflowExecutionContext getWorkflowExecutionContext()
  {
    return mWorkflowExecutionContext;
  }

  public String getArtifactsDirectory()
  {
    return mWorkflowExecutionContext.getArtifactsDirectory();
  }

  public String getStringInput(String pName)
  {
    return asString(mWorkflowExecutionContext.getInput(pName));
  }

  /**
   * The input as a Boolean; pDefault when it is unset or empty.
   */
  public Boolean getBooleanInputOrDefault(String pName, Boolean pDefault)
  {
    Object value = mWorkflowExecutionContext.getInput(pName);
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    String text = asString(value);
    return text == null || text.trim().isEmpty() ? pDefault : Boolean.valueOf(text.trim());
  }

  /**
   * The input as an Integer; pDefault when it is unset or empty.
   */
  public Integer getIntegerInputOrDefault(String pName, Integer pDefault)
  {
    Object value = mWorkflowExecutionContext.getInput(pName);
    if (value instanceof Number)
    {
      return ((Number) value).intValue();
    }
    String text = asString(value);
    return text == null || text.trim().isEmpty() ? pDefault : Integer.valueOf(text.trim());
  }

  public Object getProjectPropertyValue(String pKey)
  {
    return mWorkflowExecutionContext.getPropertyValue(pKey);
  }

  /**
   * A property of the instance pInstanceCode; null for an unknown code or key.
   */
  public String getStringInstancePropertyValue(String pInstanceCode, String pKey)
  {
    return asString(mWorkflowExecutionContext.getPropertyValue(pInstanceCode, pKey));
  }

  /**
   * A property of the current instance; null when there is no current instance.
   */
  public String getStringCurrentInstancePropertyValue(String pKey)
  {
    if (mWorkflowExecutionContext.getInstance() == null)
    {
      return null;
    }
    return getStringInstancePropertyValue(mWorkflowExecutionContext.getInstance().getCode(), pKey);
  }

  /**
   * Checks that each named property (of the current instance, else of the project) and each named input
   * has a non-empty value. Either list may be null.
   *
   * @throws FlexCheckedException naming the first one missing
   */
  public void validateContext(List<String> pProperties, List<String> pInputs) throws FlexCheckedException
  {
    final String methodName = "validateContext";
    LOG.logFinerEntering(methodName, pProperties, pInputs);
    if (pProperties != null)
    {
      for (String property : pProperties)
      {
        String value = getStringCurrentInstancePropertyValue(property);
        if (isEmpty(value) && isEmpty(asString(getProjectPropertyValue(property))))
        {
          throw new FlexCheckedException("FDCORE-00001", "Required property " + property + " is not set.");
        }
      }
    }
    if (pInputs != null)
    {
      for (String input : pInputs)
      {
        if (isEmpty(getStringInput(input)))
        {
          throw new FlexCheckedException("FDCORE-00002", "Required input " + input + " is not set.");
        }
      }
    }
    LOG.logFinerExiting(methodName);
  }

  private static String asString(Object pValue)
  {
    return pValue == null ? null : pValue.toString();
  }

  private static boolean isEmpty(String pValue)
  {
    return pValue == null || pValue.isEmpty();
  }
}
