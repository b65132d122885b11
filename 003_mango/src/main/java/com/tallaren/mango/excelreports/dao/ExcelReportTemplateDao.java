/*
 * Persists Excel report templates. Each row holds the whole template serialized into a binary
 * column, alongside separate columns for fields that can be queried. voToObjectArray, the row
 * mapper and getPropertyTypeMap all rely on one shared column order. Queries left-join users so
 * the owner's username can be selected and used as a property. Delete and update also remove the
 * template's spreadsheet file from disk once no remaining row refers to its file store and
 * filename. A demo template built from two fixed point xids can also be produced. The DAO is a
 * Spring bean and is looked up from the runtime context on first use.
 */
package com.tallaren.mango.excelreports.dao;

import com.tallaren.mango.db.query.JoinClause;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.vo.EventRange;
import com.tallaren.mango.excelreports.vo.ExcelReportTemplateVO;
import com.tallaren.mango.excelreports.vo.ExcelReportTimeSeries;
import com.tallaren.mango.excelreports.vo.PointRange;
import com.tallaren.mango.util.LazyInitSupplier;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.db.pair.IntStringPair;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.web.dwr.beans.RecipientListEntryBean;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.util.SerializationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionStatus;

@Repository()
public class ExcelReportTemplateDao extends AbstractDao<ExcelReportTemplateVO> {

    public static final String TABLE_NAME = "excelReportTemplates";

    private ExcelReportTemplateDao() {
        // The "ert" alias given here must match the alias in the join condition of getJoins.
        super("EXCEL_REPORT_TEMPLATE", "ert",
                new String[] { "u.username" }, false,
                new TranslatableMessage("internal.monitor.EXCEL_REPORT_TEMPLATE_COUNT"));
    }

    /**
     * The instance is the Spring-managed bean rather than a new object; a missing bean fails fast
     * with ShouldNeverHappenException.
     */
    private static final LazyInitSupplier<ExcelReportTemplateDao> springInstance = new LazyInitSupplier<>(() -> {
        ExcelReportTemplateDao o = Common.getRuntimeContext().getBean(ExcelReportTemplateDao.class);
        if(o == null) {
            throw new ShouldNeverHappenException("DAO not initialized in Spring Runtime Context");
        }else {
            return o;
        }
    });

    public static ExcelReportTemplateDao getInstance() {
        return springInstance.get();
    }

    @Override
    protected List<JoinClause> getJoins() {
        List<JoinClause> joins = new ArrayList<>();
        // A left join lets templates load even when userId matches no user; the username is then
        // null.
        joins.add(new JoinClause("LEFT JOIN ","users","u","ert.userId = u.id"));
        return joins;
    }
    
