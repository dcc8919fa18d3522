// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.util.List;

/**
 * Base class of plug-in operations: holds the context and offers typed access to its inputs and
 * properties (see BasePluginExecutionContext).
 */
public abstract class AbstractPluginProvider implements PluginProvider
{
  private WorkflowExecutionContext mWorkflowExecutionContext;
  private BasePluginExecutionContext mPluginExecutionContext;

  public AbstractPluginProvider()
  {
  }

  @Override
  public void setWorkflowExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext)
  {
    mWorkflowExecutionContext = pWorkflowExecutionContext;
    mPluginExecutionContext = new BasePluginExecutionContext(pWorkflowExecutionContext);
  }

  public WorkflowExecutionContext getWorkflowExecutionContext()
  {
    return mWorkflowExecutionContext;
  }

  public String getStringInput(String pName)
  {
    return mPluginExecutionContext.getStringInput(pName);
  }

  public Boolean getBooleanInputOrDefault(String pName, Boolean pDefault)
  {
    return mPluginExecutionContext.getBooleanInputOrDefault(pName, pDefault);
  }

  public Integer getIntegerInputOrDefault(String pName, Integer pDefault)
  {
    return mPluginExecutionContext.getIntegerInputOrDefault(pName, pDefault);
  }

  public String getStringCurrentInstancePropertyValue(String pKey)
  {
    return mPluginExecutionContext.getStringCurrentInstancePropertyValue(pKey);
  }

  public void validateContext(List<String> pProperties, List<String> pInputs) throws FlexCheckedException
  {
    mPluginExecutionContext.validateContext(pProperties, pInputs);
  }
}
