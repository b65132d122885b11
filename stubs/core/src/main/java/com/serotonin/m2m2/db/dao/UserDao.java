/*
 * Reads by id and the full list bypass the cache; saveUser drops the cached user, inserts or
 * updates by username, then drops it again and rereads the user to take its id from the table.
 */
package com.serotonin.m2m2.db.dao;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.RowMapper;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: the users table. A user read by name is kept (with its edit selections) until it is saved. */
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
    private final Map<String, User> cache = new ConcurrentHashMap<>();

    public User getUser(String username) {
        User user = cache.get(username);
        if (user != null)
            return user;
        List<User> list = Common.databaseProxy.getJdbcTemplate().query(SELECT + "where username=?", MAPPER, username);
        if (list.isEmpty())
            return null;
        cache.put(username, list.get(0));
        return list.get(0);
    }

    public void clearCache() {
        cache.clear();
    }

    public User getUser(int id) {
        List<User> list = Common.databaseProxy.getJdbcTemplate().query(SELECT + "where id=?", MAPPER, id);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<User> getUsers() {
        return Common.databaseProxy.getJdbcTemplate().query(SELECT + "order by username", MAPPER);
    }

    public void saveUser(User user) {
        cache.remove(user.getUsername());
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
        cache.remove(user.getUsername());
        user.setId(getUser(user.getUsername()).getId());
    }
}
