// Stand-in for the server's plug-in API: one environment variable given to an external process.
package jaltenix.ff.common.core.externalprocess;

public class EnvironmentKeyValue {

  private final String mKey;
  private final String mValue;
  private final boolean mSecure;

  public EnvironmentKeyValue(String pKey, String pValue, boolean pSecure) {
    mKey = pKey;
    mValue = pValue;
    mSecure = pSecure;
  }

  public String getKey() {
    return mKey;
  }

  public String getValue() {
    return mValue;
  }

  /** A secure value is masked wherever the process prints it. */
  public boolean isSecure() {
    return mSecure;
  }
}
