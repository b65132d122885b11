package com.serotonin.m2m2;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.GenericApplicationContext;

import com.serotonin.json.JsonContext;
import com.serotonin.m2m2.db.DatabaseProxy;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.maint.BackgroundProcessing;
import com.serotonin.m2m2.util.BackgroundContext;
import com.serotonin.m2m2.rt.RuntimeManager;
import com.serotonin.m2m2.rt.event.EventManager;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.User;
import com.serotonin.timer.RealTimeTimer;
import com.tallaren.mango.io.serial.SerialPortManager;

import freemarker.template.Configuration;

/** Stand-in core: the core's shared state. */
public class Common {
    public static String MA_HOME;
    public static EnvProperties envProps;
    public static DatabaseProxy databaseProxy;
    public static final SerialPortManager serialPortManager = new SerialPortManager();
    /** The core's Spring context of runtime services (executors, token service); the REST context's parent. */
    public static GenericApplicationContext runtimeContext;
    public static final int NEW_ID = -1;
    public static BackgroundProcessing backgroundProcessing;
    public static final Configuration freemarkerConfiguration = new Configuration(Configuration.VERSION_2_3_28);
    public static final RealTimeTimer timer = new RealTimeTimer();
    public static RuntimeManager runtimeManager;
    public static EventManager eventManager;
    public static final JsonContext JSON_CONTEXT = new JsonContext();

    public interface TimePeriods {
        int SECONDS = 1;
        int MINUTES = 2;
        int HOURS = 3;
        int DAYS = 4;
        int WEEKS = 5;
        int MONTHS = 6;
        int YEARS = 7;
        int MILLISECONDS = 8;
    }

    public static final ExportCodes TIME_PERIOD_CODES = new ExportCodes();
    static {
        String[] codes = { "SECONDS", "MINUTES", "HOURS", "DAYS", "WEEKS", "MONTHS", "YEARS", "MILLISECONDS" };
        for (int i = 0; i < codes.length; i++)
            TIME_PERIOD_CODES.addElement(i + 1, codes[i], "common.tp." + codes[i].toLowerCase());
    }

    /** The length of the given number of periods (months and years counted from now). */
    public static long getMillis(int periodType, int periods) {
        switch (periodType) {
        case TimePeriods.MILLISECONDS:
            return periods;
        case TimePeriods.SECONDS:
            return periods * 1000L;
        case TimePeriods.MINUTES:
            return periods * 60_000L;
        case TimePeriods.HOURS:
            return periods * 3_600_000L;
        case TimePeriods.DAYS:
            return periods * 86_400_000L;
        case TimePeriods.WEEKS:
            return periods * 7 * 86_400_000L;
        case TimePeriods.MONTHS:
        case TimePeriods.YEARS:
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime then = periodType == TimePeriods.MONTHS ? now.plusMonths(periods) : now.plusYears(periods);
            return then.toInstant().toEpochMilli() - now.toInstant().toEpochMilli();
        }
        throw new IllegalArgumentException("Unknown time period type " + periodType);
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
