package com.dorbefen.locationmanager.logger;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger. Its events are also kept in an SQLite database, which LogStore reads and clears.
 */
public class TSLog {
    private static final String DATABASE_NAME = "tslocationmanager-logs.db";
    private static final String LINE = "════════════════════════════════════════════════\n";

    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static File databaseFile;

    /**
     * Sets up the SQLiteAppender on the app's log database, once.
     */
    public static synchronized void init(Context context) {
        // Set only at the end of a full setup, so a second call adds no second appender.
        if (databaseFile != null) {
            return;
        }
        // Uses the application context's database path, so every caller gets the same file.
        File file = context.getApplicationContext().getDatabasePath(DATABASE_NAME);
        // The databases directory may not exist yet, and the appender needs it to create the file.
        file.getParentFile().mkdirs();

        SQLiteAppender appender = new SQLiteAppender();
        // The casts assume logback-android is the SLF4J binding; with any other binding they throw
        // ClassCastException.
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.setFilename(file.getAbsolutePath());
        appender.start();
        ((ch.qos.logback.classic.Logger) logger).addAppender(appender);
        // Logging starts fully on: level 5 maps to TRACE.
        setLogLevel(5);
        databaseFile = file;
    }

    public static File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
     */
    public static void setLogLevel(int level) {
        // The level is an index into this array and is clamped to it: -3 gives OFF and 9 gives
        // TRACE.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        ((ch.qos.logback.classic.Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    /**
     * header("Settings") gives a newline, a rule line, "║ Settings" and a second rule line.
     */
    public static String header(String msg) {
        return "\n" + LINE + "║ " + msg + "\n" + LINE;
    }

    public static String boxRow(String msg) {
        return "║ " + msg + "\n";
    }

    public static String notice(String msg) { return "🔵  " + msg; }

    public static String info(String msg) { return "ℹ️  " + msg; }

    public static String warn(String msg) { return "⚠️  " + msg; }

    public static String error(String msg) { return "‼️  " + msg; }

    public static String ok(String msg) { return "✅  " + msg; }

    public static String off(String msg) { return "🔴  " + msg; }

    public static String on(String msg) { return "🎾  " + msg; }

    public static String calendar(String msg) { return "📅  " + msg; }
}
