package com.serotonin.m2m2.db;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.MemoryPointValueDao;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.db.upgrade.DBUpgrade;
import com.serotonin.m2m2.module.DatabaseSchemaDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;

/**
 * Stand-in core: the H2 database in the home folder, and the point value store (the core's in-memory one, or
 * the installed NoSQL proxy's when db.nosql.enabled is set in env.properties). Creates or upgrades each module's
 * tables (DatabaseSchemaDefinition), keeping its schema version in the system setting DATABASE_SCHEMA_<module>.
 */
public class DatabaseProxy {
    public enum DatabaseType {
        DERBY, H2, MSSQL, MYSQL, POSTGRES
    }

    private static final Log LOG = LogFactory.getLog(DatabaseProxy.class);
    private JdbcDataSource dataSource;
    private boolean terminated;
    private JdbcTemplate jdbcTemplate;
    private NoSQLProxy noSQLProxy;
    private final PointValueDao memoryPointValueDao = new MemoryPointValueDao(null);

    /** True where the database does not exist yet. */
    public boolean isNewInstall() {
        return !new File(Common.MA_HOME, "databases/core.mv.db").exists();
    }

    public void initialize() {
        dataSource = new JdbcDataSource() {
            @Override
            public synchronized Connection getConnection() throws SQLException {
                if (terminated)
                    throw new SQLException("The database is closed: " + getURL());
                return super.getConnection();
            }
        };
        dataSource.setURL("jdbc:h2:" + new File(Common.MA_HOME, "databases/core").getAbsolutePath());
        jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.execute("create table if not exists users (id int auto_increment primary key, "
                + "username varchar(40) not null unique, password varchar(255), email varchar(255), name varchar(255), "
                + "permissions varchar(255), disabled boolean default false, timezone varchar(50))");
        jdbcTemplate.execute("create table if not exists systemSettings (settingName varchar(64) primary key, "
                + "settingValue clob)");
        jdbcTemplate.execute("create table if not exists dataSources (id int auto_increment primary key, "
                + "xid varchar(100) not null unique, name varchar(255), dataSourceType varchar(40), data blob, "
                + "rtdata blob)");
        jdbcTemplate.execute("create table if not exists dataPoints (id int auto_increment primary key, "
                + "xid varchar(100) not null unique, dataSourceId int not null, data blob)");
        jdbcTemplate.execute("create table if not exists publishers (id int auto_increment primary key, "
                + "xid varchar(100) not null unique, publisherType varchar(40), data blob)");
        jdbcTemplate.execute("create table if not exists events (id int auto_increment primary key, "
                + "typeName varchar(32) not null, subtypeName varchar(32), typeRef1 int, typeRef2 int, "
                + "activeTs bigint, rtnApplicable char(1), rtnTs bigint, rtnCause int, alarmLevel int, message clob, "
                + "ackTs bigint, ackUserId int, alternateAckSource clob)");
        jdbcTemplate.execute("create table if not exists userEvents (eventId int not null, userId int not null, "
                + "silenced char(1), primary key (eventId, userId))");
        jdbcTemplate.execute("create table if not exists dataPointTags (dataPointId int not null, "
                + "tagKey varchar(255) not null, tagValue varchar(255), primary key (dataPointId, tagKey))");
        LOG.info("Database opened: " + dataSource.getURL());
        for (DatabaseSchemaDefinition def : ModuleRegistry.getDefinitions(DatabaseSchemaDefinition.class))
            installOrUpgrade(def);
        if (Common.envProps.getBoolean("db.nosql.enabled", false)) {
            noSQLProxy = NoSQLProxyFactory.instance.getProxy();
            if (noSQLProxy == null)
                throw new IllegalStateException("db.nosql.enabled is set but no module installed a NoSQL proxy");
            noSQLProxy.initialize();
            System.out.println("NoSQL point value store: " + noSQLProxy.getClass().getName());
        }
    }

    /**
     * Always answers H2 here, because this stub only opens an H2 database in the home folder; the
     * core answers the type of the database it was configured to use.
     */
    public DatabaseType getType() {
        return DatabaseType.H2;
    }

    private void installOrUpgrade(DatabaseSchemaDefinition def) {
        String key = "DATABASE_SCHEMA_" + def.getModule().getName();
        try {
            if (jdbcTemplate.queryForObject("select count(*) from information_schema.tables where upper(table_name)=?",
                    Integer.class, def.getNewInstallationCheckTableName().toUpperCase()) == 0) {
                try (InputStream in = def.getClass().getResourceAsStream(def.getInstallScript())) {
                    for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
                        if (!statement.trim().isEmpty())
                            jdbcTemplate.execute(statement);
                }
                SystemSettingsDao.instance.setValue(key, Integer.toString(def.getDatabaseSchemaVersion()));
                System.out.println("Created the tables of module " + def.getModule().getName());
                return;
            }
            int version = SystemSettingsDao.instance.getIntValue(key, 1);
            while (version < def.getDatabaseSchemaVersion()) {
                DBUpgrade upgrade = (DBUpgrade) Class.forName(def.getUpgradePackage() + ".Upgrade" + version)
                        .getDeclaredConstructor().newInstance();
                version = Integer.parseInt(upgrade.run());
                SystemSettingsDao.instance.setValue(key, Integer.toString(version));
                System.out.println("Upgraded the tables of module " + def.getModule().getName() + " to " + version);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Schema of module " + def.getModule().getName() + " failed", e);
        }
    }

    public void terminate() {
        if (noSQLProxy != null)
            noSQLProxy.shutdown();
        if (jdbcTemplate != null)
            synchronized (dataSource) {
                jdbcTemplate.execute("shutdown");
                terminated = true;
            }
    }

    public JdbcDataSource getDataSource() {
        return dataSource;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /** Runs an insert and answers the generated id. */
    public int insert(String sql, Object... args) {
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps;
        }, key);
        return key.getKey().intValue();
    }

    public NoSQLProxy getNoSQLProxy() {
        return noSQLProxy;
    }

    public PointValueDao newPointValueDao() {
        return noSQLProxy != null ? noSQLProxy.createPointValueDao() : memoryPointValueDao;
    }
}
