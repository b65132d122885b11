/*
 * Keeps each data source serialized in the data column beside its xid, name and type; reading
 * deserializes it, then sets its id and the definition found by type. Runtime data goes serialized
 * into rtdata; generated xids are "DS_" plus six random characters, retried until unused.
 */
package com.serotonin.m2m2.db.dao;

import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.util.SerializationHelper;

/** Stand-in core: the dataSources table; each data source is stored serialized, with its runtime data. */
public class DataSourceDao {
    private static final DataSourceDao INSTANCE = new DataSourceDao();
    private static final String SELECT = "select id, dataSourceType, data from dataSources ";
    private static final RowMapper<DataSourceVO<?>> MAPPER = (rs, i) -> {
        DataSourceVO<?> vo = (DataSourceVO<?>) SerializationHelper.readObject(rs.getBytes(3));
        vo.setId(rs.getInt(1));
        vo.setDefinition(ModuleRegistry.getDataSourceDefinition(rs.getString(2)));
        return vo;
    };

    public static DataSourceDao getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate ejt() {
        return Common.databaseProxy.getJdbcTemplate();
    }

    public DataSourceVO<?> get(int id) {
        List<DataSourceVO<?>> list = ejt().query(SELECT + "where id=?", MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    public DataSourceVO<?> getByXid(String xid) {
        List<DataSourceVO<?>> list = ejt().query(SELECT + "where xid=?", MAPPER, xid);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<DataSourceVO<?>> getAll() {
        return ejt().query(SELECT + "order by id", MAPPER);
    }

    public void save(DataSourceVO<?> vo) {
        byte[] data = SerializationHelper.writeObject(vo);
        if (vo.isNew())
            vo.setId(Common.databaseProxy.insert(
                    "insert into dataSources (xid, name, dataSourceType, data) values (?,?,?,?)", vo.getXid(),
                    vo.getName(), vo.getDefinition().getDataSourceTypeName(), data));
        else
            ejt().update("update dataSources set xid=?, name=?, data=? where id=?", vo.getXid(), vo.getName(), data,
                    vo.getId());
    }

    public Object getPersistentData(int id) {
        List<byte[]> list = ejt().query("select rtdata from dataSources where id=?", (rs, i) -> rs.getBytes(1), id);
        return list.isEmpty() ? null : SerializationHelper.readObject(list.get(0));
    }

    public void savePersistentData(int id, Object data) {
        ejt().update("update dataSources set rtdata=? where id=?", SerializationHelper.writeObject(data), id);
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return ejt().queryForObject("select count(*) from dataSources where xid=? and id<>?", Integer.class, xid,
                excludeId) == 0;
    }

    public String generateUniqueXid() {
        String xid;
        do
            xid = "DS_" + RandomStringUtils.randomAlphanumeric(6).toUpperCase();
        while (!isXidUnique(xid, Common.NEW_ID));
        return xid;
    }
}
