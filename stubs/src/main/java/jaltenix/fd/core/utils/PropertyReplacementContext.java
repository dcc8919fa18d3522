// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values a property reference ${NAME} can stand for: project properties, FD_* metadata, inputs and
 * the current instance's properties (plain KEY and CODE_KEY). Where names clash, the current instance
 * wins over inputs and inputs over project properties, as in the process environment. The values are
 * read from the context on each lookup, so properties added later are seen.
 */
public class PropertyReplacementContext
{
  private final WorkflowExecutionContext mContext;

  public PropertyReplacementContext(WorkflowExecutionContext pContext)
  {
    mContext = pContext;
  }

  /**
   * The current values by name.
   */
  public Map<String, String> getValues()
  {
    ContextPropertyUtil cpu = new ContextPropertyUtil(mContext);
    List<EnvironmentKeyValue> entries = new ArrayList<>(cpu.getProjectProperties());
    entries.addAll(cpu.getMetaDataProperties());
    entries.addAll(cpu.getInputs());
    entries.addAll(cpu.getCurrentInstanceProperties(true));
    entries.addAll(cpu.getCurrentInstanceProperties(false));
    Map<String, String> values = new HashMap<>();
    for (EnvironmentKeyValue entry : entries)
    {
      values.put(entry.getKey(), entry.getValue());
    }
    return values;
  }
}
