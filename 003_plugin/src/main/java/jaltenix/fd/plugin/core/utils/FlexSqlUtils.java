package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.plugin.core.dbsupports.GenericDbSupport;
import jaltenix.fd.plugin.core.model.FlexSqlFile;
import jaltenix.fd.plugin.core.model.FlexSqlStatement;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.DbSupportFactory;
import org.flywaydb.core.internal.dbsupport.SqlScript;
import org.flywaydb.core.internal.dbsupport.SqlStatement;

/**
 * This class provides lots of utility methods for working with flex-db-sql files.
 */
public class FlexSqlUtils {

    private static final String CLZ_NAM = FlexSqlUtils.class.getName();

    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    boolean showDBMSOutput = true;

    private FlexSqlUtils() {
    }

    /**
     * Given a list of lines, convert them into a single String where each line is separated by a new-line character.
     * 
     * @param pLines List of lines
     * @return A converted String of newline-separated lines.
     */
    private static String listToMultilineString(List<String> pLines) {
        // Every line, including the last, gets a trailing newline. An empty list yields "".
        StringBuilder sb = new StringBuilder();
        for (String s : pLines) {
            sb.append(s);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Parses Flex SQL text into its statements.
     * 
     * @param sqlText The actual sql text which is to be parsed
     * @param connection A database connection.
     * @return A FlexSqlFile with all FlexSqlStatement's
     * @throws FlexCheckedException If the text cannot be parsed
     */
    public static FlexSqlFile parseFlexSql(String sqlText, Connection connection) throws FlexCheckedException {

        FlexSqlFile fsf = new FlexSqlFile();
        DbSupport dbSupport = getDbSupport(connection);

        // String.split drops trailing empty strings. Empty text still yields one element "", so
        // get(0) below has a line to clean. A null sqlText throws a NullPointerException.
        List<String> originalFileLines = new ArrayList<>(Arrays.asList(sqlText.split("\\n")));

        // It's possible that the first line of the file has non-printable ASCII characters at the start. Be sneaky and
        // remove them.
        originalFileLines.set(0, originalFileLines.get(0).replaceAll("[\\x00-\\x1F\\x80-\\xFF]", ""));

        parseSQLFileLines(originalFileLines, fsf, dbSupport);

        return fsf;
    }

    /**
     * Creates Flyway's DbSupport for the connected database. If Flyway reports the database as unsupported, a
     * generic DbSupport implementation is used instead.
     * 
     * @param connection A database connection
     * @return A support database type.
     */
    public static DbSupport getDbSupport(Connection connection) {
        DbSupport dbSupport;
        try {
            dbSupport = DbSupportFactory.createDbSupport(connection, true);
        } catch (FlywayException fe) {
            // Only Flyway's unsupported-database failure falls back to GenericDbSupport, and every
            // other FlywayException propagates.
            if (!fe.getMessage().contains("Unsupported Database")) {
                throw fe;
            }
            dbSupport = new GenericDbSupport(connection);
        }
        return dbSupport;
    }

    /**
     * Parses a Oracle SQL file that uses / and the end of the line as the delimiter.
     * 
     * @param file A File containing text to be parsed.
     * @param connection A database connection
     * @return A FlexSqlFile with all FlexSqlStatement's
     * @throws FlexCheckedException If the file cannot be read or parsed
     */
    public static FlexSqlFile parseFlexSqlFile(File file, Connection connection) throws FlexCheckedException {
        final String methodName = "parseFlexSqlFile";
        LOG.logInfo(methodName, "Parsing SQL file {0}", file);

        FlexSqlFile fsf = new FlexSqlFile(file);

        DbSupport dbSupport = getDbSupport(connection);

        List<String> originalFileLines = new FlexReadAsciiFile(file).getFileData();

        List<String> partialFileLines = new ArrayList<>();

        boolean firstLine = true;

        for (String line : originalFileLines) {
            // Only the first line is cleaned. The pattern is not anchored, so every control
            // character, including tabs, and every character from 0x80 to 0xFF anywhere on that
            // line is removed.
            if (firstLine) {
                // Be sneaky and remove non-printable ASCII characters before we modify the file lines...
                line = line.replaceAll("[\\x00-\\x1F\\x80-\\xFF]", "");
                firstLine = false;
            }

            // A line holding only "/" (surrounding spaces allowed) ends a block and is itself
            // dropped. Each block goes to Flyway separately, so no parsed statement spans a slash
            // line.
            boolean currentLineIsForwardSlash = line.trim().equals("/");

            if (currentLineIsForwardSlash) {
                parseSQLFileLines(partialFileLines, fsf, dbSupport);
                partialFileLines = new ArrayList<>();
            } else {
                partialFileLines.add(line);
            }
        }

        // Lines after the last slash, or a whole file with no slash at all, are parsed as a final
        // block.
        if (!partialFileLines.isEmpty()) {
            parseSQLFileLines(partialFileLines, fsf, dbSupport);
        }

        LOG.logInfo(methodName, "SQL file parsed {0}", fsf);
        return fsf;
    }

    private static void parseSQLFileLines(List<String> modifiedFileLines, FlexSqlFile fsf, DbSupport dbSupport) {
        // Each Flyway statement is kept alongside its text in a FlexSqlStatement.
        SqlScript s = new SqlScript(listToMultilineString(modifiedFileLines), dbSupport);

        List<SqlStatement> statements = s.getSqlStatements();

        for (SqlStatement statement : statements) {
            String currentSql = statement.getSql();
            fsf.addStatement(new FlexSqlStatement(currentSql, statement));
        }
    }

    /**
     * Executes the Flex SQL processing returning any SELECT results to the message log.
     * 
     * @param file A FlexSQLFile object
     * @param connection A database connection
     * @param printSqlToLog Should the SQL statement be printed to the log
     * @param pSqlStatementReport - file the statement report is written to
     * @throws FlexCheckedException If something fails ....
     */
    public static void executeFlexSqlFile(FlexSqlFile file, Connection connection, boolean printSqlToLog, File pSqlStatementReport) throws FlexCheckedException {
       // Defaults are no ignoring of errors, warnings or DROP failures, and no run-as user.
       executeFlexSqlFile(file, connection, printSqlToLog, false, false, null, false, pSqlStatementReport);
    }
    
    /**
     * Executes the Flex SQL processing returning any SELECT results to the message log.
     * 
     * @param file A FlexSQLFile object
     * @param connection A database connection
     * @param printSqlToLog Should the SQL statement be printed to the log
     * @param ignoreCompileWarnings that compile warnings should never cause it to fail.
     * @param pSqlStatementReport - file the statement report is written to
     * @throws FlexCheckedException If something fails ....
     */
    public static void executeFlexSqlFile(FlexSqlFile file, Connection connection, boolean printSqlToLog, boolean ignoreErrors, boolean ignoreCompileWarnings, String runAsUser, boolean ignoreDropErrors, File pSqlStatementReport) throws FlexCheckedException {
        // SELECT output is capped at 25 rows by default.
        int sqlRowLimit = 25;
        executeFlexSqlFile(file, connection, printSqlToLog, ignoreErrors, ignoreCompileWarnings, runAsUser, ignoreDropErrors, sqlRowLimit, pSqlStatementReport);
    }

    /**
     * Executes the Flex SQL processing returning any SELECT results to the message log.
     * 
     * @param file A FlexSQLFile object
     * @param connection A database connection
     * @param printSqlToLog Should the SQL statement be printed to the log
     * @param ignoreErrors If this is flagged to true, this will cause ANY errors to be labeled but allowed to continue
     * with processing the file. This will still be noted on the screen at the end of processing as well as throw an
     * exception if the file has errors.
     * @param ignoreCompileWarnings If this is flagged to true, compile errors are only printed instead of throwing
     * exceptions.
     * @param runAsUser If this has text, then the code will attempt to set the current user to this user name.
     * This applies to OOTB database connection like Oracle, Postgres, and SQLServer.
     * @param ignoreDropErrors -flag for exception in case if object is not exist (default is false)
     * @param pSqlStatementReport -file the statement report is written to
     * @param pSQLRowLimit - limit of SQL rows.
     * @throws FlexCheckedException If something fails ....
     */
    public static void executeFlexSqlFile(FlexSqlFile file, Connection connection, boolean printSqlToLog, boolean ignoreErrors, boolean ignoreCompileWarnings, String runAsUser, boolean ignoreDropErrors, int pSQLRowLimit, File pSqlStatementReport) throws FlexCheckedException {
        final String methodName = "executeFlexSqlFile";
        LOG.logFinestEntering(methodName, file, connection, printSqlToLog, ignoreErrors, ignoreCompileWarnings, runAsUser, ignoreDropErrors, pSQLRowLimit, pSqlStatementReport);
        boolean wereErrors = false;

        List<FlexSqlStatement> statements = file.getStatements();
        // Declared outside the loop so the outer catch can name the statement that failed.
        String currentSql = "";

        if (FlexCommonUtils.isNotEmpty(runAsUser)) {
            String changeUserSQL = generateRunAsUserStatement(connection, runAsUser);
            LOG.logInfo(methodName, "Run as user {0} will be applied to the start of file {1}", changeUserSQL, file);
            // Inserted at index 0 so the schema or user switch runs before every statement from
            // the file. It has no Flyway statement, hence the null.
            statements.add(0, new FlexSqlStatement(changeUserSQL, null));
        }

        LOG.logInfo(methodName, "Start Execution of SQL statement from file {0}", file);

        try {
            for (FlexSqlStatement statement : statements) {
                currentSql = statement.getSqlStatement().trim();
                // Tested on the trimmed, upper-cased text, so any statement starting with "DROP"
                // qualifies. The flag matters only when ignoreErrors is false.
                boolean isDropStatement = FlexCommonUtils.isNotEmpty(currentSql) && currentSql.toUpperCase().startsWith("DROP");

                if (printSqlToLog) {
                    LOG.logInfo(methodName, "Executing SQL statement:\r\n{0}", currentSql);
                }
                if (pSqlStatementReport != null) {
                    writeSqlStatementReport(pSqlStatementReport, "\n" + currentSql + "\r\n\n");
                }
                // Each statement gets its own Statement, which is closed in the finally block
                // whatever the outcome.
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    stmt = connection.createStatement();
                    // Turns off JDBC escape processing so braces such as {fn ...} or {d ...}
                    // inside the SQL reach the database unchanged.
                    stmt.setEscapeProcessing(false);
                    boolean isResultSet = stmt.execute(currentSql);
                    if (isResultSet) {
                        rs = stmt.getResultSet();
                        processSQLResultSet(rs, pSQLRowLimit, pSqlStatementReport);
                    } else {
                        // execute returned false, so the update count is the only result. DML
                        // reports it as "SQL <verb> <n> rows.", while other statements get a fixed
                        // success line.
                        int modifiedRows = stmt.getUpdateCount();
                        String logStatement;
                        if (statement.isDML()) {
                            logStatement = "SQL " + statement.getPastTenseVerb() + " " + modifiedRows + " rows.\r\n";
                            FlexMessageOnlyLogger.singleton().log(logStatement);
                        } else {
                            logStatement = "SQL executed successfully.\r\n";
                            FlexMessageOnlyLogger.singleton().log(logStatement);
                        }

                        if (pSqlStatementReport != null) {
                            writeSqlStatementReport(pSqlStatementReport, logStatement + "\r\n");
                        }
                    }

                    // Runs only after a successful execute. Its FlexCheckedException is not a
                    // SQLException, so neither ignore path catches it, and it ends the run at once
                    // after the finally block closes the resources.
                    checkCompileWarnings(stmt, currentSql, ignoreErrors, ignoreCompileWarnings);

                } catch (SQLException e) {
                    // With ignoreErrors the run continues past a failing statement, but wereErrors
                    // still makes the method throw after the last statement, so it never returns
                    // normally once an error occurred.
                    if (ignoreErrors) {
                        if (pSqlStatementReport != null) {
                            String errorMessage = String.format("Ignoring - SQLState - %s, ErrorCode - %s, error message - %s \n", e.getSQLState(), e.getErrorCode(), e.getMessage());
                            writeSqlStatementReport(pSqlStatementReport, errorMessage);
                        }
                        if (printSqlToLog) {
                            // When printSqlToLog is set, the SQL was already logged before
                            // execution, so it is left out of the message.
                            LOG.logSevere(methodName, "Ignore error executing statement.", e);
                        } else {
                            LOG.logSevere(methodName, "Ignore error executing statement [" + currentSql + "].", e);
                        }
                        wereErrors = true;
                    } else {
                        // A DROP failure ignored here does not set wereErrors, so unlike
                        // ignoreErrors it lets the method return normally.
                        if (isDropStatement && ignoreDropErrors) {
                            if (pSqlStatementReport != null) {
                                String errorMessage = String.format("Ignoring - SQLState - %s, ErrorCode - %s, error message - %s \n", e.getSQLState(), e.getErrorCode(), e.getMessage());
                                writeSqlStatementReport(pSqlStatementReport, errorMessage);
                            }
                            if (printSqlToLog) {
                                LOG.logSevere(methodName, "Ignore drop error executing statement.", e);
                            } else {
                                LOG.logSevere(methodName, "Ignore drop error executing statement [" + currentSql + "].", e);
                            }
                        } else {
                            throw e;
                        }
                    }
                } finally {
                    FlexCommonUtils.closeJDBCResource(rs);
                    FlexCommonUtils.closeJDBCResource(stmt);
                }
            }

        } catch (SQLException e) {
            // Same rule as above: the SQL is logged here only if it was not printed earlier.
            if (!printSqlToLog) {
                LOG.logSevere(methodName, "Error executing statement [" + currentSql + "]");
            }
            // A statement failure that is not ignored stops the loop, and the remaining statements
            // are never executed.
            throw new FlexCheckedException(e);
        }

        LOG.logInfo(methodName, "Completed Execution of SQL statement from file {0}", file);

        if (wereErrors) {
            throw new FlexCheckedException(methodName, "Errors occurred and were ignored while processing file [" + file + "].");
        }
        LOG.logFinestExiting(methodName);
    }

    private static void processSQLResultSet(ResultSet rs, int sqlRowLimit, File pSqlStatementReport) throws SQLException {
        StringBuilder sqlResults = new StringBuilder("\r\nSELECT OUTPUT:\r\n");

        sqlResults.append("ROWNUM\t");
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            sqlResults.append(rs.getMetaData().getColumnName(i));
            sqlResults.append("\t");
        }

        boolean resultsPrinted = false;
        int printedRows = 0;

        while (rs.next()) {
            resultsPrinted = true;

            // The counter keeps running past the limit, so the total below counts every row. With
            // a limit of 25 and 30 rows, rows 1 to 25 are shown, the notice is added once on the
            // 26th row, and "30 rows were selected." follows. A limit of 0 shows no rows, and a
            // negative limit also suppresses the notice.
            if (printedRows < sqlRowLimit) {
                sqlResults.append("\r\n");
                sqlResults.append(printedRows + 1);
                sqlResults.append("\t");

                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sqlResults.append(rs.getObject(i));
                    sqlResults.append("\t");
                }
            } else if (printedRows == sqlRowLimit) {
                sqlResults.append("\r\nOnly printing the first ");
                sqlResults.append(sqlRowLimit);
                sqlResults.append(" rows.");
            }

            printedRows++;
        }

