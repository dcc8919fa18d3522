/*
 * Runs a command repeatedly until it succeeds, pausing between failed attempts and giving up after
 * a set number of tries. The short overload uses five tries five seconds apart. A command that
 * always fails therefore waits four times, 20000ms in all, before the fifth failure is thrown.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

public class FlexRetry 
{
	private static final String CLZ_NAM = FlexRetry.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	
	public static void retryWithWait(final Command command) throws FlexCheckedException 
	{
		retryWithWait("retryWithWait", "executing command", 5 * 1000, 5, command);
	}


	public static void retryWithWait(final String methodName, 
			final String purposeStatement,
			final long sleepDuration,
			final int retries,
			final Command command) 
				throws FlexCheckedException
	{
		int tries = 1;
		// With retries of zero or less the loop never runs, so the command is not executed and the
		// method returns normally.
		while(tries <= retries) 
		{
			try 
			{
				command.execute();
				return;
			}
			catch(Exception e) 
			{
				// Only Exception subclasses are retried; an Error passes straight out on the first
				// attempt.
				LOG.logWarning(methodName, 
						"Iteration {0} failed when " + purposeStatement 
						+ ". Retrying again in {1}ms. Error message: {2}",
						new Object[] { tries + "/" + retries, sleepDuration, e.getMessage()});
				
				if(tries >= retries) 
				{
					FlexCheckedException failed = null;
					// A FlexCheckedException from the last attempt is rethrown as it is; any other
					// exception is wrapped with the purpose statement.
					if(e instanceof FlexCheckedException) 
					{
						failed = (FlexCheckedException) e;
					}
					else 
					{
						failed = new FlexCheckedException(
								"Exhausted retries when " + purposeStatement + ".", e);
					}
					throw failed;
				}
				else 
				{
					try 
					{
						Thread.sleep(sleepDuration);
					}
					catch(InterruptedException e1)
					{
						// An interrupt cancels the retries; the flag is kept for the caller.
						Thread.currentThread().interrupt();
						throw new FlexCheckedException("Interrupted when " + purposeStatement + ".", e1);
					}
				}
			}
			
			tries++;
		}
	}
	
	public static interface Command 
	{
		public void execute() throws Exception;
	}
}
