package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads Oracle DBMS_OUTPUT for a connection and logs it. The buffered lines are read with
 * DBMS_OUTPUT.GET_LINES into Oracle's DBMSOUTPUT_LINESARRAY.
 */
public class OracleDBMSOut implements DBMSOutput
{
  private static final String CLZ_NAM = OracleDBMSOut.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private final CallableStatement mEnableStmt;
  private final CallableStatement mDisableStmt;
  private final CallableStatement mGetLinesStmt;

  public OracleDBMSOut(Connection pConn)
      throws SQLException
  {
    mEnableStmt = pConn.prepareCall("{call DBMS_OUTPUT.ENABLE(?)}");
    mDisableStmt = pConn.prepareCall("{call DBMS_OUTPUT.DISABLE}");
    mGetLinesStmt = pConn.prepareCall("{call DBMS_OUTPUT.GET_LINES(?, ?)}");
    mGetLinesStmt.registerOutParameter(1, Types.ARRAY, "DBMSOUTPUT_LINESARRAY");
    mGetLinesStmt.registerOutParameter(2, Types.INTEGER);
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
   * Logs every buffered line; GET_LINES is asked for as many lines as it has.
   */
  @Override
  public void show()
      throws SQLException
  {
    final String methodName = "show";
    LOG.logFinerEntering(methodName);

    mGetLinesStmt.setInt(2, Integer.MAX_VALUE);
    mGetLinesStmt.execute();
    Array lines = mGetLinesStmt.getArray(1);
    for (Object line : (Object[]) lines.getArray()) {
      LOG.logInfo(methodName, "{0}", line == null ? "" : line);
    }
    lines.free();

    LOG.logFinerExiting(methodName);
  }

  @Override
  public void close()
      throws SQLException
  {
    mEnableStmt.close();
    mDisableStmt.close();
    mGetLinesStmt.close();
  }
}
