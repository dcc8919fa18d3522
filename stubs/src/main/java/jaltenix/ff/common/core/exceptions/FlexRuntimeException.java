// Stand-in for the server's plug-in API: the unchecked exception of plug-in operations.
package jaltenix.ff.common.core.exceptions;

/**
 * Unchecked exception. The (code, message) constructor gives the message "CODE: message".
 */
public class FlexRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FlexRuntimeException(String pMessage) {
    super(pMessage);
  }

  public FlexRuntimeException(Throwable pCause) {
    super(pCause);
  }

  public FlexRuntimeException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  public FlexRuntimeException(String pCode, String pMessage) {
    super(pCode + ": " + pMessage);
  }
}
