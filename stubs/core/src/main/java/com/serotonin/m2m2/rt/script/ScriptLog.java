package com.serotonin.m2m2.rt.script;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in core: the log a script writes to (as LOG): trace, debug, info, warn, error and fatal at levels 1 to 6;
 * 10 writes nothing. Messages at the log's level or above go to its writer, or to the program's log.
 */
public class ScriptLog implements AutoCloseable {
    public static final int TRACE = 1, DEBUG = 2, INFO = 3, WARN = 4, ERROR = 5, FATAL = 6, NONE = 10;
    private static final String[] NAMES = { "", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };
    private final String id;
    private final int level;
    private final PrintWriter out;
    private final Log log;

    public ScriptLog(String id) {
        this(id, INFO, null);
    }

    public ScriptLog(String id, int level, PrintWriter out) {
        this.id = id;
        this.level = level;
        this.out = out;
        this.log = LogFactory.getLog("script." + id);
    }

    private void write(int messageLevel, Object message) {
        if (messageLevel < level)
            return;
        String text = NAMES[messageLevel] + " " + message;
        if (out != null)
            out.println(text);
        else if (messageLevel >= WARN)
            log.warn(text);
        else
            log.info(text);
    }

    public void trace(Object message) {
        write(TRACE, message);
    }

    public void debug(Object message) {
        write(DEBUG, message);
    }

    public void info(Object message) {
        write(INFO, message);
    }

    public void warn(Object message) {
        write(WARN, message);
    }

    public void error(Object message) {
        write(ERROR, message);
    }

    public void fatal(Object message) {
        write(FATAL, message);
    }

    public String getId() {
        return id;
    }

    @Override
    public void close() {
        if (out != null)
            out.flush();
    }
}
