/*
 * Reads the logback event tables through Android's SQLiteDatabase and either renders them as one
 * text excerpt or empties them. exportLogs first gathers each event's trace lines from the
 * exception table into a map keyed by event id, then walks the event table and hands every row,
 * with that map, to formatEvent, which appends the trace text when the id is present. clearLogs
 * deletes the event table and, after that, the exception and property tables. Each public call
 * opens its own handle through openDatabase and closes it before returning, and all table and
 * column names come from the shared logback name resolver.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads and clears the logback events stored in the log database.
 */
public class LogStore {
    /**
     * One instance maps logback's table and column enums to the SQL names used by every query and
     * column lookup in this class.
     */
    private static DefaultDBNameResolver dbNameResolver = new DefaultDBNameResolver();
    /**
     * Shared formatter that turns each event's millisecond timestamp into text in formatEvent,
     * using English locale rules for any month or day names.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode(StringDecryptor.decrypt("")), Locale.ENGLISH);


    static {
        // The zone is read once, when the class loads, so a later change of the device zone is not
        // reflected in exported timestamps.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }
    private static final String textConstantOne = StringDecoder.decode(StringDecryptor.decrypt(""));
    private static final String textConstantTwo = StringDecoder.decode(StringDecryptor.decrypt(""));

    /**
     * Projection for the event query; the trailing notes give each column's position, though
     * formatEvent looks columns up by name rather than by position.
     */
    private static final String[] loggingColumns = {
            ColumnName.EVENT_ID.toString(),   // 0
            ColumnName.TIMESTMP.toString(),   // 1
            ColumnName.LEVEL_STRING.toString(),   // 2
            ColumnName.CALLER_CLASS.toString(),   // 3
            ColumnName.CALLER_METHOD.toString(),  // 4
            ColumnName.FORMATTED_MESSAGE.toString()   // 5
    };

    /**
     * Fetches log entries from the log database and formats them into a log excerpt.
     */
    public static String exportLogs() {
        // Read-only because export never writes; the finally block below closes this handle, so
        // every export opens the database anew.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        // When the handle is not open, the error is logged and null is returned rather than an
        // empty string, so callers must handle null.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecryptor.decrypt(""))));
            return null;
        }
        // One buffer serves two phases: first it collects the current event's trace lines, then,
        // after being reset, it collects the formatted events that are returned.
        StringBuffer sbOut = new StringBuffer();
        Cursor c = null;

        synchronized (db) {
            try {
                // Fetch exceptions from LOGGING_EVENT_EXCEPTION
                c = db.query(
                    false,
                    dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                    null,
                    null,
                    null,
                    null,
                    null,
                    ColumnName.EVENT_ID + StringDecoder.decode(StringDecryptor.decrypt("")),
                    null
                );

                // Rows are ordered by event id, so each id's lines are contiguous; for ids 7, 7, 9
                // the entry for 7 is stored when 9 appears, and the entry for 9 after the loop.
                Map<Long, String> eventExceptions = new HashMap<>();
                long lastId = 0;

                while (c.moveToNext()) {
                    // Column 0 is taken as the event id; the int is widened to long to match the
                    // map's key type.
                    long eventId = c.getInt(0);  // 0 = EVENT_ID
                    // A change of id means the buffered lines belong wholly to the previous event,
                    // so they are stored and the buffer is cleared before this row's line is
                    // added.
                    if ((lastId != 0) && (eventId != lastId)) {
                        eventExceptions.put(lastId, sbOut.toString());
                        sbOut.setLength(0);
                    }

                    sbOut.append(c.getString(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TRACE_LINE))) + StringDecoder.decode(StringDecryptor.decrypt("")));
                    lastId = eventId;
                }
                // Stores the last group, which no later change of id flushes; with no rows, lastId
                // stays 0 and nothing is stored.
                if (lastId != 0) {
                    eventExceptions.put(lastId, sbOut.toString());
                }
                // Clears the trace text so that the event output starts empty.
                sbOut.setLength(0);

                // Closed before c is reassigned, because the finally block only sees the cursor
                // held at that point.
                c.close();

