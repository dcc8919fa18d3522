/*
 * Wraps one SQL statement's text, alongside a Flyway statement object, and classifies it by its
 * first line. That line is computed once and cached, then reused by the destructive check, the
 * past-tense verb and the DML test, which all upper-case it so keyword matching ignores case.
 */
package jaltenix.fd.plugin.core.model;

import jaltenix.fd.plugin.core.FlexDeployPluginCoreProperties;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.HashSet;
import java.util.Set;

import org.flywaydb.core.internal.dbsupport.SqlStatement;

public class FlexSqlStatement
{
    private static final String CLZ_NAM = FlexSqlStatement.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    private String mSqlStatementString;
    private SqlStatement mFlywayStatement;
    private String mFirstLine;
    /**
     * Filled once by the static block and only read by isDML; entries are upper-case because the
     * first word is upper-cased before lookup.
     */
    private static Set<String> dmlCommands = new HashSet<String>();

    static
    {
        dmlCommands.add("UPDATE");
        dmlCommands.add("INSERT");
        dmlCommands.add("DELETE");
        dmlCommands.add("SELECT");
    }

    public FlexSqlStatement(String pSqlStatement, SqlStatement pStatement)
    {
        super();
        mSqlStatementString = pSqlStatement;
        mFlywayStatement = pStatement;
    }

    public String getSqlStatement()
    {
        return mSqlStatementString;
    }

    public String getFirstLine()
    {
        if (mFirstLine == null)
        {
            // Limit 2 splits only at the first newline, and trim drops a trailing carriage return,
            // so "UPDATE t\r\nSET x = 1" yields "UPDATE t".
            String[] result = mSqlStatementString.split("\n", 2);
            if ((result != null) && (result.length > 0))
            {
                mFirstLine = result[0].trim();
            }
        }
        return mFirstLine;
    }

    /**
     * Only the upper-cased first line is inspected. A line starting with GRANT is always allowed.
     * Otherwise "TRUNCATE ", "DELETE " or "DROP " anywhere in that line throws; a space is added
     * after the trimmed line, so a keyword standing alone at its end counts too.
     */
    public void dissallowDestructive() throws FlexCheckedException
    {
        String methodName = "dissallowDestructive";
        String firstLine = getFirstLine();
        LOG.logFine(methodName, "First line of SQL statement is {0}", new Object[] { firstLine });
        if (firstLine != null)
        {
            // Example: "drop table t" becomes "DROP TABLE T ", which contains "DROP " and throws;
            // a column named DELETED_AT does not match because "DELETE " needs the space.
            String query = firstLine.toUpperCase().trim() + " ";
            if (!query.startsWith("GRANT"))
            {
                // we only care about DB stuff here, no grants
                if (query.contains("TRUNCATE ") || query.contains("DELETE ") || query.contains("DROP "))
                {
                    LOG.logSevere(methodName, "This statment seemed destructive. {0}", new Object[] { mSqlStatementString });
                    throw new FlexCheckedException(FlexDeployPluginCoreProperties.FDPCO_00257_SCRIPT_EXE__DESTRUCTIVE_STATEMENT, "Destructive statement of type TRUNCATE, DELETE, or DROP detected.");
                }
            }
        }
    }

    private String getFirstWord()
    {
        String firstWord = getFirstLine().toUpperCase();
        if (firstWord.contains(" "))
        {
            // Cuts at the first space only, so a line with no space, such as "COMMIT;", is
            // returned whole and upper-cased.
            firstWord = firstWord.substring(0, firstWord.indexOf(" "));
        }

        return firstWord;
    }

    public String getPastTenseVerb()
    {
        if (getFirstLine().toUpperCase().startsWith("CREATE OR REPLACE"))
        {
            return "CREATED OR REPLACED";
        }
        if (getFirstLine().toUpperCase().startsWith("INSERT"))
        {
            return "INSERTED";
        }
        // Falls back to the first word plus D, so "UPDATE t" gives "UPDATED" and "CREATE TABLE t"
        // gives "CREATED".
        return getFirstWord() + "D";
    }

    public boolean isDML()
    {
        return dmlCommands.contains(getFirstWord());
    }
}
