/*
 * Supplies JDBC connections to the PostgreSQL and MariaDB test databases and gives tests per-run
 * names for their tables and schemas.
 */
package jaltenix.fd.plugin.core.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection values of the test databases that .ci/databases starts; each can be overridden with a system property
 * jaltenix.fd.test.{pg|mariadb}.{url|user|password}.
 */
public final class TestDatabases
{
  /**
   * The properties are read once, when the class is first loaded, so an override must be set
   * before any test touches this class.
   */
  public static final String PG_URL = System.getProperty("jaltenix.fd.test.pg.url", "jdbc:postgresql://127.0.0.1:5432/fdtest");
  public static final String PG_USER = System.getProperty("jaltenix.fd.test.pg.user", "fdtest");
  public static final String PG_PASSWORD = System.getProperty("jaltenix.fd.test.pg.password", "fdtest");
  public static final String MARIADB_URL = System.getProperty("jaltenix.fd.test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/fdtest");
  public static final String MARIADB_USER = System.getProperty("jaltenix.fd.test.mariadb.user", "fdtest");
  public static final String MARIADB_PASSWORD = System.getProperty("jaltenix.fd.test.mariadb.password", "fdtest");

  private TestDatabases()
  {
  }

  public static Connection postgres() throws SQLException
  {
    // Each call opens a new connection, which the caller must close, as the tests do with
    // try-with-resources.
    return DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD);
  }

  public static Connection mariaDb() throws SQLException
  {
    return DriverManager.getConnection(MARIADB_URL, MARIADB_USER, MARIADB_PASSWORD);
  }

  /**
   * A table or schema name no other run uses.
   */
  public static String uniqueName(String pPrefix)
  {
    // The base-36 clock value makes a short lowercase suffix; for example, at nanoTime 1000000,
    // uniqueName("fs") gives fs_lfls.
    return pPrefix + "_" + Long.toString(System.nanoTime(), 36);
  }
}