    //Create a default demo report model
    public ExcelReportTemplateVO createDefaultTemplate(int id, String xid, String name, String filename) {
        
        //Get the hard coded data points
        DataPointVO voltagePoint = DataPointDao.getInstance().getByXid("voltage");
        // Returns null instead of a partial template when either fixed point, or the user below,
        // cannot be found.
        if(voltagePoint == null) {
            return null;
        }
        DataPointVO temperaturePoint = DataPointDao.getInstance().getByXid("temperature");
        if(temperaturePoint == null) {
            return null;
        }
        
        ExcelReportTemplateVO vo = new ExcelReportTemplateVO();
        vo.setName(name);
        vo.setXid(xid);
        User user = UserDao.getInstance().getUser("admin");
        if(user == null) {
            return null;
        }
        vo.setUserId(user.getId());
        vo.setFilename(filename);
        vo.setFileStoreName("EXCEL_REPORT_TEMPLATES");

        vo.setSchedule(false);
        // A cron expression is stored even though scheduling is off, so switching scheduling on
        // later has a value to use.
        vo.setScheduleCron("0 0/5 * * ?");
        vo.setEmail(true);
        vo.setPostProcessingScript("");
        vo.setEmailModelScript("");
        
        //Recipients
        List<RecipientListEntryBean> recipients = new ArrayList<>();
        RecipientListEntryBean recipient = new RecipientListEntryBean();
        recipient.setReferenceAddress("nobody@nowhere.com");
        recipient.setRecipientType(EmailRecipient.TYPE_ADDRESS);
        recipients.add(recipient);
        
        vo.setRecipients(recipients);
        vo.setZipData(false);
        
        
        //Time Series
        List<ExcelReportTimeSeries> timeSeries = new ArrayList<>();
        vo.setTimeSeries(timeSeries);
        
        // The first series covers one whole previous month with no rollup set. Its four point
        // ranges reuse the same two points under different named ranges.
        ExcelReportTimeSeries lastMonth = new ExcelReportTimeSeries();
        lastMonth.setName("Previous Month");
        lastMonth.setDateRangeType(ExcelReportTimeSeries.DATE_RANGE_TYPE_RELATIVE);
        lastMonth.setRelativeDateType(ExcelReportTimeSeries.RELATIVE_DATE_TYPE_PREVIOUS);
        lastMonth.setPeriodCount(1);
        lastMonth.setPeriodType(Common.TimePeriods.MONTHS);
        lastMonth.setNamedRange("last_month_time");

        //Last Month Points
        List<PointRange> lastMonthPoints = new ArrayList<>();
        PointRange pr = new PointRange();
        pr.setDataPointId(voltagePoint.getId());
        pr.setNamedRange("last_month_voltage");
        lastMonthPoints.add(pr);
        pr = new PointRange();
        pr.setDataPointId(temperaturePoint.getId());
        pr.setNamedRange("last_month_current");
        lastMonthPoints.add(pr);
        pr = new PointRange();
        pr.setDataPointId(voltagePoint.getId());
        pr.setNamedRange("voltage");
        lastMonthPoints.add(pr);
        pr = new PointRange();
        pr.setDataPointId(temperaturePoint.getId());
        pr.setNamedRange("current");
        lastMonthPoints.add(pr);
        lastMonth.setPoints(lastMonthPoints);

        //Last Month Events
        List<EventRange> lastMonthEvents = new ArrayList<>();
        lastMonth.setEvents(lastMonthEvents);
        
        timeSeries.add(lastMonth);
        
        // The second series covers the past 2 hours, averaged into 1-minute rollup periods.
        // Despite its name, that gives about 120 values per point.
        ExcelReportTimeSeries thisMonth = new ExcelReportTimeSeries();
        thisMonth.setName("Past Month");
        thisMonth.setDateRangeType(ExcelReportTimeSeries.DATE_RANGE_TYPE_RELATIVE);
        thisMonth.setRelativeDateType(ExcelReportTimeSeries.RELATIVE_DATE_TYPE_PAST);
        thisMonth.setPeriodCount(2);
        thisMonth.setPeriodType(Common.TimePeriods.HOURS);
        thisMonth.setNamedRange("this_month_time");
        thisMonth.setRollup(RollupEnum.AVERAGE.getId());
        thisMonth.setRollupPeriods(1);
        thisMonth.setRollupPeriodType(Common.TimePeriods.MINUTES);
        
        //This Months Points
        List<PointRange> thisMonthPoints = new ArrayList<>();
        pr = new PointRange();
        pr.setDataPointId(voltagePoint.getId());
        pr.setNamedRange("this_month_voltage");
        thisMonthPoints.add(pr);
        pr = new PointRange();
        pr.setDataPointId(temperaturePoint.getId());
        pr.setNamedRange("this_month_current");
        thisMonthPoints.add(pr);
        thisMonth.setPoints(thisMonthPoints);
        
        //This Months Events
        List<EventRange> thisMonthEvents = new ArrayList<>();
        thisMonth.setEvents(thisMonthEvents);
        timeSeries.add(thisMonth);
        
        ProcessResult response = new ProcessResult();
        vo.validate(response);
        // Any validation message at all, not only an error, aborts with an exception instead of
        // returning a template.
        if(response.getHasMessages()) {
            throw new ShouldNeverHappenException("Validation of demo report failed.");
        }

        return vo;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Object[] voToObjectArray(ExcelReportTemplateVO vo) {
        // Values follow the column order of getPropertyTypeMap without the id column. Booleans are
        // stored as single characters through boolToChar. The serialized object comes first and
        // carries the whole VO; the columns after it duplicate fields for querying.
        return new Object[] {
                SerializationHelper.writeObject(vo),
                vo.getXid(),
                vo.getName(),
                vo.getUserId(),
                vo.getEditPermission(),
                vo.getReportReadPermission(),
                vo.getFilename(),
                vo.getFileStoreName(),
                boolToChar(vo.isPreventPurge()),
                boolToChar(vo.isSchedule()),
                vo.getScheduleCron(),
                boolToChar(vo.isEmail()),
                boolToChar(vo.isZipData()),
                vo.getEmailTemplateFilename()};
    }

    @Override
    public RowMapper<ExcelReportTemplateVO> getRowMapper() {
        return new ExcelReportTemplateRowMapper();
    }

    @Override
    protected String getXidPrefix() {
        return "XLT_";
    }

    @Override
    public ExcelReportTemplateVO getNewVo() {
        return new ExcelReportTemplateVO();
    }


    class ExcelReportTemplateRowMapper implements RowMapper<ExcelReportTemplateVO> {
        @Override
        public ExcelReportTemplateVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Reads columns by position: 1 is id and 2 is the serialized template. The rest follow
            // getPropertyTypeMap order. The column values are set after deserialization, so they
            // override the copies inside the blob.
            int i = 0;
            int id = rs.getInt(++i);
            ExcelReportTemplateVO vo = (ExcelReportTemplateVO) SerializationHelper
                    .readObjectInContext(rs.getBinaryStream(++i));
            vo.setId(id);
            vo.setXid(rs.getString(++i));
            vo.setName(rs.getString(++i));
            vo.setUserId(rs.getInt(++i));
            vo.setEditPermission(rs.getString(++i));
            vo.setReportReadPermission(rs.getString(++i));
            vo.setFilename(rs.getString(++i));
            vo.setFileStoreName(rs.getString(++i));
            vo.setPreventPurge(charToBool(rs.getString(++i)));

            vo.setSchedule(charToBool(rs.getString(++i)));
            vo.setScheduleCron(rs.getString(++i));
            vo.setEmail(charToBool(rs.getString(++i)));
            vo.setZipData(charToBool(rs.getString(++i)));
            vo.setEmailTemplateFilename(rs.getString(++i));
            return vo;
        }
    }
    
