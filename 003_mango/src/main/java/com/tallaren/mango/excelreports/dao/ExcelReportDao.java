/*
 * Persists generated-report records in the excelReports table, left-joined to users so that each
 * row carries the owner's username. Each row holds the whole report serialised into the data
 * column, plus copies of selected fields in their own columns. The row mapper deserialises the
 * object and then overwrites those fields from the columns. delete removes the row before the
 * report file. purgeReportsBefore removes the files before a single bulk row delete and lowers the
 * count monitor by the number of rows removed.
 */
package com.tallaren.mango.excelreports.dao;

import com.tallaren.mango.db.query.JoinClause;
import com.tallaren.mango.excelreports.ExcelReportsCommon;
import com.tallaren.mango.excelreports.vo.ExcelReportVO;
import com.tallaren.mango.util.LazyInitSupplier;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.db.pair.IntStringPair;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.util.SerializationHelper;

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
import java.util.function.Function;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class ExcelReportDao extends AbstractDao<ExcelReportVO> {
    public static final String TABLE_NAME = "excelReports";

    /**
     * "er" is the table alias used by the join condition and by updateState. "u.username" is the
     * extra column selected from the joined users table.
     */
    private ExcelReportDao() {
        super("EXCEL_REPORT", "er",
                new String[] {"u.username"}, false,
                new TranslatableMessage("internal.monitor.EXCEL_REPORT_COUNT"));
    }

    /**
     * The constructor is private and Spring creates the bean, so the instance is fetched from the
     * runtime context the first time getInstance is called rather than built here.
     */
    private static final LazyInitSupplier<ExcelReportDao> springInstance = new LazyInitSupplier<>(() -> {
        ExcelReportDao o = Common.getRuntimeContext().getBean(ExcelReportDao.class);
        if(o == null)
            throw new ShouldNeverHappenException("DAO not initialized in Spring Runtime Context");
        return o;
    });

    public static ExcelReportDao getInstance() {
        return springInstance.get();
    }

    @Override
    protected List<JoinClause> getJoins() {
        List<JoinClause> joins = new ArrayList<>();
        // A LEFT JOIN keeps reports whose userId matches no user; their username is then null.
        joins.add(new JoinClause("LEFT JOIN ", "users", "u", "er.userId = u.id"));
        return joins;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Object[] voToObjectArray(ExcelReportVO vo) {
        // The values follow the column order of getPropertyTypeMap after id, from data through
        // preventPurge.
        return new Object[] {
                SerializationHelper.writeObject(vo),
                vo.getXid(),
                vo.getName(),
                vo.getState(),
                vo.getErrorMessage(),
                vo.getUserId(),
                vo.getReadPermission(),
                vo.getReportTemplateId(),
                vo.getFilename(),
                vo.getReportRunTimestamp(),
                vo.getReportRunDuration(),
                vo.getRecordCount(),
                boolToChar(vo.isPreventPurge())
        };
    }

    @Override
    public RowMapper<ExcelReportVO> getRowMapper() {
        return new ExcelReportRowMapper();
    }

    @Override
    protected String getXidPrefix() {
        return "XLR_";
    }

    @Override
    public ExcelReportVO getNewVo() {
        return new ExcelReportVO();
    }

    @Override
    protected LinkedHashMap<String, Integer> getPropertyTypeMap() {
        // LinkedHashMap keeps insertion order. The row mapper reads the same sequence by position,
        // starting with id and then data.
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        map.put("id", Types.INTEGER);
        map.put("data", Types.BINARY);
        map.put("xid", Types.VARCHAR);
        map.put("name", Types.VARCHAR);
        map.put("state", Types.INTEGER);
        map.put("errorMessage", Types.VARCHAR);
        map.put("userId", Types.INTEGER);
        map.put("readPermission", Types.VARCHAR);
        map.put("reportTemplateId", Types.INTEGER);
        map.put("filename", Types.VARCHAR);
        map.put("reportRunTimestamp", Types.BIGINT);
        map.put("reportRunDuration", Types.BIGINT);
        map.put("recordCount", Types.INTEGER);
        map.put("preventPurge", Types.CHAR);
        return map;
    }

    @Override
    protected Map<String, IntStringPair> getPropertiesMap() {
        Map<String, IntStringPair> map = new HashMap<>();
        map.put("username", new IntStringPair(Types.VARCHAR, "u.username"));
        return map;
    }

    /**
     * Delete the report, if successful then also delete the file
     */
    @Override
    public void delete(int id) {

        // The report is loaded first because its filename is needed after the row is gone. An
        // unknown id does nothing. If deleting the file fails, the error is only logged, so the
        // row stays deleted while the file remains.
        ExcelReportVO report = get(id);
        if (report != null) {

            super.delete(id);

            try {
                if(report.getFilename() != null) {
                    Files.deleteIfExists(ExcelReportsCommon.instance.getReport(report).toPath());
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public void updateState(int id, int state) {
        // Only the state column changes, not the serialised data. The row mapper sets state from
        // the column after deserialising, so the older value inside the blob is never seen.
        ejt.update(UPDATE + "SET state = ? WHERE er.id = ?",
                new Object[]{state, id},
                new int[]{Types.INTEGER, Types.INTEGER}
        );
    }

    class ExcelReportRowMapper implements RowMapper<ExcelReportVO> {
        @Override
        public ExcelReportVO mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Pre-increment makes the first read column 1. The object comes from the blob, and
            // each later column value overrides the matching field on it.
            int i = 0;
            int id = rs.getInt(++i);
            ExcelReportVO vo = (ExcelReportVO) SerializationHelper.readObjectInContext(rs.getBinaryStream(++i));
            vo.setId(id);
            vo.setXid(rs.getString(++i));
            vo.setName(rs.getString(++i));
            vo.setState(rs.getInt(++i));
            vo.setErrorMessage(rs.getString(++i));
            vo.setUserId(rs.getInt(++i));
            vo.setReadPermission(rs.getString(++i));
            vo.setReportTemplateId(rs.getInt(++i));
            vo.setFilename(rs.getString(++i));
            vo.setReportRunTimestamp(rs.getLong(++i));
            vo.setReportRunDuration(rs.getLong(++i));
            vo.setRecordCount(rs.getInt(++i));
            // preventPurge is stored as a character through boolToChar and read back through
            // charToBool.
            vo.setPreventPurge(BaseDao.charToBool(rs.getString(++i)));

            return vo;
        }
    }

    @Override
    protected Map<String, Function<Object, Object>> createValueConverterMap() {
        Map<String, Function<Object, Object>> valueConverterMap = new HashMap<>();
        // A state value given as a String is turned into its numeric id through REPORT_STATES. Any
        // other value is passed through unchanged.
        valueConverterMap.put("state", value -> {
            if(value instanceof String)
                return ExcelReportVO.REPORT_STATES.getId((String)value);
            return value;
        });
        return valueConverterMap;
    }

    /**
     * Selects unprotected reports that ran before the timestamp and deletes their files, logging
     * any file error and carrying on. It then deletes the rows with the same condition in one
     * statement. For example, with three reports before the cutoff and one of them flagged
     * preventPurge, two files and two rows are removed and 2 is returned.
     */
    public int purgeReportsBefore(long timestamp) {
        List<ExcelReportVO> reports = query(SELECT_ALL + " WHERE reportRunTimestamp < ? and preventPurge=?",
                new Object[] {timestamp, boolToChar(false)}, getRowMapper());
        for(ExcelReportVO report : reports) {
            try {
                if(report.getFilename() != null) {
                    Files.deleteIfExists(ExcelReportsCommon.instance.getReport(report).toPath());
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        int deleted = ejt.update("DELETE FROM excelReports where reportRunTimestamp < ? and preventPurge=?",
                new Object[] {timestamp, boolToChar(false)});

        // Rows removed by this bulk statement do not pass through delete(id), so the monitor is
        // lowered here by the number removed.
        countMonitor.addValue(-deleted);
        return deleted;
    }
}
