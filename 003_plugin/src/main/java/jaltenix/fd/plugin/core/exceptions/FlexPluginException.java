/*
 * Checked exception that, besides the single cause given to its constructors, can gather any
 * number of further throwables through addException and print them together. getStackTrace(int)
 * renders this exception first and then each gathered throwable in the order added, with a newline
 * before each.
 */
package jaltenix.fd.plugin.core.exceptions;

import jaltenix.fd.plugin.core.utils.FlexExceptionUtil;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.util.ArrayList;
import java.util.List;

public class FlexPluginException extends FlexCheckedException {
  private static final long serialVersionUID = -5758540002960006796L;
  /**
   * Starts empty and keeps insertion order and duplicates; no constructor fills it, so only
   * addException does.
   */
  private final List<Throwable> mCauses = new ArrayList<>();

  public FlexPluginException(String message, String arguments, Throwable cause) {
    super(message, arguments, cause);
  }

  public FlexPluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public FlexPluginException(Throwable cause) {
    super(cause);
  }

  public FlexPluginException(String message, String arguments) {
    super(message, arguments);
  }

  public FlexPluginException(String message) {
    super(message);
  }

  public FlexPluginException() {
    super();
  }

  /**
   * Copies into a new array, so changing the result leaves the gathered list untouched.
   */
  public Throwable[] getCauses() {
    return mCauses.toArray(new Throwable[] {});
  }

  public void addException(Throwable exception) {
    mCauses.add(exception);
  }

  @Override
  public String getStackTrace(int maxStackDepth) {
    StringBuilder buffer = new StringBuilder();
    String thisStackTrace = FlexExceptionUtil.getStackTrace(this, maxStackDepth);
    buffer.append(thisStackTrace);

    Throwable[] exceptions = getCauses();
    for (Throwable ex : exceptions) {
      String stackTrace = FlexExceptionUtil.getStackTrace(ex, maxStackDepth);
      buffer.append("\n");
      buffer.append(stackTrace);
    }

    return buffer.toString();
  }

}
