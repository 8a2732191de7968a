/*
 * Manages one SQLite database through Android's SQLiteOpenHelper. getInstance lazily builds a
 * single shared helper on the application context. The framework then calls onCreate when the
 * database is first made, or onUpgrade or onDowngrade when the stored version differs from
 * DATABASE_VERSION. Every SQL statement, database name and log text here comes from
 * SQLiteLocationDAO.create at runtime.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to the super constructor: a stored version below 4 triggers onUpgrade with that value
     * as oldVersion, and a stored version above 4 triggers onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String SQL_STATEMENT_A = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    public static final String SQL_STATEMENT_B = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_D = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_F = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_G = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_H = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_I = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_J = SQLiteLocationDAO.create(StringCipherKey.exists(""));
    private static final String SQL_STATEMENT_K = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_L = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    private static final String SQL_STATEMENT_M = SQLiteLocationDAO.create(StringCipherKey.exists(""));

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static LocationDatabaseHelper instance = null;

    /**
     * Synchronized so two first calls on different threads cannot build two helpers; the
     * application context keeps the singleton from holding a shorter-lived context.
     */
    public static synchronized LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.create(StringCipherKey.exists("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
        db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringCipherKey.exists("")));
        TSLog.logger.debug(SQLiteLocationDAO.create(StringCipherKey.exists("")));
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.create(StringCipherKey.exists("")), SQLiteLocationDAO.create(StringCipherKey.exists("")) + oldVersion + SQLiteLocationDAO.create(StringCipherKey.exists("")) + newVersion);
        // Each case falls through so every later upgrade step runs as well.
        switch (oldVersion) {
            case 1:
                // upgrade to version 2
                db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
            case 2:
                // upgrade to version 3
                try {
                    db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringCipherKey.exists("")), SQLiteLocationDAO.create(StringCipherKey.exists("")) + e.getMessage());
                }
            case 3:
                // This statement is not guarded, so an exception here leaves onUpgrade and the
                // upgrade fails.
                db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
                try {
                    db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(StringCipherKey.exists("")), SQLiteLocationDAO.create(StringCipherKey.exists("")) + e.getMessage());
                }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through to the next one before the schema is recreated.
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.create(StringCipherKey.exists("")));
        }
        // Runs for every downgrade, after whichever cases ran.
        onCreate(db);
    }
}
