/*
 * Runs a list of PluginWorker tasks either on a thread pool or on the calling thread. The
 * asynchronous path wraps each worker in a CallableAndFuture and submits them all before waiting
 * on any. It then waits on each in submission order and gathers every failure into one
 * FlexPluginException. The thread count is fixed when the executor is made, and each run creates a
 * fresh pool.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.fd.plugin.core.FlexDeployPluginCoreConstants;
import jaltenix.fd.plugin.core.exceptions.FlexPluginException;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PluginExecutor
{
  private static final String CLZ_NAM = PluginExecutor.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private int mNumThreads = 1;

  private PluginExecutor(int pNumThreads)
  {
    super();
    mNumThreads = pNumThreads;
  }

  public static PluginExecutor newFixedThreadPool(int pNumThreads)
  {
    return new PluginExecutor(pNumThreads);
  }

  /**
   * Must be called on an existing instance, yet it returns a separate one-thread executor and
   * leaves this one unchanged.
   */
  public final PluginExecutor newSingleThreadPool()
  {
    return new PluginExecutor(1);
  }

  public int getNumThreads()
  {
    return mNumThreads;
  }

  public void executeAsynchronously(List<? extends PluginWorker> pWorkers) throws FlexCheckedException
  {
    LOG.logFineEntering("executeAsynchronously", new Object[]
    { pWorkers });
    // Executors.newFixedThreadPool rejects a thread count of zero or less with
    // IllegalArgumentException, so the count must be positive.
    ExecutorService service = Executors.newFixedThreadPool(getNumThreads());

    try
    {
      // Submit the workers.
      List<CallableAndFuture<Void>> callAndFutureList = new ArrayList<CallableAndFuture<Void>>();
      for (PluginWorker worker : pWorkers)
      {

        CallableAndFuture<Void> callAndFuture = new CallableAndFuture<Void>();
        callAndFuture.setCallable(worker);

        callAndFuture.submit(service);

        callAndFutureList.add(callAndFuture);
      }

      // Now handle results.
      FlexPluginException exception = null;
      // Every future is waited on even after an earlier one failed, so one error does not hide the
      // others. With no failures, or with an empty list, nothing is thrown.
      for (CallableAndFuture<Void> callAndFuture : callAndFutureList)
      {
        callAndFuture.futureGet();

        Throwable t = callAndFuture.getResultException();
        if (t != null)
        {
          if (exception == null)
          {
            exception = new FlexPluginException(FlexDeployPluginCoreConstants.PLUGIN_THREADS_FAILED,
                "One or more plugin threads failed.  See exception(s) below for more information.");
          }
          exception.addException(t);
        }
      }

      if (exception != null)
      {
        throw exception;
      }
    }
    finally
    {
      // shutdown accepts no new tasks and lets the pool's threads end once idle, so each call's
      // pool is released.
      service.shutdown();
    }

    LOG.logFineExiting("executeAsynchronously");
  }

  /**
   * Executes the workers without spawning threads.
   * 
   * @param pWorkers
   * @throws FlexCheckedException
   */
  public void executeInline(List<PluginWorker> pWorkers) throws FlexCheckedException
  {

    LOG.logFineEntering("executeInline", new Object[]
    { pWorkers });

    // Workers run one after another on this thread, and the first exception propagates at once, so
    // the remaining workers are skipped.
    for (PluginWorker worker : pWorkers)
    {
      worker.call();
    }

    LOG.logFineExiting("executeInline");
  }
}