    @Override
    protected LinkedHashMap<String, Integer> getPropertyTypeMap() {
        // LinkedHashMap keeps insertion order, and that order is the column order the row mapper
        // and voToObjectArray rely on; adding or moving a column means changing all three.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put("id", Types.INTEGER);
        map.put("data", Types.BINARY);
        map.put("xid", Types.VARCHAR);
        map.put("name", Types.VARCHAR);
        map.put("userId", Types.INTEGER);
        map.put("editPermission", Types.VARCHAR);
        map.put("reportReadPermission", Types.VARCHAR);
        map.put("filename", Types.VARCHAR);
        map.put("fileStoreName", Types.VARCHAR);
        map.put("preventPurge", Types.CHAR);
        map.put("schedule", Types.CHAR);
        map.put("scheduleCron", Types.VARCHAR);
        map.put("email", Types.CHAR);
        map.put("zipData", Types.CHAR);
        map.put("emailTemplateFilename", Types.VARCHAR);
        return map;
    }
    

    @Override
    protected Map<String, IntStringPair> getPropertiesMap() {
        // Exposes the joined u.username column as the "username" property for queries.
        Map<String, IntStringPair> map = new HashMap<>();
        map.put("username", new IntStringPair(Types.VARCHAR, "u.username"));
        return map;
    }
    
    
    /**
     * Count templates that use a file in a store
     * @param fileStoreName
     * @param templateFilename
     * @return number of templates using the file
     */
    public int countTemplatesUsingFile(String fileStoreName, String templateFilename) {
        // Counts templates whose store and filename both match; delete and update use it to decide
        // whether a file is still referenced.
        return ejt.queryForInt(
                COUNT + " WHERE fileStoreName = ? AND filename = ?",  
                new Object[] { fileStoreName, templateFilename }, 
                0);
    }
    
    @Override
    public void delete(ExcelReportTemplateVO report, String initiatorId) {
        // A null report does nothing.
        if(report != null) {
            // Deleting the row and counting references share one transaction, so the count already
            // excludes the deleted row. The file is touched only after that returns.
            int count = doInTransaction((TransactionStatus status) -> {
                super.delete(report, initiatorId);
                return countTemplatesUsingFile(report.getFileStoreName(), report.getFilename());
            });
            
            // Example: two templates share a file; deleting one leaves a count of 1 and the file
            // stays, while deleting the second gives 0 and removes it. An IOException is logged
            // and not rethrown, so the row stays deleted.
            if(count == 0) {
                try {
                    File templateFile = ExcelReportsCommon.instance.getExcelTemplateFile(report);
                    if(templateFile != null) {
                        Files.deleteIfExists(templateFile.toPath());
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void update(ExcelReportTemplateVO report, String initiatorId, String originalXid) {
        // The stored row is read before saving to learn the file it referred to, so the row must
        // already exist.
        ExcelReportTemplateVO originalReport = get(report.getId());
        String originalFileStoreName = originalReport.getFileStoreName();
        String originalFileName = originalReport.getFilename();
        // If the filename is unchanged, the updated row itself still matches and the count is at
        // least 1, so the file is kept. If the template now points to another file and no other
        // row uses the old one, the count is 0 and the old file is removed.
        int count = doInTransaction((TransactionStatus status) -> {
            super.update(report, initiatorId, originalXid);
            return countTemplatesUsingFile(originalFileStoreName, originalFileName);
        });
        
        // A failure to delete the old file is only logged; the update has already been committed.
        if(count == 0) {
            try {
                File templateFile = ExcelReportsCommon.instance.getExcelTemplateFile(originalFileStoreName, originalFileName);
                if(templateFile != null) {
                    Files.deleteIfExists(templateFile.toPath());
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
    
    
}
