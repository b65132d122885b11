package com.serotonin.m2m2.db.dao;

import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.util.SerializationHelper;

/** Stand-in core: the dataPoints table; each point is stored serialized and read with its data source's names. */
public class DataPointDao {
    private static final DataPointDao INSTANCE = new DataPointDao();
    private static final String SELECT = "select dp.id, dp.data, ds.xid, ds.name, ds.dataSourceType from dataPoints dp "
            + "join dataSources ds on ds.id=dp.dataSourceId ";
    private static final RowMapper<DataPointVO> MAPPER = (rs, i) -> {
        DataPointVO vo = (DataPointVO) SerializationHelper.readObject(rs.getBytes(2));
        vo.setId(rs.getInt(1));
        vo.setDataSourceXid(rs.getString(3));
        vo.setDataSourceName(rs.getString(4));
        vo.setDataSourceTypeName(rs.getString(5));
        return vo;
    };

    public static DataPointDao getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate ejt() {
        return Common.databaseProxy.getJdbcTemplate();
    }

    public DataPointVO get(int id) {
        List<DataPointVO> list = ejt().query(SELECT + "where dp.id=?", MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The flag full is ignored here, and the point is read just as get reads it; in the core the
     * flag decides whether the point's related data is loaded as well.
     */
    public DataPointVO getDataPoint(int id, boolean full) {
        return get(id);
    }

    public DataPointVO getByXid(String xid) {
        List<DataPointVO> list = ejt().query(SELECT + "where dp.xid=?", MAPPER, xid);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DataPointVO> getDataPoints(int dataSourceId) {
        return ejt().query(SELECT + "where dp.dataSourceId=? order by dp.id", MAPPER, dataSourceId);
    }

    public List<DataPointVO> getAll() {
        return ejt().query(SELECT + "order by dp.id", MAPPER);
    }

    public void save(DataPointVO vo) {
        byte[] data = SerializationHelper.writeObject(vo);
        if (vo.getId() == Common.NEW_ID)
            vo.setId(Common.databaseProxy.insert("insert into dataPoints (xid, dataSourceId, data) values (?,?,?)",
                    vo.getXid(), vo.getDataSourceId(), data));
        else
            ejt().update("update dataPoints set xid=?, dataSourceId=?, data=? where id=?", vo.getXid(),
                    vo.getDataSourceId(), data, vo.getId());
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return ejt().queryForObject("select count(*) from dataPoints where xid=? and id<>?", Integer.class, xid,
                excludeId) == 0;
    }

    public String generateUniqueXid() {
        String xid;
        do
            xid = "DP_" + RandomStringUtils.randomAlphanumeric(6).toUpperCase();
        while (!isXidUnique(xid, Common.NEW_ID));
        return xid;
    }
}
