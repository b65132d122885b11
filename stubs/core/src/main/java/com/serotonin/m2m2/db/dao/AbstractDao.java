package com.serotonin.m2m2.db.dao;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.GeneratedKeyHolder;

import com.serotonin.db.pair.IntStringPair;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.AbstractVO;
import com.tallaren.mango.db.query.JoinClause;
import com.tallaren.mango.db.query.RQLToSQL;
import com.tallaren.mango.db.query.appender.SQLColumnQueryAppender;
import com.tallaren.mango.spring.events.DaoEvent;

import net.jazdw.rql.parser.ASTNode;

/**
 * Stand-in core: the base of the DAOs of VOs kept in one table with an id and an xid. The columns are the keys of
 * getPropertyTypeMap (id first), selected with the table's alias, then the extra selected columns of the joins.
 * Each create, update and delete is published as a DaoEvent in the runtime context.
 */
public abstract class AbstractDao<T extends AbstractVO<?>> extends BaseDao {
    protected final String typeName;
    protected final String tablePrefix;
    protected final String SELECT_ALL;
    protected final String COUNT;
    protected final String UPDATE;
    protected final String INSERT;
    protected final String DELETE;
    protected final CountMonitor countMonitor;
    protected final LinkedHashMap<String, Integer> propertyTypeMap;
    protected final Map<String, IntStringPair> propertiesMap;
    protected final Map<String, Function<Object, Object>> valueConverterMap;

    /**
     * In this stub useSubQuery is never read and countMonitorName is dropped, so the count lives
     * only in a local CountMonitor; the core registers a monitored value under that name.
     */
    public AbstractDao(String typeName, String tablePrefix, String[] extraProperties, boolean useSubQuery,
            TranslatableMessage countMonitorName) {
        this.typeName = typeName;
        this.tablePrefix = tablePrefix;
        this.propertyTypeMap = getPropertyTypeMap();
        this.propertiesMap = getPropertiesMap();
        this.valueConverterMap = createValueConverterMap();
        String table = getTableName() + " AS " + tablePrefix + " ";
        String joins = getJoins().stream().map(j -> j + " ").collect(Collectors.joining());
        List<String> columns = new ArrayList<>();
        for (String p : propertyTypeMap.keySet())
            columns.add(tablePrefix + "." + p);
        if (extraProperties != null)
            columns.addAll(Arrays.asList(extraProperties));
        SELECT_ALL = "SELECT " + String.join(",", columns) + " FROM " + table + joins;
        COUNT = "SELECT COUNT(DISTINCT " + tablePrefix + ".id) FROM " + table + joins;
        UPDATE = "UPDATE " + table;
        List<String> insertColumns = new ArrayList<>(propertyTypeMap.keySet());
        insertColumns.remove("id");
        INSERT = "INSERT INTO " + getTableName() + " (" + String.join(",", insertColumns) + ") VALUES ("
                + insertColumns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")";
        DELETE = "DELETE FROM " + getTableName() + " WHERE id=?";
        countMonitor = new CountMonitor();
        countMonitor.addValue(count());
    }

    protected abstract String getTableName();

    protected abstract Object[] voToObjectArray(T vo);

    public abstract RowMapper<T> getRowMapper();

    protected abstract String getXidPrefix();

    public abstract T getNewVo();

    protected abstract LinkedHashMap<String, Integer> getPropertyTypeMap();

    /** RQL properties that are not columns of the table, with their type and their column. */
    protected Map<String, IntStringPair> getPropertiesMap() {
        return Collections.emptyMap();
    }

    protected List<JoinClause> getJoins() {
        return Collections.emptyList();
    }

    /** Converters of the values that RQL compares a property with, by property. */
    protected Map<String, Function<Object, Object>> createValueConverterMap() {
        return Collections.emptyMap();
    }

    public T get(int id) {
        List<T> list = query(SELECT_ALL + " WHERE " + tablePrefix + ".id=?", new Object[] { id }, getRowMapper());
        return list.isEmpty() ? null : list.get(0);
    }

