// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import jaltenix.fd.core.enums.DataTypeEnum;

import java.io.Serializable;

/**
 * A typed value of an input, property or output; secure values are masked wherever they are shown.
 */
public class PropertyValue implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Object mValue;
  private final DataTypeEnum mDataType;
  private final boolean mSecure;

  public PropertyValue(Object pValue, DataTypeEnum pDataType, boolean pSecure)
  {
    mValue = pValue;
    mDataType = pDataType;
    mSecure = pSecure;
  }

  /**
   * The fourth flag marks a value the server keeps encrypted at rest; the stand-in keeps every value in
   * memory only, so it has no effect here.
   */
  public PropertyValue(Object pValue, DataTypeEnum pDataType, boolean pSecure, boolean pEncrypted)
  {
    this(pValue, pDataType, pSecure);
  }

  public Object getValue()
  {
    return mValue;
  }

  public DataTypeEnum getDataType()
  {
    return mDataType;
  }

  public boolean isSecure()
  {
    return mSecure;
  }

  @Override
  public String toString()
  {
    return mSecure ? "*****" : String.valueOf(mValue);
  }
}
