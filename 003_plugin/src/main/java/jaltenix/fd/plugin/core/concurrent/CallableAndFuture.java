/*
 * Pairs a Callable with the Future from submitting it, and turns the Future's outcome into plain
 * fields the caller can read. Callers must call setCallable, then submit, then futureGet, because
 * futureGet before submit fails on the null Future. After futureGet, either the result or the
 * result exception is stored. The interrupted flag tells an interrupted wait apart from a failure
 * inside the callable.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Encapsulates a Callable and a Future. This class also handles exceptions/results, etc.
 * 
 * 
 * @param <T>
 */
public class CallableAndFuture<T>
{

  private static final String CLZ_NAM = CallableAndFuture.class.getName();
  @SuppressWarnings(
  { "flex-module-access", "unused" })
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private Callable<T> mCallable;
  private Future<T> mFuture;
  private Throwable mResultException;
  private T mResult;
  private boolean mInterrupted = false;

  public CallableAndFuture()
  {
    super();
  }

  public Callable<T> getCallable()
  {
    return mCallable;
  }

  public void setCallable(Callable<T> pInput)
  {
    mCallable = pInput;
  }

  public void submit(ExecutorService pService)
  {
    mFuture = pService.submit(mCallable);
  }

  public Future<T> getFuture()
  {
    return mFuture;
  }

  public Throwable getResultException()
  {
    return mResultException;
  }

  public T getResult()
  {
    return mResult;
  }

  public boolean isInterrupted()
  {
    return mInterrupted;
  }

  /**
   * Blocks until the task ends. An ExecutionException is unwrapped to its cause, so callers see
   * the task's own exception. Flex exceptions are logged by their text alone, while others are
   * logged with the throwable passed for a full trace.
   */
  public void futureGet()
  {
    LOG.logFineEntering("futureGet");

    try
    {
      mResult = mFuture.get();
    }
    catch (InterruptedException e)
    {
      mInterrupted = true;
      mResultException = e;
      LOG.logSevere("futureGet", "Interrupted..");
    }
    catch (ExecutionException e)
    {
      mResultException = e.getCause();
      if ((mResultException instanceof FlexRuntimeException) || (mResultException instanceof FlexCheckedException))
      {
        LOG.logSevere("futureGet", "Execution Exception.." + mResultException);
      }
      else
      {
        LOG.logSevere("futureGet", "Execution Exception..", mResultException);
      }
    }

    LOG.logFineExiting("futureGet");
  }
}
