/*
 * Checks that parsing a SQL file against the connection from TestDatabases.postgres() and then
 * calling dissallowDestructive accepts a file whose only DELETE sits inside a GRANT. It also
 * checks that the same file is rejected once a destructive statement is appended. Both rejected
 * variants are written in turn over one temp file, so each loop pass replaces the previous
 * content.
 */
package jaltenix.fd.plugin.core.model;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.plugin.core.utils.FlexSqlUtils;
import jaltenix.fd.plugin.core.utils.TestDatabases;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexSqlFileTest
{
  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * A GRANT of DELETE is not destructive; a DROP later in the file is, and so is a DELETE alone on its first line.
   */
  @Test
  public void destructiveStatementIsRefused() throws Exception
  {
    File grant = mTemp.newFile("grant.sql");
    Files.writeString(grant.toPath(), "GRANT DELETE ON t TO PUBLIC;\nSELECT 1;\n");
    File drop = mTemp.newFile("drop.sql");
    // One connection serves both the accepted file and both rejected variants, and
    // try-with-resources closes it after the loop.
    try (Connection conn = TestDatabases.postgres())
    {
      FlexSqlUtils.parseFlexSqlFile(grant, conn).dissallowDestructive();
      for (String destructive : new String[] { "DROP TABLE t;\n", "DELETE\nFROM t;\n" })
      {
        Files.writeString(drop.toPath(), "GRANT DELETE ON t TO PUBLIC;\nSELECT 1;\n" + destructive);
        try
        {
          FlexSqlUtils.parseFlexSqlFile(drop, conn).dissallowDestructive();
          // Reached only when no exception was thrown, so the failure message names the statement
          // that got through.
          fail(destructive);
        }
        catch (FlexCheckedException e)
        {
          // Only the code at the start of the message is checked, so rewording the rest of the
          // text does not break the test.
          assertTrue(e.getMessage(), e.getMessage().startsWith("FDPCO-00257"));
        }
      }
    }
  }
}
