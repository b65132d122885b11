/*
 * Each row is read by deserializing the data column, then setting the id and the definition named
 * by publisherType; saving serializes the whole object and inserts it when isNew, otherwise
 * updates only xid and data.
 */
package com.serotonin.m2m2.db.dao;

import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.util.SerializationHelper;

/** Stand-in core: the publishers table; each publisher is stored serialized with its points. */
public class PublisherDao {
    private static final PublisherDao INSTANCE = new PublisherDao();
    private static final String SELECT = "select id, publisherType, data from publishers ";
    private static final RowMapper<PublisherVO<?>> MAPPER = (rs, i) -> {
        PublisherVO<?> vo = (PublisherVO<?>) SerializationHelper.readObject(rs.getBytes(3));
        vo.setId(rs.getInt(1));
        vo.setDefinition(ModuleRegistry.getPublisherDefinition(rs.getString(2)));
        return vo;
    };

    public static PublisherDao getInstance() {
        return INSTANCE;
    }

    private static JdbcTemplate ejt() {
        return Common.databaseProxy.getJdbcTemplate();
    }

    public PublisherVO<?> getPublisher(int id) {
        List<PublisherVO<?>> list = ejt().query(SELECT + "where id=?", MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    public PublisherVO<?> getPublisher(String xid) {
        List<PublisherVO<?>> list = ejt().query(SELECT + "where xid=?", MAPPER, xid);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<PublisherVO<?>> getPublishers() {
        return ejt().query(SELECT + "order by id", MAPPER);
    }

    public void savePublisher(PublisherVO<?> vo) {
        byte[] data = SerializationHelper.writeObject(vo);
        if (vo.isNew())
            vo.setId(Common.databaseProxy.insert("insert into publishers (xid, publisherType, data) values (?,?,?)",
                    vo.getXid(), vo.getDefinition().getPublisherTypeName(), data));
        else
            ejt().update("update publishers set xid=?, data=? where id=?", vo.getXid(), data, vo.getId());
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return ejt().queryForObject("select count(*) from publishers where xid=? and id<>?", Integer.class, xid,
                excludeId) == 0;
    }

    public String generateUniqueXid() {
        String xid;
        do
            xid = "PUB_" + RandomStringUtils.randomAlphanumeric(6).toUpperCase();
        while (!isXidUnique(xid, Common.NEW_ID));
        return xid;
    }
}
