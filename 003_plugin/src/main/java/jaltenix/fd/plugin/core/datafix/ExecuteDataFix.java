/*
 * Reads a data fix described in XML, checks it against a schema, binds it to a DataFix object and
 * runs its SQL as one JDBC transaction. execute fixes the order of steps: schema check,
 * unmarshalling, input check, choice of credentials from workflow properties, connection with
 * auto-commit off, backup SQL, pre-validation, fix SQL, post-validation, then commit. Any failure
 * in those database steps rolls back and reaches the caller as a FlexCheckedException. The fix
 * step stores its total affected row count in an instance field that post-validation's "Update
 * Count" checks read, so the object carries state from one step to the next. Each validation picks
 * its operator set by environment code, with a "Default" entry as fallback, and compares one
 * integer result against it.
 */
package jaltenix.fd.plugin.core.datafix;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.jaxb.datafix.DataFix;
import jaltenix.fd.plugin.core.jaxb.datafix.Environment;
import jaltenix.fd.plugin.core.jaxb.datafix.Operators;
import jaltenix.fd.plugin.core.jaxb.datafix.Validation;
import jaltenix.fd.plugin.core.model.FlexSqlFile;
import jaltenix.fd.plugin.core.model.FlexSqlStatement;
import jaltenix.fd.plugin.core.utils.FlexSqlUtils;
import jaltenix.fd.plugin.core.utils.VerifyXML;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Executes a data fix against a database
 * 
 */
public class ExecuteDataFix {
    /* Member Variables */

    /** Simple str var for the current classname, used for logging */
    private static final String CLZ_NAM = ExecuteDataFix.class.getName();
    /** The logger object used for all logging activities in this class */
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    /**
     * Sum of the row counts that executeUpdate returned for all fix statements. executeDataFix
     * sets it and validate reads it for "Update Count" checks. It stays null until a fix step has
     * finished on this instance, and each finished fix step overwrites it.
     */
    private Integer mUpdateNumRows = null;

    /* Methods */

