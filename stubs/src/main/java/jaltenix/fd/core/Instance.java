// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import java.io.Serializable;

/**
 * An instance (target group / endpoint group) a workflow runs against.
 */
public class Instance implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Long mId;
  private final String mCode;
  private final String mName;

  public Instance(Long pId, String pCode, String pName)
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
    return "Instance[" + mId + ", " + mCode + ", " + mName + "]";
  }
}
