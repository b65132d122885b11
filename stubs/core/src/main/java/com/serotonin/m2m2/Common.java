package com.serotonin.m2m2;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.GenericApplicationContext;

import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.maint.BackgroundProcessing;
import com.serotonin.m2m2.util.BackgroundContext;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.User;

import freemarker.template.Configuration;

/** Stand-in core: the core's shared state. */
public class Common {
    public static String MA_HOME;
    public static EnvProperties envProps;
    public static DatabaseProxy databaseProxy;
    /** The core's Spring context of runtime services (executors, token service); the REST context's parent. */
    public static GenericApplicationContext runtimeContext;
    public static final int NEW_ID = -1;
    public static BackgroundProcessing backgroundProcessing;
    public static final Configuration freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_28);

    public interface TimePeriods {
        int MILLISECONDS = 8;
        int SECONDS = 1;
        int MINUTES = 2;
        int HOURS = 3;
        int DAYS = 4;
        int WEEKS = 5;
        int MONTHS = 6;
        int YEARS = 7;
    }

    public static final ExportCodes TIME_PERIOD_CODES = new ExportCodes();
    static {
        TIME_PERIOD_CODES.addElement(TimePeriods.MILLISECONDS, "MILLISECONDS");
        TIME_PERIOD_CODES.addElement(TimePeriods.SECONDS, "SECONDS");
        TIME_PERIOD_CODES.addElement(TimePeriods.MINUTES, "MINUTES");
        TIME_PERIOD_CODES.addElement(TimePeriods.HOURS, "HOURS");
        TIME_PERIOD_CODES.addElement(TimePeriods.DAYS, "DAYS");
        TIME_PERIOD_CODES.addElement(TimePeriods.WEEKS, "WEEKS");
        TIME_PERIOD_CODES.addElement(TimePeriods.MONTHS, "MONTHS");
        TIME_PERIOD_CODES.addElement(TimePeriods.YEARS, "YEARS");
    }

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

    /** The user of the current HTTP request, else the user a background task runs for. */
    public static User getUser() {
        User user = getHttpUser();
        return user != null ? user : BackgroundContext.getUser();
    }

    public static User getUser(HttpServletRequest request) {
        return getHttpUser();
    }

    /** The user's time zone, or the program's where the user has none. */
    public static TimeZone getUserTimeZone(User user) {
        return user == null ? TimeZone.getDefault() : user.getDateTimeZoneInstance().toTimeZone();
    }

    /** The path of a file of the web folder in the home folder. */
    public static String getWebPath(String path) {
        return new File(new File(MA_HOME, "web"), path).getPath();
    }

    /** The path of a file of the overrides/web folder in the home folder. */
    public static String getOverrideWebPath(String path) {
        return new File(new File(MA_HOME, "overrides/web"), path).getPath();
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
