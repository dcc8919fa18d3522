// Stand-in for the server's plug-in API: an unchecked exception for a broken internal state.
package jaltenix.ff.common.core.exceptions;

public class FlexInternalException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public FlexInternalException(String pMessage) {
    super(pMessage);
  }
}
