package com.serotonin.m2m2;

import java.util.Locale;

import org.springframework.context.support.GenericApplicationContext;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: the core's shared state. */
public class Common {
    public static String MA_HOME;
    public static EnvProperties envProps;
    public static DatabaseProxy databaseProxy;
    /** The core's Spring context of runtime services (executors, token service); the REST context's parent. */
    public static GenericApplicationContext runtimeContext;

    private static final ThreadLocal<User> HTTP_USER = new ThreadLocal<>();

    /** The user logged in to the current HTTP request, or null. */
    public static User getHttpUser() {
        return HTTP_USER.get();
    }

    public static void setHttpUser(User user) {
        if (user == null)
            HTTP_USER.remove();
        else
            HTTP_USER.set(user);
    }

    public static User getUser() {
        return getHttpUser();
    }

    public static Translations getTranslations() {
        return Translations.getTranslations();
    }

    public static String translate(String key) {
        return getTranslations().translate(key);
    }

    public static GenericApplicationContext getRuntimeContext() {
        return runtimeContext;
    }

    public static <T> T getBean(Class<T> type) {
        return runtimeContext.getBean(type);
    }

    /** There is no licence: the core counts as free. */
    public static boolean isFree() {
        return true;
    }

    public static boolean isInvalid() {
        return false;
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }
}
