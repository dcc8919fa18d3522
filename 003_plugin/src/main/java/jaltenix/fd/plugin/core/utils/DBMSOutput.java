/*
 * Declares the database server-output contract (enable, disable, show, close) and the product-name
 * constants compared against JDBC metadata.
 */
package jaltenix.fd.plugin.core.utils;

import java.sql.SQLException;

public interface DBMSOutput
{
  String ORACLE = "Oracle";
  String MYSQL = "MySQL";
  String MS_SQL_SERVER = "Microsoft SQL Server";
  String POSTGRESQL = "PostgreSQL";

  void enable()
      throws SQLException;

  void disable()
      throws SQLException;

  void show()
      throws SQLException;

  void close()
      throws SQLException;
}