    /**
     * Executes the command
     * 
     * @param pInputs
     *            - configuration inputs for the datafix operation
     * @param pExecContext
     *            - execution context used to gather information for connecting to the database
     * 
     * @throws FlexCheckedException - when errors occur
     */
    public void execute(DataFixConfig pInputs, WorkflowExecutionContext pExecContext) throws FlexCheckedException {
        // The XML is checked against the schema before it is unmarshalled. Inputs are checked only
        // after unmarshalling, because validateInputs needs the property names held by the DataFix
        // bean.
        final String methodNam = "execute";
        LOG.logFinestEntering(methodNam);

        /* Validate the datafix xml contents */
        validateXML(pInputs.getXml(), pExecContext);

        /* Create the bean based on the XML */
        final DataFix dataFix = getDataFixObjectFromXML(pInputs.getXml());

        /* Validate inputs */
        validateInputs(pInputs, dataFix);

        /* Finish setting up our connection to the database */
        String dbUser = pInputs.getUser();
        String dbUrl = pInputs.getUrl();
        String dbPass = pInputs.getPassword();

        /* Get/process user, connect string, and password */
        if (FlexCommonUtils.isNotEmpty(dataFix.getUserProperty())) {
            // A property named in the XML takes precedence over the matching pInputs value. For
            // example, if pInputs has a user and the XML names a userProperty, the property's
            // value for the current instance code is used. An empty name counts as absent here, so
            // the pInputs value stays in use.
            dbUser = pExecContext.getPropertyValue(pExecContext.getInstance().getCode(),
                dataFix.getUserProperty()).toString();
        }
        if (FlexCommonUtils.isNotEmpty(dataFix.getConnectStringProperty())) {
            dbUrl = pExecContext.getPropertyValue(pExecContext.getInstance().getCode(),
                dataFix.getConnectStringProperty()).toString();
        }
        if (FlexCommonUtils.isNotEmpty(dataFix.getPasswordProperty())) {
            dbPass = pExecContext.getPropertyValue(pExecContext.getInstance().getCode(),
                dataFix.getPasswordProperty()).toString();
        }

        // The connection is opened outside the try block, so a connect failure is thrown straight
        // from createDatabaseConnection and there is nothing to roll back or close.
        final Connection conn = createDatabaseConnection(dbUrl, dbUser, dbPass);

        // The steps share one uncommitted transaction and run in a fixed order. Backup runs first.
        // Pre-validation runs before the fix changes any data. Post-validation runs last because
        // its "Update Count" check reads the row total that the fix step stores. Commit is reached
        // only if every step returns normally.
        try {
            LOG.logInfo(methodNam, "Beginning execution of data fix with description {0}", dataFix.getDescription());
            /* Run backup SQL statements that may be provided in datafix xml */
            runBackupSQL(dataFix, conn, pExecContext);
            /* Do simple pre validation for comparing against simple constants */
            preValidate(dataFix, conn, pExecContext.getEnvironment().getCode());

            /* Execute the data fix */
            executeDataFix(dataFix, conn, pExecContext);
            /* Do validation checks following datafix execution */
            postValidate(dataFix, conn, pExecContext.getEnvironment().getCode());
            /* Commit the statements - if we get this far */
            conn.commit();
            LOG.logInfo(methodNam, "Data fix statement(s) committed");
        }
        catch (Throwable t) {
            // Catching Throwable means runtime exceptions and errors also cause a rollback. A
            // failure of the rollback itself is only logged, so the caller still receives the
            // original failure and not the rollback error.
            try {
                conn.rollback();
                LOG.logInfo(methodNam, "Transaction rolled back.");
            }
            catch (SQLException e) {
                final String msg = String.format("Failure rolling back transaction for database %s.", pInputs.getUrl());
                LOG.logWarning(methodNam, msg, e);
            }

            // A FlexCheckedException keeps its own message and code. Anything else, such as a
            // SQLException from executeDataFix or from commit, is wrapped with a generic message
            // and keeps the original as its cause.
            if (t instanceof FlexCheckedException) {
                throw (FlexCheckedException) t;
            }
            else {
                throw new FlexCheckedException("Data Fix failed.", t);
            }
        }
        finally {
            // This runs after either commit or rollback, so the connection is released on both the
            // success and the failure path.
            FlexCommonUtils.closeJDBCResource(conn);
        }

        LOG.logFinestExiting(methodNam);
    }

    /**
     * User, password and connect string must each come from pInputs or from a property named in
     * the XML. Only null counts as missing here, while execute treats an empty property name as
     * absent. All three failures share the code FDCR-00200.
     */
    private void validateInputs(DataFixConfig pInputs, DataFix pDataFix) throws FlexCheckedException {
        if (pInputs.getUrl() == null && pDataFix.getConnectStringProperty() == null) {
            throw new FlexCheckedException("FDCR-00200",
                "Connection String is required in Data Fix XML (or project file attribute for JDBC) but not defined.");
        }
        if (pInputs.getUser() == null && pDataFix.getUserProperty() == null) {
            throw new FlexCheckedException("FDCR-00200",
                "User property is required either in file or as project file attribute but not defined.");
        }
        if (pInputs.getPassword() == null && pDataFix.getPasswordProperty() == null) {
            throw new FlexCheckedException("FDCR-00200",
                "Password property is required either in file or as project file attribute but not defined.");
        }
    }

    private Connection createDatabaseConnection(String pUrl, String pUser, String pPass) throws FlexCheckedException {
        final String methodNam = "createDatabaseConnection";
        LOG.logFinestEntering(methodNam);

        Connection conn = null;

        LOG.logInfo(methodNam, "Connecting to database {0} with user {1}", pUrl, pUser);
        try {
            conn = DriverManager.getConnection(pUrl, pUser, pPass);
            // Auto-commit is turned off straight after connecting, so backup, fix and validation
            // statements stay uncommitted until execute commits or rolls back.
            conn.setAutoCommit(false);
        }
        catch (SQLException e) {
            // The SQLException is wrapped in a message that names the URL and user, so the caller
            // can see which target failed. The password is never included in the message.
            final String msg = String.format("Unable to connect to database %s with user %s", pUrl, pUser);
            throw new FlexCheckedException(msg, e);
        }

        LOG.logFinestExiting(methodNam);
        return conn;
    }

