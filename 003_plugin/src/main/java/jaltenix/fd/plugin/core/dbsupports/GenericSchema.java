package jaltenix.fd.plugin.core.dbsupports;

import java.sql.SQLException;

import org.flywaydb.core.internal.dbsupport.JdbcTemplate;
import org.flywaydb.core.internal.dbsupport.Schema;
import org.flywaydb.core.internal.dbsupport.Table;
import org.flywaydb.core.internal.util.logging.Log;
import org.flywaydb.core.internal.util.logging.LogFactory;

/**
 * Schema for a generic database. Lookups (exists, empty, tables) throw IllegalArgumentException,
 * while create, drop and clean only log and return, so those calls finish without touching the
 * database.
 */
public class GenericSchema extends Schema<GenericDbSupport> {

    private static final Log LOG
            = LogFactory.getLog(GenericSchema.class);

    /**
     * Creates a new Generic Schema.
     *
     * @param jdbcTemplate The Jdbc Template for communicating with the DB.
     * @param dbSupport    The database specific support.
     * @param name         The name of the Schema.
     */
    public GenericSchema(JdbcTemplate jdbcTemplate, GenericDbSupport dbSupport, String name) {
        super(jdbcTemplate, dbSupport, name);
    }

    @Override
    protected boolean doExists() throws SQLException {
        // Throws rather than returning a guess, so any caller that checks existence fails here
        // instead of acting on a wrong answer.
        throw new IllegalArgumentException("Generic Database does not support doExists.");
    }

    @Override
    protected boolean doEmpty() throws SQLException {
        throw new IllegalArgumentException("Generic Database does not support doEmpty.");
    }

    @Override
    protected void doCreate() throws SQLException {
        // Unsupported; logged instead of failing.
        LOG.info("Generic Database does not support creating schemas. Schema not created: " + name);
    }

    @Override
    protected void doDrop() throws SQLException {
        // Unsupported; logged instead of failing.
        LOG.info("Generic Database does not support dropping schemas. Schema not dropped: " + name);
    }

    /**
     * No separator is added, so the schema name is appended directly after the period.
     */
    @Override
    protected void doClean() throws SQLException {
        // Unsupported; logged instead of failing.
        LOG.info("Generic Database does not support cleaning the schema." + name);
    }

    @Override
    protected Table[] doAllTables() throws SQLException {
        throw new IllegalArgumentException("Generic Database does not support listing all tables.");
    }

    /**
     * getTable is public and overridden directly, so it throws before any Table object is created.
     */
    @Override
    public Table getTable(String tableName) {
        throw new IllegalArgumentException("Generic Database does not support getting a table.");
    }
}
