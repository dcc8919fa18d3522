package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads Oracle DBMS_OUTPUT for a connection and logs it. Lines are read one at a time with
 * DBMS_OUTPUT.GET_LINE, which needs no Oracle-specific array types.
 */
public class OracleDBMSOut implements DBMSOutput
{
  private static final String CLZ_NAM = OracleDBMSOut.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private final CallableStatement mEnableStmt;
  private final CallableStatement mDisableStmt;
  private final CallableStatement mGetLineStmt;

  public OracleDBMSOut(Connection pConn)
      throws SQLException
  {
    mEnableStmt = pConn.prepareCall("{call DBMS_OUTPUT.ENABLE(?)}");
    mDisableStmt = pConn.prepareCall("{call DBMS_OUTPUT.DISABLE}");
    mGetLineStmt = pConn.prepareCall("{call DBMS_OUTPUT.GET_LINE(?, ?)}");
    mGetLineStmt.registerOutParameter(1, Types.VARCHAR);
    mGetLineStmt.registerOutParameter(2, Types.INTEGER);
  }

  @Override
  public void enable()
      throws SQLException
  {
    // A null buffer size means an unlimited buffer.
    mEnableStmt.setNull(1, Types.INTEGER);
    mEnableStmt.execute();
  }

  @Override
  public void disable()
      throws SQLException
  {
    mDisableStmt.execute();
  }

  /**
   * Logs every buffered line; GET_LINE returns status 0 while a line was read.
   */
  @Override
  public void show()
      throws SQLException
  {
    final String methodName = "show";
    LOG.logFinerEntering(methodName);

    mGetLineStmt.execute();
    while (mGetLineStmt.getInt(2) == 0) {
      String line = mGetLineStmt.getString(1);
      LOG.logInfo(methodName, "{0}", line == null ? "" : line);
      mGetLineStmt.execute();
    }

    LOG.logFinerExiting(methodName);
  }

  @Override
  public void close()
      throws SQLException
  {
    mEnableStmt.close();
    mDisableStmt.close();
    mGetLineStmt.close();
  }
}