    private void validateXML(String pDatafixXml, WorkflowExecutionContext pExecContext) throws FlexCheckedException {
        final String methodNam = "validateXML";
        LOG.logFinestEntering(methodNam);
        InputStream xsdStream = null;
        try {
            // The schema is read from an absolute classpath path, so it is resolved from the
            // classpath root no matter which class does the lookup.
            xsdStream = FlexCommonUtils.class.getResourceAsStream(
                "/jaltenix/fd/plugin/core/jaxb/DataFix.xsd");
            final Integer errorCount = VerifyXML.validateAgainstXSD(new StreamSource(new StringReader(pDatafixXml)),
                new StreamSource(xsdStream));
            // Any result other than zero stops processing before unmarshalling. The exception
            // message does not list the individual errors.
            if (errorCount != 0) {
                throw new FlexCheckedException("Error validating data fix XML");
            }
        }
        finally {
            // Closing the stream in finally releases it even when validation throws.
            FlexCommonUtils.closeInputStream(xsdStream);
        }

    }

    private DataFix getDataFixObjectFromXML(String pDatafixXml) throws FlexCheckedException {
        JAXBContext context;
        DataFix jaxbObj = null;
        try {
            // A new JAXBContext is built on every call. The unmarshalled root is cast to DataFix,
            // so the root element of the XML must bind to that class.
            context = JAXBContext.newInstance(DataFix.class);

            Unmarshaller un = context.createUnmarshaller();

            StringReader dataFixReader = new StringReader(pDatafixXml);

            jaxbObj = (DataFix) un.unmarshal(dataFixReader);
        }
        catch (JAXBException e) {
            throw new FlexCheckedException("Unable to parse data fix xml file", e);
        }
        return jaxbObj;
    }

    /**
     * <h4>Description</h4> Executes backup statement(s) if defined before executing data fix SQL.
     * 
     * @param pDataFix
     *            The data fix object containing the backup SQL statements
     */
    private void runBackupSQL(DataFix pDataFix, Connection pConn, WorkflowExecutionContext pExecContext)
            throws FlexCheckedException {
        final String methodNam = "runBackupSQL";
        LOG.logFinestEntering(methodNam);
        Statement stmt = null;

        try {
            stmt = pConn.createStatement();

            String backupSql = pDataFix.getBackupSQL();
            // Literal occurrences of the project version in the backup SQL are rewritten with
            // underscores. For example, with FD_PROJECT_VERSION "2.1.0", the text "_2.1.0" becomes
            // "_2_1_0". The dot is escaped because replaceAll takes a regex, in which a bare dot
            // matches any character. String.replace then swaps the literal version text. Unlike
            // the credential lookups, this property is read without an instance code.
            if (backupSql.contains(pExecContext.getPropertyValue("FD_PROJECT_VERSION").toString())) {
                final String version = pExecContext.getPropertyValue("FD_PROJECT_VERSION").toString();
                final String replacedVersion = version.replaceAll("\\.", "_");
                backupSql = backupSql.replace(version, replacedVersion);
            }

            // The backup SQL is written to a file in the workflow temp directory, because
            // FlexSqlUtils.parseFlexSqlFile reads from a File. The parsed statements then run one
            // by one through a single Statement.
            File backupSqlFile = new File(pExecContext.getTempDirectory(), "backupsql.sql");

            List<String> backupStmt = new ArrayList<>();
            backupStmt.add(backupSql);
            FlexFileUtils.write(backupSqlFile, backupStmt);

            final FlexSqlFile parsedSqlFile = FlexSqlUtils.parseFlexSqlFile(backupSqlFile, pConn);

            for (FlexSqlStatement sqlStmt : parsedSqlFile.getStatements()) {

                LOG.logInfo(methodNam, "backing up table using {0}", sqlStmt);

                // Backup statements run on the caller's connection, inside the transaction that
                // execute controls. Their SQLExceptions are wrapped here, while executeDataFix
                // lets them propagate.
                final Integer rowCount = stmt.executeUpdate(sqlStmt.getSqlStatement());
                LOG.logInfo(methodNam, "Executed backup statement impacting {0} rows.", rowCount);
            }
        }
        catch (SQLException e) {
            throw new FlexCheckedException("Error while executing backup SQL statement(s)", e);
        }
        finally {
            FlexCommonUtils.closeJDBCResource(stmt);
        }

        LOG.logFinestExiting(methodNam);
    }

