// Stand-in for the server's plug-in API: a logger over java.util.logging.
package jaltenix.ff.common.core.logging;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging. Messages get their {0}, {1} ... parameters filled in with
 * MessageFormat; a Throwable given as the last parameter is logged as the thrown exception.
 */
public class FlexLogger {

  private final Logger mLogger;

  private FlexLogger(String pName) {
    mLogger = Logger.getLogger(pName);
  }

  public static FlexLogger getLogger(String pName) {
    return new FlexLogger(pName);
  }

  public boolean isFinest() {
    return mLogger.isLoggable(Level.FINEST);
  }

  public void logFinest(String pMethodName, String pMessage, Object... pParams) {
    log(Level.FINEST, pMethodName, pMessage, pParams);
  }

  public void logFiner(String pMethodName, String pMessage, Object... pParams) {
    log(Level.FINER, pMethodName, pMessage, pParams);
  }

  public void logFine(String pMethodName, String pMessage, Object... pParams) {
    log(Level.FINE, pMethodName, pMessage, pParams);
  }

  public void logInfo(String pMethodName, String pMessage, Object... pParams) {
    log(Level.INFO, pMethodName, pMessage, pParams);
  }

  public void logWarning(String pMethodName, String pMessage, Object... pParams) {
    log(Level.WARNING, pMethodName, pMessage, pParams);
  }

  public void logSevere(String pMethodName, String pMessage, Object... pParams) {
    log(Level.SEVERE, pMethodName, pMessage, pParams);
  }

  public void logFinestEntering(String pMethodName, Object... pArgs) {
    trace(Level.FINEST, pMethodName, "ENTRY", pArgs);
  }

  public void logFinestExiting(String pMethodName, Object... pResult) {
    trace(Level.FINEST, pMethodName, "RETURN", pResult);
  }

  public void logFinerEntering(String pMethodName, Object... pArgs) {
    trace(Level.FINER, pMethodName, "ENTRY", pArgs);
  }

  public void logFinerExiting(String pMethodName, Object... pResult) {
    trace(Level.FINER, pMethodName, "RETURN", pResult);
  }

  public void logFineEntering(String pMethodName, Object... pArgs) {
    trace(Level.FINE, pMethodName, "ENTRY", pArgs);
  }

  public void logFineExiting(String pMethodName, Object... pResult) {
    trace(Level.FINE, pMethodName, "RETURN", pResult);
  }

  public void logInfoEntering(String pMethodName, Object... pArgs) {
    trace(Level.INFO, pMethodName, "ENTRY", pArgs);
  }

  public void logInfoExiting(String pMethodName, Object... pResult) {
    trace(Level.INFO, pMethodName, "RETURN", pResult);
  }

  private void trace(Level pLevel, String pMethodName, String pWhat, Object[] pValues) {
    if (mLogger.isLoggable(pLevel)) {
      String values = pValues == null || pValues.length == 0 ? "" : " " + Arrays.deepToString(pValues);
      mLogger.logp(pLevel, mLogger.getName(), pMethodName, pWhat + values);
    }
  }

  private void log(Level pLevel, String pMethodName, String pMessage, Object[] pParams) {
    if (!mLogger.isLoggable(pLevel)) {
      return;
    }
    String message = pMessage;
    Throwable thrown = null;
    if (pParams != null && pParams.length > 0) {
      if (pParams[pParams.length - 1] instanceof Throwable) {
        thrown = (Throwable) pParams[pParams.length - 1];
      }
    }
    if (pParams != null && pParams.length > 0 && pMessage != null && pMessage.indexOf('{') >= 0) {
      try {
        message = MessageFormat.format(pMessage, pParams);
      } catch (IllegalArgumentException e) {
        // A message holding a stray brace is logged as it is.
      }
    }
    mLogger.logp(pLevel, mLogger.getName(), pMethodName, message, thrown);
  }
}
