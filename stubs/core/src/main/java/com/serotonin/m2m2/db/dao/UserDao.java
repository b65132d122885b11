package com.serotonin.m2m2.db.dao;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: the users table. */
public class UserDao {
    public static final UserDao instance = new UserDao();
    private static final String SELECT = "select id, username, password, email, name, permissions, disabled, timezone from users ";
    private static final RowMapper<User> MAPPER = (rs, i) -> {
        User u = new User();
        u.setId(rs.getInt(1));
        u.setUsername(rs.getString(2));
        u.setPassword(rs.getString(3));
        u.setEmail(rs.getString(4));
        u.setName(rs.getString(5));
        u.setPermissions(rs.getString(6));
        u.setDisabled(rs.getBoolean(7));
        u.setTimezone(rs.getString(8));
        return u;
    };

    public static UserDao getInstance() {
        return instance;
    }

    public User get(int id) {
        return getUser(id);
    }

    public User getUser(String username) {
        List<User> list = Common.databaseProxy.getJdbcTemplate().query(SELECT + "where username=?", MAPPER, username);
        return list.isEmpty() ? null : list.get(0);
    }

    public User getUser(int id) {
        List<User> list = Common.databaseProxy.getJdbcTemplate().query(SELECT + "where id=?", MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<User> getUsers() {
        return Common.databaseProxy.getJdbcTemplate().query(SELECT + "order by username", MAPPER);
    }

    public void saveUser(User user) {
        User existing = getUser(user.getUsername());
        if (existing == null)
            Common.databaseProxy.getJdbcTemplate().update(
                    "insert into users (username, password, email, name, permissions, disabled, timezone) values (?,?,?,?,?,?,?)",
                    user.getUsername(), user.getPassword(), user.getEmail(), user.getName(), user.getPermissions(),
                    user.isDisabled(), user.getTimezone());
        else
            Common.databaseProxy.getJdbcTemplate().update(
                    "update users set password=?, email=?, name=?, permissions=?, disabled=?, timezone=? where id=?",
                    user.getPassword(), user.getEmail(), user.getName(), user.getPermissions(), user.isDisabled(),
                    user.getTimezone(), existing.getId());
        user.setId(getUser(user.getUsername()).getId());
    }
}