    public T getByXid(String xid) {
        List<T> list = query(SELECT_ALL + " WHERE " + tablePrefix + ".xid=?", new Object[] { xid }, getRowMapper());
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> getAll() {
        return query(SELECT_ALL + " ORDER BY " + tablePrefix + ".id", new Object[0], getRowMapper());
    }

    public int count() {
        return ejt.queryForInt(COUNT, new Object[0], 0);
    }

    public boolean isXidUnique(String xid, int excludeId) {
        return ejt.queryForInt("SELECT COUNT(*) FROM " + getTableName() + " WHERE xid=? AND id<>?",
                new Object[] { xid, excludeId }, 0) == 0;
    }

    public String generateUniqueXid() {
        Random random = new Random();
        String xid;
        do
            xid = getXidPrefix() + (100000 + random.nextInt(900000));
        while (!isXidUnique(xid, Common.NEW_ID));
        return xid;
    }

    public void save(T vo) {
        save(vo, null);
    }

    @SuppressWarnings("unchecked")
    public void save(T vo, String initiatorId) {
        if (vo.getId() == Common.NEW_ID)
            insert(vo, initiatorId);
        else {
            T existing = get(vo.getId());
            update(vo, initiatorId, existing == null ? vo.getXid() : existing.getXid());
        }
    }

    protected void insert(T vo, String initiatorId) {
        Object[] values = voToObjectArray(vo);
        int[] types = types();
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        ejt.update(con -> {
            PreparedStatement ps = con.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < values.length; i++)
                StatementCreatorUtils.setParameterValue(ps, i + 1, types[i], values[i]);
            return ps;
        }, keyHolder);
        vo.setId(keyHolder.getKey().intValue());
        countMonitor.addValue(1);
        publish(DaoEvent.Type.CREATE, vo, null, initiatorId);
    }

    protected void update(T vo, String initiatorId, String originalXid) {
        List<String> columns = new ArrayList<>(propertyTypeMap.keySet());
        columns.remove("id");
        Object[] values = Arrays.copyOf(voToObjectArray(vo), columns.size() + 1);
        values[columns.size()] = vo.getId();
        int[] types = Arrays.copyOf(types(), columns.size() + 1);
        types[columns.size()] = java.sql.Types.INTEGER;
        ejt.update("UPDATE " + getTableName() + " SET "
                + columns.stream().map(c -> c + "=?").collect(Collectors.joining(",")) + " WHERE id=?", values, types);
        publish(DaoEvent.Type.UPDATE, vo, originalXid, initiatorId);
    }

    /** Deletes the row of the id. */
    public void delete(int id) {
        T vo = get(id);
        if (vo != null && ejt.update(DELETE, id) > 0) {
            countMonitor.addValue(-1);
            publish(DaoEvent.Type.DELETE, vo, null, null);
        }
    }

    public void delete(int id, String initiatorId) {
        delete(get(id), initiatorId);
    }

    /**
     * The initiator id goes no further than this: the DELETE DaoEvent that delete(int) publishes
     * always carries null for it here, while the core's delete passes the initiator id into its
     * event.
     */
    public void delete(T vo, String initiatorId) {
        if (vo != null)
            delete(vo.getId());
    }

    private int[] types() {
        return propertyTypeMap.entrySet().stream().filter(e -> !"id".equals(e.getKey())).mapToInt(e -> e.getValue())
                .toArray();
    }

    private void publish(DaoEvent.Type type, T vo, String originalXid, String initiatorId) {
        if (Common.getRuntimeContext() != null)
            Common.getRuntimeContext().publishEvent(new DaoEvent<>(this, type, vo, originalXid, initiatorId));
    }

    /**
     * The VOs that an RQL query selects, filtered and sorted in SQL; its limit is left to the caller. Properties are
     * the columns of getPropertyTypeMap and getPropertiesMap; values go through the appender or the converter of
     * their property.
     */
    public List<T> query(ASTNode rql, Map<String, SQLColumnQueryAppender> appenders) {
        RQLToSQL sql = new RQLToSQL(property -> {
            IntStringPair p = propertiesMap.get(property);
            if (p != null)
                return new IntStringPair(p.getKey(), p.getValue());
            Integer type = propertyTypeMap.get(property);
            return type == null ? null : new IntStringPair(type, tablePrefix + "." + property);
        }, (property, value) -> {
            if (appenders != null && appenders.containsKey(property))
                return appenders.get(property).toColumnValue(value);
            Function<Object, Object> converter = valueConverterMap.get(property);
            return converter == null ? value : converter.apply(value);
        });
        sql.visit(rql);
        return query(SELECT_ALL + sql.getWhere() + sql.getOrderBy(), sql.getArgs().toArray(), getRowMapper());
    }

    /** Counts the VOs of the table. */
    public static class CountMonitor {
        private final AtomicInteger value = new AtomicInteger();

        public void addValue(int delta) {
            value.addAndGet(delta);
        }

        public int getValue() {
            return value.get();
        }
    }
}
