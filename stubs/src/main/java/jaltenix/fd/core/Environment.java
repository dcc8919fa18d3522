// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import java.io.Serializable;

/**
 * An environment (e.g. DEV, PROD) a workflow runs in.
 */
public class Environment implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Long mId;
  private final String mCode;
  private final String mName;

  public Environment(Long pId, String pCode, String pName)
  {
    mId = pId;
    mCode = pCode;
    mName = pName;
  }

  public String getCode()
  {
    return mCode;
  }

  @Override
  public String toString()
  {
    return "Environment[" + mId + ", " + mCode + ", " + mName + "]";
  }
}
