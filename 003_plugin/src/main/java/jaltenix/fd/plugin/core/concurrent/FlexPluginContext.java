/*
 * Single shared access point to the named context flex.plugin.context. Each getContext call asks
 * FlexContext for it anew, and PluginWorker captures it so it can be reapplied on worker threads.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.context.NamedContext;

public class FlexPluginContext
{

  private static final FlexPluginContext sSingleton = new FlexPluginContext();
  private static final String CONTEXT_NAME = "flex.plugin.context";

  private FlexPluginContext()
  {
  }

  public static final FlexPluginContext singleton()
  {
    return sSingleton;
  }

  public NamedContext getContext()
  {
    return FlexContext.singleton().getContext(CONTEXT_NAME);
  }
}
