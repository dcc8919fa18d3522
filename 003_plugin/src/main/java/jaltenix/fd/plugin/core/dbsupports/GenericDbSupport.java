package jaltenix.fd.plugin.core.dbsupports;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.flywaydb.core.internal.dbsupport.DbSupport;
import org.flywaydb.core.internal.dbsupport.JdbcTemplate;
import org.flywaydb.core.internal.dbsupport.Schema;
import org.flywaydb.core.internal.dbsupport.SqlStatementBuilder;

/**
 * DbSupport for a database Flyway does not know. Statements are split with Flyway's plain
 * SqlStatementBuilder, and the other answers are plain SQL-standard values. It keeps no fields of
 * its own, because DbSupport's constructor already calls doGetCurrentSchemaName.
 */
public class GenericDbSupport extends DbSupport {

    public GenericDbSupport(Connection pConnection) {
        super(new JdbcTemplate(pConnection, Types.NULL));
    }

    @Override
    public Schema getSchema(String pName) {
        return new GenericSchema(jdbcTemplate, this, pName);
    }

    @Override
    public SqlStatementBuilder createSqlStatementBuilder() {
        return new SqlStatementBuilder();
    }

    @Override
    public String getDbName() {
        return "generic";
    }

    @Override
    protected String doGetCurrentSchemaName() throws SQLException {
        return jdbcTemplate.getConnection().getSchema();
    }

    @Override
    protected void doChangeCurrentSchemaTo(String pSchema) throws SQLException {
        jdbcTemplate.getConnection().setSchema(pSchema);
    }

    @Override
    public String getCurrentUserFunction() {
        return "CURRENT_USER";
    }

    @Override
    public boolean supportsDdlTransactions() {
        return false;
    }

    @Override
    public String getBooleanTrue() {
        return "TRUE";
    }

    @Override
    public String getBooleanFalse() {
        return "FALSE";
    }

    /**
     * A delimited identifier, with embedded double quotes doubled.
     */
    @Override
    protected String doQuote(String pIdentifier) {
        return "\"" + pIdentifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean catalogIsSchema() {
        return false;
    }
}
