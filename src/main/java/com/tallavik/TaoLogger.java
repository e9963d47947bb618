package com.tallavik;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * The <code>TaoLogger</code> class is used to log messages for
 * a wide range of levels.
 * <p/>
 * Levels are <code>TRACE, DEBUG, ERROR</code>.<br>
 * The order of these levels is defined in the <code>Level</code> class.
 *
 * @see Logger
 */
public class TaoLogger {

    /**
     * Set only by the init methods; null until one of them runs, so every public entry point
     * checks it first.
     */
    private static Logger repos;
    private static final String LAYOUT_PATTERN = "[%d{yyyy/MM/dd HH:mm:ss}] %5p (%c{1}) - %m%n";
    /**
     * log4j's own level integers, so Level.toLevel maps them directly.
     */
    public static final int TRACE = Level.TRACE_INT;
    public static final int DEBUG = Level.DEBUG_INT;
    public static final int ERROR = Level.ERROR_INT;


    /**
     * Initializes the log4j properties with the specified file.
     *
     * @param logFile the log file name (if null log will be done on stdout)
     */
    private static void init(String logFile) throws IOException {
        int level = DEBUG; // valeur par défaut
        // Rebuilding the logger keeps the level already set by an earlier init or setLevel call.
        if (repos != null)
            level = repos.getLevel().toInt();

        PatternLayout layout = new PatternLayout(LAYOUT_PATTERN);
        Appender appender = null;
        if (logFile != null)
            try {
                // Creates the file if it is missing. Any failure here or in the appender leaves
                // appender null, so logging falls back to the console.
                new File(logFile).createNewFile();
                appender = new RollingFileAppender(layout, logFile);
            }
            catch (Exception e) {
            }
        if (appender == null)
            appender = new ConsoleAppender(layout);
        // Appender and level go on the "com.tallavik" logger, so only loggers named under that
        // prefix inherit them. The appenders of an earlier init are closed and replaced.
        repos = LogManager.getLogger("com.tallavik");
        repos.removeAllAppenders();
        repos.addAppender(appender);
        repos.setLevel(Level.toLevel(level));
    }

    private static void init() {
        int level = DEBUG; // valeur par défaut
        if (repos != null)
            level = repos.getLevel().toInt();

        PatternLayout layout = new PatternLayout(LAYOUT_PATTERN);
        ConsoleAppender appender = new ConsoleAppender(layout);
        repos = LogManager.getLogger("com.tallavik");
        repos.addAppender(appender);
        repos.setLevel(Level.toLevel(level));
    }


    /**
     * Sets the name of the log file.
     *
     * @param logFile the log file name
     */
    public static void setLogFile(String logFile) {
        try {
            init(logFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the log level.
     *
     * @param level level log to set (TaoLogger.TRACE, TaoLogger.DEBUG or TaoLogger.ERROR)
     */
    public static void setLevel(int level) {
        if (repos == null)
            init();
        // Any other value is ignored and leaves the current level as it is.
        if (level == DEBUG || level == TRACE || level == ERROR)
            repos.setLevel(Level.toLevel(level));
    }


    /**
     * Retrieve the Logger instance for a class.
     */
    protected static Logger getLogger(Class clazz) {
        if (repos == null)
            init();

        // A null class gives the root logger, which sits outside "com.tallavik" and so does not take
        // this appender or level.
        if (clazz == null)
            return Logger.getRootLogger();
        else
            return getLogger(clazz.getName());
    }


    /**
     * Retrieve the Logger instance for a name.
     */
    protected static Logger getLogger(String name) {
        if (repos == null)
            init();

        return Logger.getLogger(name);
    }

}
