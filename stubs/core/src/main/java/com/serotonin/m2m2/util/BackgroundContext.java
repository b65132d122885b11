package com.serotonin.m2m2.util;

import com.serotonin.m2m2.vo.User;

/** Stand-in core: the user a background task runs for, per thread. */
public class BackgroundContext {
    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    public static void set(User user) {
        USER.set(user);
    }

    public static void remove() {
        USER.remove();
    }

    public static User getUser() {
        return USER.get();
    }
}
