/*
 * Seeds a home directory as an install at excelReports schema version 1, starts the platform on
 * it, and checks what the start-up upgrade leaves behind. start() writes the settings files, puts
 * a legacy.xlsx under the module's web/templates folder, and builds the old tables straight
 * through H2 JDBC with one template row. All of this happens before Main.start, so the upgrade
 * finds that state on its first run. The single test then reads the results back through the
 * running database proxy, the template DAO and the file system.
 */
package com.tallaren.mango.excelreports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.Main;
import com.serotonin.util.SerializationHelper;
import com.tallaren.mango.excelreports.dao.ExcelReportTemplateDao;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;

/** An install at schema version 1 (templates in the module's web/templates folder) is upgraded at start-up. */
public class ExcelReportsUpgradeTest {
    /**
     * Static, so JUnit creates one directory for the whole class; start(), the test and the
     * upgrade all work inside it.
     */
    @TempDir
    static File home;

    @BeforeAll
    static void start() throws Exception {
        Files.writeString(new File(home, "env.properties").toPath(), "web.port=0\ndb.nosql.enabled=false\n");
        File config = new File(home, "config.json");
        Files.writeString(config.toPath(), "{\"users\": [{\"username\": \"admin\", \"password\": \"admin\", \"permissions\": \"superadmin\"}]}");
        // This is the folder version 1 kept templates in, and the test later requires this file to
        // be gone.
        File legacy = new File(home, "web/modules/excelReports/web/templates/legacy.xlsx");
        legacy.getParentFile().mkdirs();
        // Three arbitrary bytes: only where the file ends up is checked, never its contents.
        Files.write(legacy.toPath(), new byte[] { 1, 2, 3 });
        ExcelReportTemplateVO vo = new ExcelReportTemplateVO();
        vo.setTimeSeries(new ArrayList<>());
        // The test reads this row back through Common.databaseProxy, so the platform has to open
        // this same H2 file under databases/core.
        try (Connection c = DriverManager.getConnection("jdbc:h2:" + new File(home, "databases/core").getAbsolutePath());
                Statement s = c.createStatement()) {
            s.execute("create table systemSettings (settingName varchar(64) primary key, settingValue clob)");
            // Version '1' is what makes start-up run the upgrades; the test expects '3'
            // afterwards.
            s.execute("insert into systemSettings values ('DATABASE_SCHEMA_excelReports', '1')");
            s.execute("create table excelReportTemplates (id int not null auto_increment primary key, data longvarbinary not null, "
                    + "xid varchar(50), name varchar(255), userId int, editPermission varchar(255), reportReadPermission varchar(255), "
                    + "filename varchar(255), preventPurge char(1), schedule char(1), scheduleCron varchar(255), email char(1), "
                    + "zipData char(1), emailTemplateFilename varchar(255))");
            s.execute("create table excelReports (id int not null auto_increment primary key, data longvarbinary not null, "
                    + "xid varchar(50), name varchar(255), state int, errorMessage varchar(512), userId int, readPermission varchar(255), "
                    + "reportTemplateId int, filename varchar(255), reportRunTimestamp bigint, reportRunDuration bigint, "
                    + "recordCount int, preventPurge char(1))");
            // The filename 'legacy.xlsx' matches the file written above, and the columns left out
            // stay null.
            try (PreparedStatement p = c.prepareStatement("insert into excelReportTemplates (data, xid, name, filename, "
                    + "preventPurge, schedule, email, zipData) values (?, 'XLT_old', 'Old', 'legacy.xlsx', 'N', 'N', 'N', 'N')")) {
                p.setBytes(1, SerializationHelper.writeObject(vo));
                p.executeUpdate();
            }
        }
        // Called last, once every table, row and file above exists.
        Main.start(home, config);
    }

    @AfterAll
    static void stop() {
        Main.stop();
    }

    @Test
    public void upgradesOneAndTwoRunAndMoveTheTemplatesIntoTheFileStore() {
        JdbcTemplate db = Common.databaseProxy.getJdbcTemplate();
        assertEquals("3", db.queryForObject(
                "select settingValue from systemSettings where settingName='DATABASE_SCHEMA_excelReports'", String.class));
        // H2 keeps unquoted identifiers in upper case, so the lookup uses EXCELREPORTS and XID.
        // 'NO' means the upgrade made the xid column NOT NULL, unlike the nullable column created
        // above.
        assertEquals("NO", db.queryForObject("select is_nullable from information_schema.columns "
                + "where table_name='EXCELREPORTS' and column_name='XID'", String.class));
        ExcelReportTemplateVO old = ExcelReportTemplateDao.getInstance().getByXid("XLT_old");
        assertEquals("EXCEL_REPORT_TEMPLATES", old.getFileStoreName());
        assertTrue(new File(home, "filestore/EXCEL_REPORT_TEMPLATES/legacy.xlsx").isFile());
        // Together with the previous check, this requires the file to be moved, not copied.
        assertFalse(new File(home, "web/modules/excelReports/web/templates/legacy.xlsx").exists());
    }
}
