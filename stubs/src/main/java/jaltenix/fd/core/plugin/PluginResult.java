// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of an operation: the outputs its context held when the result was created.
 */
public class PluginResult implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<String, PropertyValue> mOutputs;

  private PluginResult(Map<String, PropertyValue> pOutputs)
  {
    mOutputs = Collections.unmodifiableMap(new LinkedHashMap<>(pOutputs));
  }

  public static PluginResult createPluginResult(WorkflowExecutionContext pWorkflowExecutionContext)
  {
    return new PluginResult(pWorkflowExecutionContext.getOutputMap());
  }

  public Map<String, PropertyValue> getOutputs()
  {
    return mOutputs;
  }

  @Override
  public String toString()
  {
    return "PluginResult" + mOutputs;
  }
}
