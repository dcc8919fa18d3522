// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import jaltenix.fd.core.enums.DataTypeEnum;

import java.io.Serializable;

/**
 * The definition (name, data type, secure flag) of a property known to the workflow.
 */
public class PropertyDefinition implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String mName;
  private final DataTypeEnum mDataType;
  private final boolean mSecure;

  public PropertyDefinition(String pName, DataTypeEnum pDataType, boolean pSecure)
  {
    mName = pName;
    mDataType = pDataType;
    mSecure = pSecure;
  }

  @Override
  public String toString()
  {
    return mName + " (" + mDataType + (mSecure ? ", secure)" : ")");
  }
}
