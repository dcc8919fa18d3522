/*
 * Does nothing in all four DBMSOutput operations, so callers can use it for databases without
 * server-output support.
 */
package jaltenix.fd.plugin.core.utils;

import java.sql.SQLException;

public class DefaultDBMSOut implements DBMSOutput
{
  @Override
  public void enable()
      throws SQLException
  {
    // NOOP
  }

  @Override
  public void disable()
      throws SQLException
  {
    // NOOP
  }

  @Override
  public void show()
      throws SQLException
  {
    // NOOP
  }

  @Override
  public void close()
      throws SQLException
  {
    // NOOP
  }
}
