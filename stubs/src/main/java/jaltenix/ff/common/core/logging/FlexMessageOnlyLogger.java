// Stand-in for the server's plug-in API: prints a message alone, with no level, time or source.
package jaltenix.ff.common.core.logging;

public class FlexMessageOnlyLogger {

  private static final FlexMessageOnlyLogger sSingleton = new FlexMessageOnlyLogger();

  private FlexMessageOnlyLogger() {
  }

  public static FlexMessageOnlyLogger singleton() {
    return sSingleton;
  }

  public void log(String pMessage) {
    System.out.println(pMessage);
  }
}
