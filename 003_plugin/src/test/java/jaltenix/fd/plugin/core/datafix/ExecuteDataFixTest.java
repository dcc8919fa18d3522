/*
 * Runs ExecuteDataFix against PostgreSQL from TestDatabases. Before each test, a fresh table gets
 * rows (1,0), (2,0) and (3,5); after each test it is dropped with its backup. dataFixXml builds
 * the fix document, a backup, two UPDATEs and two validations, with the expected After count as a
 * parameter. context writes a workflow for environment DEV, instance DB1 and project version
 * 1.2.3. DB1's DB_URL property holds the database URL. The tests cover a committed fix, a rollback
 * when an After check fails, and schema rejection of malformed XML.
 */
package jaltenix.fd.plugin.core.datafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.utils.TestDatabases;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteDataFixTest
{
  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * JUnit makes a new instance per test, so each test works on its own table.
   */
  private final String mTable = TestDatabases.uniqueName("df");
  private Connection mConn;

  @Before
  public void createTable() throws Exception
  {
    mConn = TestDatabases.postgres();
    try (Statement stmt = mConn.createStatement())
    {
      stmt.execute("CREATE TABLE " + mTable + " (id INT, val INT)");
      stmt.execute("INSERT INTO " + mTable + " VALUES (1, 0), (2, 0), (3, 5)");
    }
  }

  @After
  public void dropTables() throws Exception
  {
    try (Statement stmt = mConn.createStatement())
    {
      // The XML names the backup ..._bak_1.2.3, but the table dropped here and looked up in
      // backupExists uses underscores. dataFixIsCommitted shows that ExecuteDataFix creates it
      // under the underscore name.
      stmt.execute("DROP TABLE IF EXISTS " + mTable + ", " + mTable + "_bak_1_2_3");
    }
    mConn.close();
  }

  /**
   * Backup, fix (two statements, 3 rows) and every kind of check pass: the DEV block of the first validation is used
   * (its Default block would fail), the second validation falls back to Default; the URL comes from the instance
   * property named in the XML.
   */
  @Test
  public void dataFixIsCommitted() throws Exception
  {
    // Trace: Before, two rows have val 0, which matches Equals 2 of the dev block. The fix changes
    // 2 + 1 = 3 rows, inside GreaterThan 2 and LessThanEqual 3. After, zero rows have val 0, which
    // matches Equals 0. The dev block is picked for environment DEV, so matching ignores case.
    new ExecuteDataFix().execute(config(dataFixXml(0)), context());

    assertEquals(0, count(0));
    // Rows 1 and 2 are now 1; row 3 became 6.
    assertEquals(2, count(1));
    assertTrue(backupExists());
  }

  @Test
  public void failingAfterCheckRollsBack() throws Exception
  {
    try
    {
      // After Equals 1 fails because the fix leaves zero rows with val 0.
      new ExecuteDataFix().execute(config(dataFixXml(1)), context());
      fail();
    }
    catch (FlexCheckedException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("After validation check failed for DEV environment"));
    }
    // Both the UPDATEs and the backup table are undone: the zero rows remain and no backup exists.
    assertEquals(2, count(0));
    assertFalse(backupExists());
  }

  /**
   * XML without the namespace, and XML without BackupSQL, are refused by the schema before any connection.
   */
  @Test
  public void invalidXmlIsRefused() throws Exception
  {
    String xml = dataFixXml(0);
    // One copy drops the namespace and the other drops BackupSQL; each must fail with the same
    // validation message.
    for (String bad : new String[] { xml.replace(" xmlns=\"http://jaltenix.com/database/datafix\"", ""),
        xml.replaceAll("<BackupSQL>.*</BackupSQL>", "") })
    {
      try
      {
        new ExecuteDataFix().execute(config(bad), context());
        fail(bad);
      }
      catch (FlexCheckedException e)
      {
        assertEquals("Error validating data fix XML", e.getMessage());
      }
    }
  }

  private DataFixConfig config(String pXml)
  {
    // User and password come from TestDatabases; the URL is not passed here but found through the
    // instance property.
    return new DataFixConfig(TestDatabases.PG_USER, TestDatabases.PG_PASSWORD, null, pXml);
  }

  private WorkflowExecutionContext context() throws Exception
  {
    Properties workflow = new Properties();
    workflow.setProperty("project.name", "P");
    workflow.setProperty("environment.code", "DEV");
    workflow.setProperty("instance.code", "DB1");
    // Stored under DB_URL, the name the XML gives in ConnectStringProperty.
    workflow.setProperty("instance.DB1.DB_URL", TestDatabases.PG_URL);
    // Supplies the 1.2.3 used in the backup table name.
    workflow.setProperty("property.FD_PROJECT_VERSION", "1.2.3");
    File file = mTemp.newFile();
    try (Writer writer = new FileWriter(file))
    {
      workflow.store(writer, null);
    }
    return PluginRunner.loadContext(file);
  }

  /**
   * pAfterEquals is the only part that varies: 0 lets the After check pass, and 1 makes it fail.
   */
  private String dataFixXml(int pAfterEquals)
  {
    return "<DataFix xmlns=\"http://jaltenix.com/database/datafix\">\n"
        + "  <Description>set zero values</Description>\n"
        + "  <ConnectStringProperty>DB_URL</ConnectStringProperty>\n"
        + "  <BackupSQL>CREATE TABLE " + mTable + "_bak_1.2.3 AS SELECT * FROM " + mTable + ";</BackupSQL>\n"
        + "  <FixSQL>UPDATE " + mTable + " SET val = 1 WHERE val = 0;\nUPDATE " + mTable + " SET val = 6 WHERE id = 3;</FixSQL>\n"
        + "  <Validations>\n"
        + "    <Validation>\n"
        + "      <Description>zero values</Description>\n"
        + "      <ValidationSQL>SELECT COUNT(*) FROM " + mTable + " WHERE val = 0</ValidationSQL>\n"
        + "      <Environment><EnvironmentCode>dev</EnvironmentCode>\n"
        + "        <Before><Equals>2</Equals></Before><After><Equals>" + pAfterEquals + "</Equals></After></Environment>\n"
        + "      <Environment><EnvironmentCode>Default</EnvironmentCode><Before><Equals>9</Equals></Before></Environment>\n"
        + "    </Validation>\n"
        + "    <Validation>\n"
        + "      <Description>rows changed</Description>\n"
        + "      <Environment><EnvironmentCode>Default</EnvironmentCode>\n"
        + "        <UpdateCount><GreaterThan>2</GreaterThan><LessThanEqual>3</LessThanEqual></UpdateCount></Environment>\n"
        + "    </Validation>\n"
        + "  </Validations>\n"
        + "</DataFix>\n";
  }

  private int count(int pVal) throws Exception
  {
    try (PreparedStatement stmt = mConn.prepareStatement("SELECT COUNT(*) FROM " + mTable + " WHERE val = ?"))
    {
      stmt.setInt(1, pVal);
      try (ResultSet rs = stmt.executeQuery())
      {
        // COUNT(*) always returns exactly one row, so next is not checked.
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  private boolean backupExists() throws Exception
  {
    try (PreparedStatement stmt = mConn.prepareStatement("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = ?"))
    {
      stmt.setString(1, mTable + "_bak_1_2_3");
      try (ResultSet rs = stmt.executeQuery())
      {
        rs.next();
        return rs.getInt(1) == 1;
      }
    }
  }
}
