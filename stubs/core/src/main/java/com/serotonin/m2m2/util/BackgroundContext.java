package com.serotonin.m2m2.util;

import com.serotonin.m2m2.vo.User;

/** Stand-in core: the user on whose behalf a background thread works. */
public class BackgroundContext {
    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    public static void set(User user) {
        USER.set(user);
    }

    public static User get() {
        return USER.get();
    }

    public static void remove() {
        USER.remove();
    }
}
