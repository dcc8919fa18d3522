// Stand-in for the server's plug-in API: one named context of a thread.
package jaltenix.ff.common.core.context;

/**
 * A named context; FlexContext keeps one per name for each thread, and applying it on another
 * thread makes that thread share it.
 */
public class NamedContext {

  private final String mName;

  NamedContext(String pName) {
    mName = pName;
  }

  String getName() {
    return mName;
  }
}
