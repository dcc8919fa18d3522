/*
 * Runs SQL files through FlexSqlUtils against live PostgreSQL and MariaDB databases. Each test
 * writes a script to a temporary folder, parses it and executes it on a connection from
 * TestDatabases, then checks the database state, the report text or the thrown exception. Schemas
 * and tables named with uniqueName are dropped in finally blocks, so a failed assertion still
 * cleans up.
 */
package jaltenix.fd.plugin.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.plugin.core.dbsupports.GenericDbSupport;
import jaltenix.fd.plugin.core.model.FlexSqlFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexSqlUtilsTest
{
  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed names fs.sql and
   * report.txt never clash between tests.
   */
  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * A $$ function body and / separated blocks split into 5 statements; run as a new schema (search path), so the
   * table and function land there; DML counts and SELECT rows go to the report.
   */
  @Test
  public void sqlFileRunsOnPostgres() throws Exception
  {
    String schema = TestDatabases.uniqueName("fs");
    File sql = write("fs.sql", "CREATE TABLE t (id INT, name VARCHAR(20));\n"
        + "INSERT INTO t VALUES (1, 'a'), (2, 'b');\n"
        + "CREATE FUNCTION f() RETURNS INT AS $$\nBEGIN\n  RETURN 7;\nEND;\n$$ LANGUAGE plpgsql;\n"
        + "/\n"
        + "UPDATE t SET name = 'c' WHERE id = 2\n"
        + " / \n"
        + "SELECT id, name FROM t ORDER BY id;\n");
    File report = new File(mTemp.getRoot(), "report.txt");
    try (Connection conn = TestDatabases.postgres())
    {
      execute(conn, "CREATE SCHEMA " + schema);
      try
      {
        FlexSqlFile file = FlexSqlUtils.parseFlexSqlFile(sql, conn);
        // Five statements: CREATE TABLE, the INSERT, the function block ended by the first /, the
        // UPDATE ended by a / with spaces around it, and the SELECT.
        assertEquals(5, file.getStatements().size());
        FlexSqlUtils.executeFlexSqlFile(file, conn, true, false, false, schema, false, report);

        // Schema-qualified names prove the function and table were created in the new schema. 7 is
        // what f returns, and the count stays 2 because the UPDATE changes a row without adding
        // one.
        assertEquals(7, queryInt(conn, "SELECT " + schema + ".f()"));
        assertEquals(2, queryInt(conn, "SELECT COUNT(*) FROM " + schema + ".t"));
      }
      finally
      {
        execute(conn, "DROP SCHEMA " + schema + " CASCADE");
      }
    }
    String text = Files.readString(report.toPath(), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("SQL INSERTED 2 rows."));
    assertTrue(text, text.contains("SQL UPDATED 1 rows."));
    // Each row is three tab-ended fields closed by CRLF, and the second row shows name c from the
    // UPDATE.
    assertTrue(text, text.contains("1\t1\ta\t\r\n2\t2\tc\t\r\n2 rows were selected."));
  }

  @Test
  public void sqlFileRunsOnMariaDb() throws Exception
  {
    String table = TestDatabases.uniqueName("fs");
    File sql = write("fs.sql", "CREATE TABLE " + table + " (id INT, name VARCHAR(20));\n"
        + "INSERT INTO " + table + " VALUES (1, 'a'), (2, 'b');\n"
        + "SELECT id, name FROM " + table + " ORDER BY id;\n");
    File report = new File(mTemp.getRoot(), "report.txt");
    try (Connection conn = TestDatabases.mariaDb())
    {
      try
      {
        assertTrue(FlexSqlUtils.getDbSupport(conn) instanceof GenericDbSupport);
        FlexSqlFile file = FlexSqlUtils.parseFlexSqlFile(sql, conn);
        assertEquals(3, file.getStatements().size());
        FlexSqlUtils.executeFlexSqlFile(file, conn, false, report);
      }
      finally
      {
        // IF EXISTS keeps cleanup from throwing, and hiding the real failure, when the CREATE
        // TABLE never ran.
        execute(conn, "DROP TABLE IF EXISTS " + table);
      }
    }
    String text = Files.readString(report.toPath(), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("SQL INSERTED 2 rows."));
    assertTrue(text, text.contains("1\t1\ta\t\r\n2\t2\tb\t\r\n2 rows were selected."));
  }

  @Test
  public void ignoredErrorCarriesOnThenFailsNamingFile() throws Exception
  {
    File sql = write("broken.sql", "CREATE TEMP TABLE t (id INT);\n"
        + "INSERT INTO no_such_table VALUES (1);\n"
        + "INSERT INTO t VALUES (1);\n");
    try (Connection conn = TestDatabases.postgres())
    {
      try
      {
        // The second statement fails on no_such_table. With these arguments the run is expected to
        // go on to the third statement and then throw once, naming the file.
        FlexSqlUtils.executeFlexSqlFile(FlexSqlUtils.parseFlexSqlFile(sql, conn), conn, false, true, false, null, false, null);
        fail();
      }
      catch (FlexCheckedException e)
      {
        assertTrue(e.getMessage(), e.getMessage().contains("Errors occurred and were ignored while processing file"));
        assertTrue(e.getMessage(), e.getMessage().contains(sql.getPath()));
      }
      // A count of 1 shows that the INSERT after the failure still ran. The TEMP table ends with
      // the session, so it needs no cleanup.
      assertEquals(1, queryInt(conn, "SELECT COUNT(*) FROM t"));
    }
  }

  private File write(String pName, String pText) throws Exception
  {
    File file = new File(mTemp.getRoot(), pName);
    Files.writeString(file.toPath(), pText, StandardCharsets.UTF_8);
    return file;
  }

  private static void execute(Connection pConn, String pSql) throws Exception
  {
    try (Statement stmt = pConn.createStatement())
    {
      stmt.execute(pSql);
    }
  }

  /**
   * Meant for single-value queries such as COUNT(*) or a function call: it reads column 1 of the
   * first row.
   */
  private static int queryInt(Connection pConn, String pSql) throws Exception
  {
    try (Statement stmt = pConn.createStatement(); ResultSet rs = stmt.executeQuery(pSql))
    {
      rs.next();
      return rs.getInt(1);
    }
  }
}
