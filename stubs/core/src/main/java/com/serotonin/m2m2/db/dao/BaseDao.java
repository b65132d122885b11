package com.serotonin.m2m2.db.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.db.spring.ExtendedJdbcTemplate;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.util.SerializationHelper;

/** Stand-in core: the base of the DAOs, running SQL on the core's H2 database through Spring's JdbcTemplate. */
public class BaseDao {
    protected final Log LOG = LogFactory.getLog(getClass());
    protected final ExtendedJdbcTemplate ejt;

    public BaseDao() {
        ejt = new ExtendedJdbcTemplate(Common.databaseProxy.getDataSource());
    }

    public static String boolToChar(boolean b) {
        return b ? "Y" : "N";
    }

    public static boolean charToBool(String s) {
        return "Y".equals(s);
    }

    /** The values joined by the delimiter, each quoted with the quote where one is given. */
    public static String createDelimitedList(Set<?> values, String delimiter, String quote) {
        String q = quote == null ? "" : quote;
        return values.stream().map(v -> q + v + q).collect(Collectors.joining(delimiter));
    }

    /** A translatable message stored serialised in a column. */
    protected static TranslatableMessage readTranslatableMessage(ResultSet rs, int columnIndex) throws SQLException {
        byte[] data = rs.getBytes(columnIndex);
        return data == null ? null
                : (TranslatableMessage) SerializationHelper.readObjectInContext(new java.io.ByteArrayInputStream(data));
    }

    public <T> java.util.List<T> query(String sql, Object[] args, RowMapper<T> rowMapper) {
        return ejt.query(sql, args, rowMapper);
    }

    /** Hands each row to the callback. */
    public <T> void query(String sql, Object[] args, RowMapper<T> rowMapper, MappedRowCallback<T> callback) {
        int[] index = { 0 };
        ejt.query(sql, args, rs -> {
            callback.row(rowMapper.mapRow(rs, index[0]), index[0]++);
        });
    }

    public <T> T doInTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(new DataSourceTransactionManager(ejt.getDataSource())).execute(callback);
    }
}
