// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.plugin;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

/**
 * A plug-in operation. The server calls setWorkflowExecutionContext, validate, execute and then cleanup.
 */
public interface PluginProvider
{
  void setWorkflowExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext);

  void validate() throws FlexCheckedException;

  PluginResult execute() throws FlexCheckedException;

  void cleanup();
}
