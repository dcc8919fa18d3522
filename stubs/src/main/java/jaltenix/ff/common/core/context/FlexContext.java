// Stand-in for the server's plug-in API: the named contexts of the current thread.
package jaltenix.ff.common.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each thread, a map of named contexts. getContext creates the named context on first
 * use; applyContext puts a context taken on another thread into the current thread's map.
 */
public class FlexContext {

  private static final FlexContext sSingleton = new FlexContext();

  private final ThreadLocal<Map<String, NamedContext>> mContexts = ThreadLocal.withInitial(HashMap::new);

  private FlexContext() {
  }

  public static FlexContext singleton() {
    return sSingleton;
  }

  public NamedContext getContext(String pName) {
    return mContexts.get().computeIfAbsent(pName, NamedContext::new);
  }

  public void applyContext(NamedContext pContext) {
    mContexts.get().put(pContext.getName(), pContext);
  }
}
