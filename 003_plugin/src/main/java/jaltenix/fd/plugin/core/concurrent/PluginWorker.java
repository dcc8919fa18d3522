/*
 * Base for units of plugin work that PluginExecutor runs as Callables. The plugin context is
 * captured from FlexPluginContext when a worker is constructed, on the constructing thread. call
 * reapplies that context on whichever thread runs the worker before invoking doWork. Subclasses
 * put their logic in doWork and can frame their output with the markStart and markEnd banners.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.ff.common.core.context.FlexContext;
import jaltenix.ff.common.core.context.NamedContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;

import java.util.concurrent.Callable;

public abstract class PluginWorker implements Callable<Void>
{
  private static final String MARKER = "-------------------------------------------------------";
  protected PluginTaskInput mTaskInput;

  private final NamedContext mContext = FlexPluginContext.singleton().getContext();

  public PluginWorker(PluginTaskInput pTaskInput)
  {
    super();
    mTaskInput = pTaskInput;
  }

  public PluginTaskInput getTaskInput()
  {
    return mTaskInput;
  }

  @Override
  public Void call() throws FlexCheckedException
  {
    FlexContext.singleton().applyContext(mContext);
    doWork();
    // Callable<Void> must return a value, and null is the only value Void allows.
    return null;
  }

  protected abstract void doWork() throws FlexCheckedException;

  protected void markStart(String pObjectPath)
  {
    FlexMessageOnlyLogger.singleton().log(MARKER + " " + pObjectPath + " " + MARKER);
  }

  protected void markEnd()
  {
    FlexMessageOnlyLogger.singleton()
        .log(
            "---------------------------------------------------------------------------------------------------------------------------------------------------------------------");
    FlexMessageOnlyLogger.singleton().log("");
  }
}
