/*
 * Picks a DBMSOutput implementation for a JDBC connection by reading the database product name
 * from the connection's metadata. Only the Oracle product gets a dedicated implementation; every
 * other product gets the no-op default.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DBMSOutputFactory
{
  private static final String CLZ_NAM = DBMSOutputFactory.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  public static DBMSOutput getDBMSOutput(final Connection pConn)
      throws SQLException
  {
    String methodName = "getDBMSOutput";

    LOG.logInfoEntering(methodName);
    DatabaseMetaData meta = pConn.getMetaData();

    String productType = meta.getDatabaseProductName();

    LOG.logFinest(methodName, "Found Database Type: {0}", new Object[]{ productType });
    
    // The match is exact and case-sensitive, and calling equals on the constant lets a null
    // product name fall through to the default.
    if (DBMSOutput.ORACLE.equals(productType)) {

      return new OracleDBMSOut(pConn);
    }

    return new DefaultDBMSOut();
  }

}
