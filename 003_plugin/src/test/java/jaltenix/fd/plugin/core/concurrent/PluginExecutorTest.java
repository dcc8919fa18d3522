/*
 * Tests the concurrency helpers. Worker records the NamedContext that FlexPluginContext gives it
 * inside doWork and throws when given a failure message. Running two workers on a two-thread pool
 * must fail with one FlexPluginException carrying each worker failure as a cause. Both pooled
 * workers and an inline worker must also have seen the caller's own context. WaitForCompletion
 * must return true once isComplete does and false when it never does. CallableAndFuture must hand
 * back the callable's value after futureGet.
 */
package jaltenix.fd.plugin.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.plugin.core.exceptions.FlexPluginException;
import jaltenix.ff.common.core.context.NamedContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class PluginExecutorTest
{
  private static class Worker extends PluginWorker
  {
    private final String mFailure;
    /**
     * Read after the run to compare with the caller's context.
     */
    private NamedContext mSeen;

    Worker(String pFailure)
    {
      super(null);
      mFailure = pFailure;
    }

    @Override
    protected void doWork() throws FlexCheckedException
    {
      mSeen = FlexPluginContext.singleton().getContext();
      if (mFailure != null)
      {
        throw new FlexCheckedException(mFailure);
      }
    }
  }

  @Test
  public void runsWorkersInParallel() throws Exception
  {
    NamedContext mine = FlexPluginContext.singleton().getContext();
    Worker ok = new Worker(null);
    Worker broken = new Worker("broken");
    try
    {
      PluginExecutor.newFixedThreadPool(2).executeAsynchronously(Arrays.asList(ok, broken));
      fail("a failing worker fails the call");
    }
    catch (FlexPluginException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("FDCR-00050: "));
      // Only the broken worker adds a cause; the successful one adds none.
      assertEquals(1, e.getCauses().length);
      assertEquals("broken", e.getCauses()[0].getMessage());
    }
    // assertSame: the pooled thread saw the very context object of the calling thread, not a copy.
    assertSame(mine, ok.mSeen);
    assertSame(mine, broken.mSeen);

    Worker inline = new Worker(null);
    PluginExecutor.newFixedThreadPool(2).executeInline(Collections.<PluginWorker> singletonList(inline));
    assertSame(mine, inline.mSeen);

    int[] polls = { 0 };
    // isComplete turns true on its third call, so waitForCompletion returns true.
    assertTrue(new WaitForCompletion(1000, 1)
    {
      @Override
      public boolean isComplete()
      {
        return ++polls[0] == 3;
      }
    }.waitForCompletion());
    // Never complete, so waitForCompletion must give up and return false.
    assertFalse(new WaitForCompletion(20, 5)
    {
      @Override
      public boolean isComplete()
      {
        return false;
      }
    }.waitForCompletion());

    CallableAndFuture<String> callAndFuture = new CallableAndFuture<>();
    callAndFuture.setCallable(() -> "done");
    ExecutorService service = Executors.newSingleThreadExecutor();
    callAndFuture.submit(service);
    // Blocks until the callable has run, so getResult below reads its value and the service can be
    // shut down.
    callAndFuture.futureGet();
    service.shutdown();
    assertEquals("done", callAndFuture.getResult());
  }
}
