/*
 * Subclasses supply isComplete, and a caller then runs waitForCompletion. Elapsed time is kept as
 * the sum of sleep intervals in a field that is never reset, so a second wait on the same object
 * starts with the time already used.
 */
package jaltenix.fd.plugin.core.concurrent;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * A simple class for waiting for things. Polls isComplete() every sleep interval until it returns true or the timeout
 * expires. A timeout of zero or less waits without limit.
 */
public abstract class WaitForCompletion
{
  private static final String CLZ_NAM = WaitForCompletion.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private long mTimeOut; // milliseconds
  private long mSleepInterval; // milliseconds
  private long mTotalTimeSpent = 0; // milliseconds

  public WaitForCompletion(long pTimeout, long pSleepInterval)
  {
    mTimeOut = pTimeout;
    mSleepInterval = pSleepInterval;
  }

  public abstract boolean isComplete();

  protected long getTotalTimeSpent()
  {
    return mTotalTimeSpent;
  }

  private boolean timeExpired()
  {
    if (mTimeOut > 0)
    {
      return mTotalTimeSpent >= mTimeOut;
    }
    else
    {
      return false;
    }
  }

  public boolean waitForCompletion()
  {
    LOG.logInfoEntering("waitForCompletion");

    // The check runs once before any sleep, so a task that is already complete returns true with
    // no delay.
    boolean success = isComplete();
    int counter = 0;
    // Time counts only the sleeps, not time spent inside isComplete, and is checked after each
    // sleep. A 10000 ms timeout with a 3000 ms interval therefore stops after four sleeps, at
    // 12000 ms.
    while (!success && !timeExpired())
    {
      sleep();
      counter++;
      LOG.logInfo("waitForCompletion", "Iteration " + counter + " of " + getTotalIterations() + ". Total time " + mTotalTimeSpent + " millis.");
      success = isComplete();
    }

    LOG.logInfoExiting("waitForCompletion", success);
    return success;
  }

  private void sleep()
  {
    FlexCommonUtils.sleep(mSleepInterval);
    mTotalTimeSpent += mSleepInterval;
  }

  private String getTotalIterations()
  {
    if (mTimeOut > 0)
    {
      // Long division truncates before the rounding, so a timeout of 10000 with an interval of
      // 3000 gives 3.
      return Math.round(mTimeOut / mSleepInterval) + "";
    }
    return "NO LIMIT";
  }

}