    /**
     * <h4>Description</h4> Executes the data fix SQL.
     * 
     * @param pDataFix
     *            The data fix object containing the fix SQL statements
     */
    private void executeDataFix(DataFix pDataFix, Connection pConn, WorkflowExecutionContext pExecContext)
            throws SQLException, FlexCheckedException {
        final String methodNam = "executeDataFix";
        LOG.logFinestEntering(methodNam, pDataFix.getFixSQL());

        // The Statement is created before the try block. If creation fails, the SQLException goes
        // straight back to execute, which rolls back.
        final Statement stmt = pConn.createStatement();

        try {
            /* Execute the fix */
            File fixSqlFile = new File(pExecContext.getTempDirectory(), "fixsql.sql");

            List<String> dataFixStmt = new ArrayList<>();
            dataFixStmt.add(pDataFix.getFixSQL());
            FlexFileUtils.write(fixSqlFile, dataFixStmt);
            final FlexSqlFile parsedSqlFile = FlexSqlUtils.parseFlexSqlFile(fixSqlFile, pConn);

            // Update counts from all statements are summed, and the running total is logged after
            // each one. For example, two statements affecting 3 and 4 rows give 7. A statement for
            // which executeUpdate returns 0 adds nothing.
            Integer rowCount = 0;

            for (FlexSqlStatement sqlStmt : parsedSqlFile.getStatements()) {

                LOG.logInfo(methodNam, "Executing statement: {0}", sqlStmt.getSqlStatement());

                rowCount += stmt.executeUpdate(sqlStmt.getSqlStatement());

                LOG.logInfo(methodNam, "Updated row count: {0}", rowCount);
            }

            LOG.logInfo(methodNam, "Data fix executed, with {0} rows inserted/updated/deleted.", rowCount);
            // The total is stored only after every statement has succeeded. A failure partway
            // through leaves the field at its previous value.
            mUpdateNumRows = rowCount;
        }
        finally {
            FlexCommonUtils.closeJDBCResource(stmt);
        }

        LOG.logFinestExiting(methodNam);
    }

