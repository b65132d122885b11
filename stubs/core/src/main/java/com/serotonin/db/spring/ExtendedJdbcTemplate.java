package com.serotonin.db.spring;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/** Stand-in core: Spring's JdbcTemplate with the core's shortcuts. */
public class ExtendedJdbcTemplate extends JdbcTemplate {
    public ExtendedJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /** The int the query selects, or the default where it selects no row or null. */
    public int queryForInt(String sql, Object[] args, int defaultValue) {
        List<Integer> list = queryForList(sql, Integer.class, args);
        return list.isEmpty() || list.get(0) == null ? defaultValue : list.get(0);
    }
}
