package com.serotonin.m2m2;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.vo.User;
import com.tallaren.mango.io.serial.SerialPortManager;

/** Stand-in core: the core's shared state. */
public class Common {
    public static String MA_HOME;
    public static EnvProperties envProps;
    public static DatabaseProxy databaseProxy;
    public static final SerialPortManager serialPortManager = new SerialPortManager();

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
}
