// Stand-in for the server's plug-in API: the checked exception of plug-in operations.
package jaltenix.ff.common.core.exceptions;

/**
 * Checked exception with an optional message code. With a code, getMessage() gives
 * "CODE: message" and getPlainMessage() the message alone.
 */
public class FlexCheckedException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String mPlainMessage;

  public FlexCheckedException() {
    super();
    mPlainMessage = null;
  }

  public FlexCheckedException(String pMessage) {
    super(pMessage);
    mPlainMessage = pMessage;
  }

  public FlexCheckedException(Throwable pCause) {
    super(pCause);
    mPlainMessage = pCause == null ? null : pCause.getMessage();
  }

  public FlexCheckedException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
    mPlainMessage = pMessage;
  }

  public FlexCheckedException(String pCode, String pMessage) {
    super(pCode + ": " + pMessage);
    mPlainMessage = pMessage;
  }

  public FlexCheckedException(String pCode, String pMessage, Throwable pCause) {
    super(pCode + ": " + pMessage, pCause);
    mPlainMessage = pMessage;
  }

  /** The message without its code. */
  public String getPlainMessage() {
    return mPlainMessage;
  }

  /** This exception and at most pMaxStackDepth frames of its stack, one per line. */
  public String getStackTrace(int pMaxStackDepth) {
    StringBuilder sb = new StringBuilder(toString());
    StackTraceElement[] elements = getStackTrace();
    for (int i = 0; i < elements.length && i < pMaxStackDepth; i++) {
      sb.append("\n\tat ").append(elements[i]);
    }
    return sb.toString();
  }
}