        if (!resultsPrinted) {
            sqlResults.append("\r\nNo rows selected.\r\n");
        } else {
            sqlResults.append("\r\n");
            sqlResults.append(printedRows);
            sqlResults.append(" rows were selected.");
        }
        sqlResults.append("\r\n");

        FlexMessageOnlyLogger.singleton().log(sqlResults.toString());
        if (pSqlStatementReport != null) {
            writeSqlStatementReport(pSqlStatementReport, sqlResults.toString());
        }
    }

    /**
     * Check for compile warnings. Warnings are printed to the console; a compile error that is not ignored is logged
     * as (WARNING) and an exception is thrown.
     * 
     * @param stmt Statement
     * @param currentSql SQL being run
     * @param ignoreErrors If this is flagged to true, compile errors are only printed instead of throwing exceptions.
     * @param ignoreCompileWarnings If this is flagged to true, compile errors are only printed instead of throwing
     * exceptions.
     * @throws SQLException If it fails
     * @throws FlexCheckedException If the compilation errors were not ignored to fail
     */
    public static void checkCompileWarnings(Statement stmt, String currentSql, boolean ignoreErrors, boolean ignoreCompileWarnings) throws SQLException, FlexCheckedException {
        final String methodName = "checkCompileWarnings";

        // Prints to standard output rather than the logger. Object errors are listed first, then
        // each chained warning.
        if (stmt.getWarnings() != null) {
            String sqlStrForLog = sqlForErrorMessage(currentSql);

            System.out.println();
            System.out.println("Compilation warning for " + sqlStrForLog);

            // The shortened single-line SQL is what the object-name lookup parses.
            List<String> errors = readDatabaseObjectWarnings(stmt.getConnection(), sqlStrForLog);
            if (FlexCommonUtils.isNotEmpty(errors)) {
                for (String error : errors) {
                    System.out.println("    " + error);
                }
            }

            // SQLWarning is iterable, so this walks the whole chain of warnings.
            for (Throwable throwable : stmt.getWarnings()) {
                SQLException warning = (SQLException) throwable;
                String sqlStateCodeMessage = "SQLState [" + warning.getSQLState() + "], ErrorCode [" + warning.getErrorCode() + "], Message [" + warning.getLocalizedMessage() + "]";
                if ("00000".equals(warning.getSQLState())) {
                    System.out.println("    Database warning: " + sqlStateCodeMessage);
                } else {
                    // Only SQLState "99999" with error code 17110 is treated as a compilation
                    // error. It fails the run unless either ignore flag is set, and every other
                    // warning is only printed.
                    if ("99999".equals(warning.getSQLState()) && warning.getErrorCode() == 17110) {
                        if( ignoreErrors || ignoreCompileWarnings ) {
                            System.out.println("    Database warning: " + sqlStateCodeMessage);
                        } else {
                            System.out.println();

                            LOG.logWarning(methodName, "Sql error code {0}, with message {1} was thrown.", warning.getErrorCode(), warning.getMessage());

                            throw new FlexCheckedException("Compilation error processing statement [" + sqlStrForLog + "]." + sqlStateCodeMessage, warning);
                        }

                    } else {
                        // all other warnings
                        System.out.println("    Database warning: " + sqlStateCodeMessage);
                    }
                }
            }

            System.out.println();

        }
    }

    private static String sqlForErrorMessage(String currentSql) {
        int counter = 0;
        StringBuilder sb = new StringBuilder();
        StringTokenizer t = new StringTokenizer(currentSql);
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            counter += token.length();
            sb.append(token);
            sb.append(' ');
            // The counter adds each token's length plus one for its separator, and the text is cut
            // only after a whole token. For example, tokens of 60 and 45 characters give 61, then
            // 107, so the result is the two tokens followed by "...".
            if (++counter >= 100) {
                sb.append("...");
                break;
            }
        }

        return sb.toString();
    }

    private static List<String> readDatabaseObjectWarnings(Connection pConnection, String pSingleLineSQL) {
        String methodName = "readDatabaseObjectWarnings";

        List<String> errors = new ArrayList<String>();
        try {
            // Only Oracle is supported for now
            String dbProductName = pConnection.getMetaData().getDatabaseProductName();
            // This is a substring match on the product name, while generateRunAsUserStatement
            // requires an exact "Oracle".
            if (dbProductName != null && dbProductName.toUpperCase().contains("ORACLE")) {
                String sql = pSingleLineSQL.toUpperCase();
                // Remove known preamble to sql name
                sql = sql.replace("CREATE OR REPLACE FORCE VIEW ", "");
                sql = sql.replace("CREATE OR REPLACE VIEW ", "");
                sql = sql.replace("CREATE OR REPLACE FUNCTION ", "");
                sql = sql.replace("CREATE OR REPLACE PACKAGE BODY ", "");
                sql = sql.replace("CREATE OR REPLACE PACKAGE ", "");
                sql = sql.replace("CREATE OR REPLACE TRIGGER ", "");
                sql = sql.replace("CREATE OR REPLACE PROCEDURE ", "");
                sql = sql.replace("CREATE OR REPLACE TYPE ", "");
                sql = sql.replace("CREATE OR REPLACE OBJECT TYPE ", "");
                sql = sql.replace("CREATE FORCE VIEW ", "");
                sql = sql.replace("CREATE VIEW ", "");
                sql = sql.replace("CREATE FUNCTION ", "");
                sql = sql.replace("CREATE PACKAGE BODY ", "");
                sql = sql.replace("CREATE PACKAGE ", "");
                sql = sql.replace("CREATE TRIGGER ", "");
                sql = sql.replace("CREATE PROCEDURE ", "");
                sql = sql.replace("CREATE TYPE ", "");
                sql = sql.replace("CREATE OBJECT TYPE ", "");

                String schemaAndObject = "";
                String schema = null;
                String name = null;
                // The object name is the first token left after prefix removal, ended by white space
                // or a parameter list's '(', and is matched in uppercase.
                StringTokenizer t = new StringTokenizer(sql, " \t\n\r\f(");
                if (t.hasMoreTokens()) {
                    schemaAndObject = t.nextToken();
                }

                List<String> parts = FlexCommonUtils.splitByDot(schemaAndObject);
                if (parts.size() == 1) {
                    // Name only
                    name = parts.get(0);
                } else if (!parts.isEmpty()) {
                    // Schema and name
                    schema = parts.get(0);
                    name = parts.get(1);
                }

                if (name != null) {
                    String errorSql = "select * from user_errors where name=? order by sequence";
                    errors = queryErrorTable(pConnection, "user_errors", errorSql, name, null);
                    // dba_errors is queried only when the name carried a schema prefix and
                    // user_errors returned nothing. A bare name consults user_errors alone.
                    if (FlexCommonUtils.isEmpty(errors) && schema != null) {
                        errorSql = "select * from dba_errors where name=? and owner=? order by sequence";
                        errors = queryErrorTable(pConnection, "dba_errors", errorSql, name, schema);
                    }
                }
            }

        } catch (Exception e) {
            LOG.logInfo(methodName, "Ignoring error in " + methodName + " : " + e);
        }

        return errors;
    }

    private static List<String> queryErrorTable(Connection pConnection, String pTableName, String pGetErrorsSQL, String name, String schema) {
        String methodName = "queryErrorTable";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> errors = new ArrayList<String>();
        try {
            stmt = pConnection.prepareStatement(pGetErrorsSQL);
            stmt.setString(1, name);
            // Binds the second parameter only when a schema is given, so a null schema must go
            // with SQL that has a single placeholder.
            if (schema != null) {
                stmt.setString(2, schema);
            }

            if (stmt.execute()) {
                rs = stmt.getResultSet();

                while (rs.next()) {
                    int line = rs.getInt("LINE");
                    int position = rs.getInt("POSITION");
                    String text = rs.getString("TEXT");

                    String error = "Error";
                    // A line or position of 0 omits the coordinates. Line 12 at position 5 gives
                    // "Error(12,5): <text>".
                    if (line > 0 && position > 0) {
                        error += "(" + line + "," + position + ")";
                    }
                    error += ": " + text;

                    errors.add(error);
                }
            }
        } catch (Exception e) {
            LOG.logInfo(methodName, "Unable to query errors from " + pTableName + " : " + e);
        } finally {
            FlexCommonUtils.closeJDBCResource(stmt);
            FlexCommonUtils.closeJDBCResource(rs);
        }

        return errors;
    }

    /**
     * Executes a SQL file
     * 
     * @param fileName Name of the file on disk
     * @param connection A database connection
     * @param printSqlToLog Should the SQL statement be printed to the log
     * @throws FlexCheckedException If the file cannot be parsed or executed
     */
    public static void executeFile(File fileName, Connection connection, boolean printSqlToLog) throws FlexCheckedException {
        final String methodName = "executeFile";
        LOG.logInfo(methodName, "Processing SQL file {0}", fileName);
        FlexSqlFile fsf = parseFlexSqlFile(fileName, connection);
        // No report file is written.
        executeFlexSqlFile(fsf, connection, printSqlToLog, null);
    }

    /**
     * Produces an Oracle SQL List for use in an In where clause.
     * 
     * @param listItems Array of String objects
     * @return A string with single quotes on each object, comma separated.
     */
    public static String oracleList(String[] listItems) {
        if (listItems == null) {
            // A null array yields an empty list "()" instead of failing.
            return "()";
        }
        return oracleList(Arrays.asList(listItems));
    }

    /**
     * Produces an Oracle SQL List for use in an In where clause.
     * 
     * @param listItems Collection of String objects
     * @return A string with single quotes on each object, comma separated.
     */
    public static String oracleList(Collection<String> listItems) {
        StringBuilder sb = new StringBuilder("(");
        if (FlexCommonUtils.isNotEmpty(listItems)) {
            for (String item : listItems) {
                // Null and empty items are skipped. Embedded single quotes are doubled.
                if (FlexCommonUtils.isNotEmpty(item)) {
                    sb.append("'");
                    sb.append(item.replaceAll("'", "''"));
                    sb.append("'");
                    sb.append(",");
                }
            }
            // A length above 1 means at least one item was appended, and the trailing comma is cut
            // before closing. For example, ["a", "", "O'Brien"] gives ('a','O''Brien'), and
            // all-empty input gives ().
            if (sb.length() > 1) {
                return sb.substring(0, sb.length() - 1) + ")";
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Generate the User environment switching statement for Postgres/Oracle/SQLserver for current schema.
     * 
     * @param pConnection A database connection
     * @param pUser User or schema to switch to
     * @return String
     * @throws FlexCheckedException If the database metadata cannot be read
     */
    private static String generateRunAsUserStatement(Connection pConnection, String pUser) throws FlexCheckedException {
        final String methodName = "generateRunAsUserStatement";
        LOG.logFinestEntering(methodName, pConnection, pUser);

        String databaseName;
        try {
            databaseName = pConnection.getMetaData().getDatabaseProductName();
            LOG.logFine(methodName, "Database Product Name {0}", databaseName);
        } catch (SQLException e) {
            throw new FlexCheckedException(e);
        }
        // Check the 3 OOTB database and associated client version of attributes for end user environment.
        if (DBMSOutput.ORACLE.equalsIgnoreCase(databaseName)) {
            return "ALTER SESSION SET current_schema=" + pUser;
        } else if (DBMSOutput.POSTGRESQL.equalsIgnoreCase(databaseName)) {
            return "SET SEARCH_PATH TO " + pUser;
        } else if (DBMSOutput.MS_SQL_SERVER.equalsIgnoreCase(databaseName)) {
            return "EXECUTE AS USER=" + pUser;
        } else {
            throw new FlexRuntimeException("Database type " + databaseName + " is not supported for RUN_AS_USER attribute");
        }
    }

    /**
     * Write SQL statement to output file for history. Errors should be ignored not to block processing.
     * 
     * @param pSqlStatementReport Report file to append to
     * @param pValue Text to append
     */
    private static void writeSqlStatementReport(File pSqlStatementReport, String pValue) {
        final String methodName = "writeSqlStatementReport";
        if (pSqlStatementReport != null) {
            try {
                // Appends in UTF-8. Failures are only warned about so that reporting never stops
                // SQL execution.
                FileUtils.write(pSqlStatementReport, pValue, "UTF-8", true);
            } catch (Exception e) {
                LOG.logWarning(methodName, "Ignore error writing sql statement report.", e);
            }
        }
    }

    /**
     * Turns off the DBMS output flag.
     */
    public void disableDBMSOutput() {
        showDBMSOutput = false;
    }

}