                // Fetch LOGGING_EVENT
                c = db.query(
                        false,
                        dbNameResolver.getTableName(TableName.LOGGING_EVENT),
                        loggingColumns,
                        null,
                        null,
                        null,
                        null,
                        ColumnName.EVENT_ID + StringDecoder.decode(StringDecryptor.decrypt("")),
                        null
                );

                while(c.moveToNext()) {
                    sbOut.append(formatEvent(c, eventExceptions));
                }
                c.close();
            } finally {
                // If a read throws, whichever cursor is current is closed when still open, and the
                // database is closed in either case.
                if ((c != null) && !c.isClosed()) {
                    c.close();
                }
                db.close();
            }
        }
        // Empty string when the event table has no rows.
        return sbOut.toString();
    }

    /**
     * Clears all logs from the log database.
     */
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        // A handle that failed to open is logged and reported as false without any delete.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecryptor.decrypt(""))));
            return false;
        }
        int rowsDeleted;
        try {
            synchronized (db) {
                // A null where clause removes every row and the count is returned, so an already
                // empty table gives 0, which still counts as success.
                rowsDeleted = db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
                // The exception and property tables are cleared only after the event delete has
                // returned a non-negative count.
                if (rowsDeleted >= 0) {
                    db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                    db.delete(dbNameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                    TSLog.logger.info(TSLog.ok(StringDecoder.decode(StringDecryptor.decrypt(""))));
                } else {
                    TSLog.logger.error(TSLog.error(StringDecoder.decode(StringDecryptor.decrypt(""))));
                }
            }
        } finally {
            // Runs even when a delete throws; the exception then propagates to the caller.
            db.close();
        }
        return rowsDeleted >= 0;
    }

    /**
     * Builds one entry from the cursor's current row: timestamp, level, last segment of the caller
     * class, caller method and message, joined by fixed separators, then the event's trace text
     * when eventExceptions holds its id, then a closing separator. The cursor is not moved.
     */
    private static String formatEvent(Cursor c, Map<Long, String> eventExceptions) {
        StringBuffer sb = new StringBuffer(1024);
        try {
            // Read by name, so reordering loggingColumns does not affect this method; it is
            // widened to long to match the keys built in exportLogs.
            long eventId = c.getInt(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.EVENT_ID)));
            sb
                .append(dateFormat.format(c.getLong(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.TIMESTMP)))))
                .append(StringDecoder.decode(StringDecryptor.decrypt("")));
            sb
                .append(c.getString(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.LEVEL_STRING))))
                .append(StringDecoder.decode(StringDecryptor.decrypt(""))); 

            // Only the last part of the caller class name is shown
            sb.append(StringDecoder.decode(StringDecryptor.decrypt("")));
            String[] callerClassParts = c.getString(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_CLASS)))
                    .split(StringDecoder.decode(StringDecryptor.decrypt("")));
            // Only the final element of the split is written; an empty split leaves just the
            // surrounding separators.
            if (callerClassParts.length > 0) {
                sb.append(callerClassParts[callerClassParts.length - 1]);
            }
            sb.append(StringDecoder.decode(StringDecryptor.decrypt("")));

            sb.append(c.getString(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            sb.append(StringDecoder.decode(StringDecryptor.decrypt(""))); 
            sb.append(c.getString(c.getColumnIndex(dbNameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));

            // Did we have an exception?  Append it as well.
            if (eventExceptions.containsKey(eventId)) {
                sb.append(StringDecoder.decode(StringDecryptor.decrypt(""))); 
                sb.append(eventExceptions.get(eventId));
            }
        } catch (IllegalStateException ex) {
            // A failed cursor read turns this entry into an error text while the rest of the
            // export carries on.
            ex.printStackTrace();
            sb.append(TSLog.error(StringDecoder.decode(StringDecryptor.decrypt(""))+ex.getMessage()));
        }
        // Appended even after an error, so consecutive entries stay delimited.
        sb.append(StringDecoder.decode(StringDecryptor.decrypt("")));
        return sb.toString();
    }

    private static SQLiteDatabase openDatabase(int mode) {
        // Opens the file TSLog reports as the log database, with a null cursor factory and the
        // given mode flag.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, mode);
    }
}