    /**
     * <h4>Description</h4> Executes validationSQL if defined before executing data fix.
     * 
     * @param pDataFix
     *            The data fix object containing the validations
     */
    private void preValidate(DataFix pDataFix, Connection pConn, String pEnvCode) throws FlexCheckedException {
        final String methodNam = "preValidate";
        LOG.logFinestEntering(methodNam);

        // Only the "Before" operators are checked here, against the data as it is before the fix
        // runs.
        final List<Validation> validations = pDataFix.getValidations().getValidationList();
        try {
            for (Validation validation : validations) {
                LOG.logInfo(methodNam, "Executing data fix validation with description {0}",
                    validation.getDescription());

                final List<Environment> environments = validation.getEnvironmentList();
                Boolean environmentFound = false;
                Environment defaultEnv = null;
                for (Environment environment : environments) {
                    // Environment codes match without regard to case, and every matching entry is
                    // checked. A "Default" entry is kept aside and used only when no entry
                    // matched; if there are several, the last one wins. For example, with env
                    // "QA", an entry "qa" is used over "Default". With env "PROD", only "Default"
                    // is used. If neither exists, an exception is thrown.
                    if (pEnvCode.equalsIgnoreCase(environment.getEnvironmentCode())) {
                        environmentFound = true;
                        if (environment.getBefore() != null) {
                            validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                                environment.getBefore(), pEnvCode, "Before");
                        }
                    }
                    else if (environment.getEnvironmentCode().equalsIgnoreCase("Default")) {
                        defaultEnv = environment;
                    }
                }
                if (!environmentFound && defaultEnv != null) {
                    if (defaultEnv.getBefore() != null) {
                        validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                            defaultEnv.getBefore(), pEnvCode, "Before");
                    }
                }
                else if (!environmentFound && defaultEnv == null) {
                    final String msg = String.format(
                        "No values were found for %s environment and no default environment provided for validation",
                        pEnvCode);
                    throw new FlexCheckedException(msg);
                }
            }
        }
        catch (SQLException e) {
            // SQLExceptions from the validation query are wrapped here. A FlexCheckedException
            // from validate passes through unchanged.
            throw new FlexCheckedException("Exception while running validation sql", e);
        }

        LOG.logFinestExiting(methodNam);
    }

    /**
     * Uses the same environment selection as preValidate, but with the "After" and "Update Count"
     * operators. "Update Count" reads the stored row total, so this must run after executeDataFix.
     */
    private void postValidate(DataFix pDataFix, Connection pConn, String pEnvCode) throws FlexCheckedException {
        final String methodNam = "postValidate";
        LOG.logFinestEntering(methodNam);

        final List<Validation> validations = pDataFix.getValidations().getValidationList();
        try {
            for (Validation validation : validations) {
                LOG.logInfo(methodNam, "Executing data fix validation with description {0}",
                    validation.getDescription());
                final List<Environment> environments = validation.getEnvironmentList();
                Boolean environmentFound = false;
                Environment defaultEnv = null;
                for (Environment environment : environments) {
                    if (pEnvCode.equalsIgnoreCase(environment.getEnvironmentCode())) {
                        environmentFound = true;
                        if (environment.getAfter() != null) {
                            validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                                environment.getAfter(), pEnvCode, "After");
                        }
                        // The "After" and "Update Count" checks are independent. Both can run for
                        // the same entry, with "After" first.
                        if (environment.getUpdateCount() != null) {
                            validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                                environment.getUpdateCount(), pEnvCode, "Update Count");
                        }
                    }
                    else if (environment.getEnvironmentCode().equalsIgnoreCase("Default")) {
                        defaultEnv = environment;
                    }
                }
                if (!environmentFound && defaultEnv != null) {
                    if (defaultEnv.getAfter() != null) {
                        validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                            defaultEnv.getAfter(), pEnvCode, "After");
                    }
                    if (defaultEnv.getUpdateCount() != null) {
                        validate(pConn, pDataFix.getDescription(), validation.getValidationSQL(),
                            defaultEnv.getUpdateCount(), pEnvCode, "Update Count");
                    }
                }
                else if (!environmentFound && defaultEnv == null) {
                    final String msg = String.format(
                        "No values were found for %s environment and no default environment provided for validation",
                        pEnvCode);
                    throw new FlexCheckedException(msg);
                }
            }
        }
        catch (SQLException e) {
            throw new FlexCheckedException("Exception while running validation sql", e);
        }

        LOG.logFinestExiting(methodNam);
    }

    /**
     * The operators that are set are checked in a fixed order: equals, notEquals, greaterThan,
     * greaterThanEqual, lessThan, lessThanEqual. The first failure throws. Every operator that is
     * set must hold, so greaterThan 0 together with lessThanEqual 10 accepts results 1 through 10.
     */
    private void validate(Connection pConn, String pDescription, String pValidationSQL, Operators pOperators,
            String pEnvCode, String pValidationType)
            throws SQLException, FlexCheckedException {
        final String methodNam = "validate";
        LOG.logFinestEntering(methodNam);
        Statement stmt = null;
        try {

            Integer valResult = null;
            // "Update Count" runs no SQL, and the validation SQL may be empty for it. It uses the
            // row total stored by the fix step. Every other type requires validation SQL.
            if (pValidationType.equals("Update Count")) {
                valResult = mUpdateNumRows;
            }
            else {
                if (FlexCommonUtils.isEmpty(pValidationSQL)) {
                    throw new FlexCheckedException(String.format(
                        "Validation %s requires validation SQL statement in Data Fix XML.",
                        pDescription));
                }

                stmt = pConn.createStatement();
                LOG.logFinest(methodNam, "Created statement: {0}", pValidationSQL);
                // Only the first column of the first row is read, as an int. For example, a SELECT
                // COUNT(*) that returns 12 gives 12, and any further rows or columns are ignored.
                // Under JDBC, closing the Statement in finally also closes this ResultSet.
                final ResultSet resultSet = stmt.executeQuery(pValidationSQL);
                resultSet.next();
                valResult = resultSet.getInt(1);
                LOG.logFinest(methodNam, "Executed validation stmt. Result: {0}", valResult);

            }
            String errorMsg = "";
            if (pOperators.getEquals() != null) {
                if (!pOperators.getEquals().equals(valResult)) {
                    errorMsg = String.format(
                        "%s validation check failed for %s environment - Expected %s but actual was %s",
                        pValidationType,
                        pEnvCode,
                        pOperators.getEquals(),
                        valResult);
                    throw new FlexCheckedException(errorMsg);
                }
            }

            if (pOperators.getNotEquals() != null) {
                if (pOperators.getNotEquals().equals(valResult)) {
                    errorMsg = String.format(
                        "%s validation check failed for %s environment - Expected not equal to %s",
                        pValidationType,
                        pEnvCode,
                        pOperators.getNotEquals(),
                        pDescription);
                    throw new FlexCheckedException(errorMsg);
                }
            }

            // Each bound is strict or inclusive exactly as named. For example, a result of 5 with
            // greaterThan 5 fails with "Expected greater than 5 but actual was 5", while
            // greaterThanEqual 5 passes.
            if (pOperators.getGreaterThan() != null) {
                if (!(valResult > pOperators.getGreaterThan())) {
                    errorMsg = String
                        .format(
                            "%s validation check failed for %s environment - Expected greater than %s but actual was %s",
                            pValidationType,
                            pEnvCode,
                            pOperators.getGreaterThan(),
                            valResult);
                    throw new FlexCheckedException(errorMsg);
                }
            }

            if (pOperators.getGreaterThanEqual() != null) {
                if (!(valResult >= pOperators.getGreaterThanEqual())) {
                    errorMsg = String
                        .format(
                            "%s validation check failed for %s environment - Expected greater than or equal to %s but actual was %s",
                            pValidationType,
                            pEnvCode,
                            pOperators.getGreaterThanEqual(),
                            valResult);
                    throw new FlexCheckedException(errorMsg);
                }
            }

            if (pOperators.getLessThan() != null) {
                if (!(valResult < pOperators.getLessThan())) {
                    errorMsg = String
                        .format(
                            "%s validation check failed for %s environment - Expected less than %s but actual was %s",
                            pValidationType,
                            pEnvCode,
                            pOperators.getLessThan(),
                            valResult);
                    throw new FlexCheckedException(errorMsg);
                }
            }

            if (pOperators.getLessThanEqual() != null) {
                if (!(valResult <= pOperators.getLessThanEqual())) {
                    errorMsg = String
                        .format(
                            "%s validation check failed for %s environment - Expected less than or equal to %s but actual was %s",
                            pValidationType,
                            pEnvCode,
                            pOperators.getLessThanEqual(),
                            valResult);
                    throw new FlexCheckedException(errorMsg);
                }
            }
        }
        finally {
            // The Statement is closed even when a check throws. It stays null on the "Update
            // Count" path, because no query runs there.
            FlexCommonUtils.closeJDBCResource(stmt);
        }
        LOG.logFinestExiting(methodNam);
    }
}
