// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.enums;

/**
 * Data types of inputs, properties and outputs (constant names as the callers spell them).
 */
public enum DataTypeEnum
{
  String,
  Boolean,
  Integer,
  Double
}
