/*
 * Stores location records in an SQLite database through an Android SQLiteDatabase handle that
 * dbh() opens lazily and reopens after close(), and implements LocationDAO's read, row-flagging,
 * insert, trim and delete operations on it. Each operation fetches the handle, synchronizes on it,
 * and wraps writes in beginTransaction, setTransactionSuccessful and endTransaction. Every table
 * name, column name and clause fragment comes from create, which fills the static tables array on
 * first use and XORs its input with output from AES-style rounds seeded by a calling frame's class
 * and method name. Rows read back become LocationModel objects via hydrate, which hands this DAO
 * to each model.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationDAO over one cached SQLiteDatabase handle; after close() is called, later
 * operations reopen the handle through dbh().
 */
public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Tag text produced by create during class initialization, so the first call to create in this
     * class builds the static tables.
     */
    private static final String TAG = create(GeofenceDAO$GeofenceDAO$Literal.exists(""));
    /**
     * Cached writable handle; null until the first successful open, and replaced whenever dbh()
     * finds it null or closed.
     */
    private SQLiteDatabase _dbh;
    private Context context;

    /**
     * Returns the cached handle, reopening it through LocationDatabaseHelper when it is null or
     * closed. When opening throws SQLiteCantOpenDatabaseException, the error is logged and printed
     * and whatever _dbh already held is returned, so callers get null if no open has ever
     * succeeded.
     */
    private SQLiteDatabase dbh() {
        if ((_dbh == null) || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists(""))), e);
                e.printStackTrace();
            }
        }
        return _dbh;
    }

    /**
     * Keeps the Context for later reopen calls and opens the handle right away; later calls reuse
     * it.
     */
    public SQLiteLocationDAO(Context context) {
        super();
        this.context = context;
        dbh();
    }

    /**
     * Reads every row of the table named by create, with no selection, order or limit, and
     * hydrates each into a LocationModel. The cursor is closed in finally even if hydrate throws,
     * and an empty table yields an empty list.
     */
    @Override
    public List<LocationModel> all() {
        List<LocationModel> results = new ArrayList<>();

        SQLiteDatabase dbh = dbh();
        // Locking on the handle object serializes this read with the DAO's other operations that
        // lock the same handle.
        synchronized (dbh) {
            Cursor cursor = null;
            try {
                cursor = dbh.query(false, create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null, null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    LocationModel location = hydrate(cursor);
                    results.add(location);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    /**
     * Fetches rows matching a selection from create, up to limit of them, hydrates each, then sets
     * a column to 1 on exactly those rows by id in one update. The read and the update both run
     * inside the handle's lock, so another caller locking the same handle cannot fetch the same
     * rows between them; they are not wrapped in a transaction.
     */
    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        List<LocationModel> result = new ArrayList<>();

        SQLiteDatabase dbh = dbh();
        // limit is unboxed, so it must be non-null. A value of 0 or less passes a null limit,
        // meaning no LIMIT clause; for example, limit 100 becomes the string "100".
        String strLimit = (limit > 0) ? limit.toString() : null;

        synchronized (dbh) {
            Cursor cursor = null;
            int updated = 0;
            try {
                cursor = dbh.query(false,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                        null,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                        null, null, null, null, strLimit);
                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 is taken as the row id for the update below, separately from
                    // hydrate's lookup by column name.
                    int id = cursor.getInt(0);
                    ids.add(id);
                    LocationModel model = hydrate(cursor);
                    result.add(model);
                }
                ContentValues values = new ContentValues();
                values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 1);
                // The where clause is create's prefix, then the collected ids joined with create's
                // separator, then create's suffix; with ids 3 and 7 the middle part is 3, the
                // separator and 7. The update count is only logged.
                updated = dbh.update(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), values,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists(""))
                        + TextUtils.join(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), ids)
                        + create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null);
                TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + updated + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the first row of a selection, ordered and limited by strings from create, after
     * setting a column to 1 on that row by its id. Returns null when no row matches, and nothing
     * is updated in that case.
     */
    @Override
    public @Nullable LocationModel first() {
        LocationModel result = null;

        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            Cursor cursor = null;
            int updated = 0;
            try {
                cursor = dbh.query(false,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                        null,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                        null, null, null,
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                        create(GeofenceDAO$GeofenceDAO$Literal.exists("")));
                if (cursor.moveToFirst()) {
                    result = hydrate(cursor);

                    ContentValues values = new ContentValues();
                    values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 1);
                    // The id is appended straight to the where text from create rather than passed
                    // as a selection argument.
                    updated = dbh.update(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), values, create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + result.id, null);
                    TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + updated + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }


    /**
     * Sets the column back to 0 on the single row whose id is bound as the one selection argument,
     * inside a transaction. Reports true only when exactly one row changed; model.id must be
     * non-null because toString is called on it.
     */
    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase dbh = dbh();
        int updated;
        synchronized (dbh) {
            dbh.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 0);
            updated = dbh.update(
                    create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    values,
                    create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    new String[]{model.id.toString()});
            dbh.setTransactionSuccessful();
            dbh.endTransaction();

            TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + model.getUUID()));
        }
        return updated == 1;
    }

    /**
     * Resets the column to 0 on all given rows by id in one update and returns true only when the
     * updated count equals the list size. The transaction is marked successful on both outcomes,
     * so a short count is logged as an error, but the rows that did change stay changed.
     */
    @Override
    public boolean unlock(List<LocationModel> locations) {
        SQLiteDatabase dbh = dbh();
        List<Integer> ids = new ArrayList<>();
        for (LocationModel l : locations) {
            ids.add(l.id);
        }

        boolean success = true;
        int updated = 0;
        ContentValues values = new ContentValues();
        values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 0);
        synchronized (dbh) {
            dbh.beginTransaction();
            updated = dbh.update(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), values,
                    create(GeofenceDAO$GeofenceDAO$Literal.exists(""))
                    + TextUtils.join(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), ids)
                    + create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null);
            success = ((updated == locations.size()));
            if (success) {
                TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + updated + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            } else {
                TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + updated + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return success;
    }

    /**
     * Unlock all records
     *
     * @return success
     */
    @Override
    public boolean unlock() {
        // A null where clause makes the update apply to every row. update returns a row count,
        // which is never negative, so the result is true whenever the update completes.
        SQLiteDatabase dbh = dbh();
        int updated;
        synchronized (dbh) {
            dbh.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 0);
            updated = dbh.update(
                    create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    values,
                    null,
                    null);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return updated >= 0;
    }

    // INSERT
    @Override
    public boolean persist(TSLocation location) {
        // Any exception from building values, inserting or trimming is caught, logged and printed,
        // and the method then returns false.
        boolean inserted = false;

        SQLiteDatabase dbh = dbh();
        try {
            // Values are built outside the lock, so rendering the location's JSON does not hold
            // the handle.
            ContentValues values = getContentValues(location);
            long id = -1;

            synchronized (dbh) {
                dbh.beginTransaction();
                // insert returns the new row id, or -1 when the insert fails, which is why id
                // starts at -1 and inserted tests id > -1.
                id = dbh.insert(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null, values);

                TSLog.logger.info(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + location.getUUID()));

                dbh.setTransactionSuccessful();
                dbh.endTransaction();
            }

            inserted = (id > -1);

            if (inserted) {
                // After a successful insert the table is trimmed to the configured maximum; a
                // negative setting skips trimming, while 0 still calls shrink(0).
                int maxLocations = Settings.getMaxRecordsToPersist();
                if (maxLocations >= 0) {
                    shrink(maxLocations);
                }
            } else {
                TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + id));
            }
        } catch (Exception e) {
            inserted = false;
            TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + e.getMessage()));
            e.printStackTrace();
        }
        return inserted;
    }

    /**
     * Inserts a row built from the JSON object. Unlike the TSLocation variant, nothing is caught
     * around the insert or the trimming, so their exceptions reach the caller. Only the getString
     * call used for the log line is guarded, and its JSONException is printed without affecting
     * the result.
     */
    @Override
    public boolean persist(JSONObject jsonObject) {
        SQLiteDatabase dbh = dbh();

        ContentValues values = getContentValues(jsonObject);
        long id;

        synchronized (dbh) {
            dbh.beginTransaction();
            id = dbh.insert(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null, values);
            try {
                String uuid = jsonObject.getString(create(GeofenceDAO$GeofenceDAO$Literal.exists("")));
                TSLog.logger.info(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + uuid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        boolean inserted = (id > -1);
        if (inserted) {
            int maxLocations = Settings.getMaxRecordsToPersist();
            if (maxLocations >= 0) {
                shrink(maxLocations);
            }
        } else {
            TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + id));
        }
        return inserted;
    }


    /**
     * Deletes rows matched by a where clause that embeds limit between two strings from create,
     * inside one transaction; the number deleted is neither returned nor checked. Both persist
     * methods call this after each successful insert.
     */
    public void shrink(int limit) {
        SQLiteDatabase dbh = dbh();

        synchronized (dbh) {
            dbh.beginTransaction();

            TSLog.logger.debug(TSLog.info(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + limit));
            String sql = create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + limit + create(GeofenceDAO$GeofenceDAO$Literal.exists(""));

            dbh.delete(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), sql, null);

            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }


    /**
     * Deletes rows matched by a clause that embeds days between two strings from create, in one
     * transaction; the deleted count is discarded.
     */
    @Override
    public void prune(int days) {
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            dbh.beginTransaction();

            TSLog.logger.debug(TSLog.info(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + days + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            dbh.delete(create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + days + create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null);

            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }

    // DELETE
    @Override
    public boolean destroy(LocationModel locationModel) {
        // Deletes the single row whose id is bound as the selection argument and returns true only
        // when exactly one row was removed. The transaction commits in both cases; the count
        // decides only the log level and the result.
        SQLiteDatabase dbh = dbh();

        int deletedCount;
        synchronized (dbh) {
            dbh.beginTransaction();
            deletedCount = dbh.delete(create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    new String[]{locationModel.id.toString()});
            if (deletedCount == 1) {
                TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + locationModel.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + locationModel.getUUID()));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return deletedCount == 1;
    }

    /**
     * Deletes all given rows by id in one statement. Only when the deleted count equals the list
     * size are the models flagged destroyed; otherwise none are flagged, even those whose rows
     * were removed.
     */
    @Override
    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase dbh = dbh();
        List<Integer> ids = new ArrayList<>();
        for(LocationModel l: locations) {
            ids.add(l.id);
        }

        synchronized (dbh) {
            dbh.beginTransaction();
            Integer deletedCount = dbh.delete(create(GeofenceDAO$GeofenceDAO$Literal.exists("")),
                    create(GeofenceDAO$GeofenceDAO$Literal.exists(""))
                    + TextUtils.join(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), ids)
                    + create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null);
            if (deletedCount == locations.size()) {
                TSLog.logger.debug(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + deletedCount + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
                for (LocationModel l: locations) {
                    l.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(create(GeofenceDAO$GeofenceDAO$Literal.exists("")) + deletedCount + create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
    }

    // DELETE
    @Override
    public boolean clear() {
        // A null where clause deletes every row; the method returns true whenever delete
        // completes, without checking the count.
        SQLiteDatabase dbh = dbh();

        synchronized (dbh) {
            dbh.beginTransaction();
            dbh.delete(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), null, null);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        return true;
    }

    // COUNT
    @Override
    public int count() {
        // Runs a raw query from create and reads the first column of the first row as the count;
        // the result of moveToFirst is not checked, so the query must return a row.
        int count = 0;
        SQLiteDatabase dbh = dbh();
        String sql = create(GeofenceDAO$GeofenceDAO$Literal.exists(""));
        synchronized (dbh) {
            Cursor cursor = null;
            try {
                cursor = dbh.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    @Override
    public void close() {
        // Closes the cached handle when it is open. The field is kept, so a later dbh() call sees
        // a closed handle and reopens it.
        if ((_dbh != null) && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            _dbh.close();
        }
    }

    /**
     * Builds a LocationModel from the cursor's current row, passing this DAO, an int from one
     * column and strings from three others, each looked up by a column name from create;
     * getColumnIndex gives -1 for a missing name.
     */
    private LocationModel hydrate(Cursor cursor) {
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(create(GeofenceDAO$GeofenceDAO$Literal.exists("")))),
                cursor.getString(cursor.getColumnIndex(create(GeofenceDAO$GeofenceDAO$Literal.exists("")))),
                cursor.getString(cursor.getColumnIndex(create(GeofenceDAO$GeofenceDAO$Literal.exists("")))),
                cursor.getString(cursor.getColumnIndex(create(GeofenceDAO$GeofenceDAO$Literal.exists(""))))
        );
    }

    /**
     * Puts the whole JSON text, one string field from the object and a 0 into the values. If
     * getString throws, the error is logged and the values are returned holding only the JSON
     * text, since the later puts are skipped.
     */
    private ContentValues getContentValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        try {
            values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), jsonObject.toString());
            values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), jsonObject.getString(create(GeofenceDAO$GeofenceDAO$Literal.exists(""))));
            values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Puts the rendered JSON, the UUID, the timestamp and a 0 under column names from create; the
     * 0 matches the value the unlock methods write back.
     */
    private ContentValues getContentValues(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), location.renderJson().toString());
        values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), location.getUUID());
        values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), location.getTimestamp());
        values.put(create(GeofenceDAO$GeofenceDAO$Literal.exists("")), 0);
        return values;
    }

    /**
     * Shared state for create: index 0 holds the S-box, 1 to 4 the round tables, 5 the expanded
     * key, 6 the seed words and 7 the recorded stack depth. It stays null until the first create
     * call builds it.
     */
    private static Object[] tables;

    /**
     * A shift by -n in Java uses 32-n, so for n 8 this moves the low byte of x into the top byte,
     * turning 0x11223344 into 0x44112233.
     */
    private static final int rotateRight(int x, int n)
    {
        return (x << -n | x >>> n);
    }

    /**
     * Substitutes each byte of a word through the S-box.
     *
     * @param sbox the S-box
     * @param word the word to substitute
     * @return the substituted word
     */
    private static final int substituteWord(byte[] sbox, int word)
    {
        // Substitute all 4 bytes using S-Box
        return (sbox[word & 0xff] & 0xff)
                | ((sbox[(word >> 8) & 0xff] & 0xff) << 8)
                | ((sbox[(word >> 16) & 0xff] & 0xff) << 16)
                | (sbox[(word >> 24) & 0xff] << 24);
    }

    /**
     * Builds the AES S-box, encryption tables and expanded key used by create.
     */
    private static final void getErrors12628() {
        int[] power = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];

        // power[i] holds 3 to the power i in GF(2^8). The step computes k times 2 XOR k, which is
        // k times 3, and 283 (0x11b) reduces the result when bit 7 was set, so the table starts 1,
        // 3, 5, 15.
        int k = 1;
        for (int i = 0; i < 256; i++) {
            power[i] = k;
            k ^= (k << 1) ^ ((k >>> 7) * 283);
        }

        // 0 has no inverse, so its entry is set directly to 99 (0x63), the affine constant.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Since 3 to the 255th power is 1, power[255-i] is the inverse of power[i].
            // Duplicating p into pp and XORing its shifts by 4 to 7 rotates the inverse byte,
            // giving the AES affine transform once the low byte is kept.
            int p = power[255 - i];
            int pp = p | (p << 8);
            sbox[power[i]] = (byte) (pp ^ ((pp >> 4) ^ (pp >> 5) ^ (pp >> 6) ^ (pp >> 7)) ^ 0x63);
        }

        for (int i = 0; i < 256; i++) {
            // Each te0 entry packs 3s, s, s and 2s from high byte to low, where s2 is s doubled
            // with the 283 reduction. te1 to te3 are te0 rotated left by 8, 16 and 24 bits, since
            // a shift by -8 is a shift by 24.
            int s = sbox[i] & 0xff;
            int s2 = (s << 1) ^ ((s >>> 7) * 283);
            int t = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & ~0;
            te0[i] = t;
            te1[i] = (t << 8) | (t >>> -8);
            te2[i] = (t << 16) | (t >>> -16);
            te3[i] = (t << 24) | (t >>> -24);
        }

        // rcon holds successive doublings of 1 in the field: 1, 2, 4 up to 128, then 27 (0x1b)
        // after the reduction.
        int r = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = r;
            r = (r << 1) ^ ((r >>> 7) * 283);
        }

        // AES key
        byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // Four key words give nr = 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int nk = 4;
        int nr = nk + 6;
        int[] subkeys = new int[(nr + 1) * 4];
        // Each group of four key bytes becomes one word, with the first byte in the lowest
        // position.
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            subkeys[word] = (key[offset] & 0xff)
                    | ((key[offset + 1] & 0xff) << 8)
                    | ((key[offset + 2] & 0xff) << 16)
                    | (key[offset + 3] << 24);
        }
        int total = (nr + 1) << 2;
        // Key expansion: every fourth word is rotated, substituted and XORed with the next rcon
        // value, and each word is then XORed with the word four places back.
        for (int ni = nk; ni < total; ni++) {
            int bi = subkeys[ni - 1];
            if (ni % nk == 0) {
                bi = substituteWord(sbox, rotateRight(bi, 8)) ^ rcon[ni / nk - 1];
            } else if (nk > 6 && ni % nk == 4) {
                bi = substituteWord(sbox, bi);
            }
            subkeys[ni] = subkeys[ni - nk] ^ bi;
        }

        // Fixed words that create XORs with the caller hash to form its first input block.
        int[] seed = new int[]{-1393170484, -1573693064, 1295049759, 1367722231};

        Object[] result = new Object[8];
        result[0] = sbox;
        result[1] = te0;
        result[2] = te1;
        result[3] = te2;
        result[4] = te3;
        result[5] = subkeys;
        result[6] = seed;
        // tables must be assigned before exists runs, since exists stores into tables[7].
        tables = result;
        exists();
    }

    /**
     * Records the stack depth of the frame whose class and method name are this class's getErrors12628, the table builder;
     * create reads the frame at that depth to derive its key.
     */
    private static final void exists()
    {
        // Walks the current stack from index 1, hashing each frame's class name followed by its
        // method name, and stores the first index whose hash equals the fixed constant; when none
        // matches, tables[7] is left null.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int len = stackTraceElements.length;
        for (int i = 1; i < len; i++) {
            StringBuilder builder = new StringBuilder();
            builder.append(stackTraceElements[i].getClassName());
            builder.append(stackTraceElements[i].getMethodName());
            String caller = builder.toString();
            if (caller.hashCode() == 1999788859) {
                tables[7] = i;
                return;
            }
        }
    }

    // DECRYPT: AES in output feedback mode, seeded from the calling class and method
    static final String create(String value)
    {
        // Builds the tables on the first call; TAG's initializer is the first caller in this
        // class.
        if (tables == null) {
            getErrors12628();
        }

        // The frame at the recorded depth supplies a class and method name whose hash is XORed
        // into all four seed words, so the output for a given input depends on which method sits
        // at that depth.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) tables[7]).intValue();
        String caller = stackTraceElements[callerIndex].getClassName() + stackTraceElements[callerIndex].getMethodName();
        int hashCode = caller.hashCode();

        int[] seed = (int[]) tables[6];
        int b0 = hashCode ^ seed[0];
        int b1 = hashCode ^ seed[1];
        int b2 = hashCode ^ seed[2];
        int b3 = hashCode ^ seed[3];

        int[] ks = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] buff = value.toCharArray();

        int bl = buff.length;
        // A new block is produced before characters 0, 8, 16 and so on, so each 128-bit block
        // covers eight 16-bit chars.
        for (int i = 0; i < bl; i++) {
            if (i % 8 == 0) {
                // The initial round-key XOR uses ks[0..3]; the loop then runs with start at 4, 12,
                // 20 and 28, doing two rounds each, for eight rounds.
                int c0 = b0 ^ ks[0];
                int c1 = b1 ^ ks[1];
                int c2 = b2 ^ ks[2];
                int c3 = b3 ^ ks[3];
                int start;
                for (start = 4; start < 36; start += 8) {
                    int t0 = te0[c0 & 0xff] ^ te1[(c1 >> 8) & 0xff] ^ te2[(c2 >> 16) & 0xff] ^ te3[c3 >>> 24] ^ ks[start];
                    int t1 = te0[c1 & 0xff] ^ te1[(c2 >> 8) & 0xff] ^ te2[(c3 >> 16) & 0xff] ^ te3[c0 >>> 24] ^ ks[start + 1];
                    int t2 = te0[c2 & 0xff] ^ te1[(c3 >> 8) & 0xff] ^ te2[(c0 >> 16) & 0xff] ^ te3[c1 >>> 24] ^ ks[start + 2];
                    int t3 = te0[c3 & 0xff] ^ te1[(c0 >> 8) & 0xff] ^ te2[(c1 >> 16) & 0xff] ^ te3[c2 >>> 24] ^ ks[start + 3];
                    c0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ ks[start + 4];
                    c1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ ks[start + 5];
                    c2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ ks[start + 6];
                    c3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ ks[start + 7];
                }
                // The ninth round runs at start 36. The final round, at last 40, uses the S-box
                // without the mixing tables and ks[40..43], the last words of the 44-word
                // schedule. Its result replaces b0 to b3, so each block's output is the next
                // block's input.
                int t0 = te0[c0 & 0xff] ^ te1[(c1 >> 8) & 0xff] ^ te2[(c2 >> 16) & 0xff] ^ te3[c3 >>> 24] ^ ks[start];
                int t1 = te0[c1 & 0xff] ^ te1[(c2 >> 8) & 0xff] ^ te2[(c3 >> 16) & 0xff] ^ te3[c0 >>> 24] ^ ks[start + 1];
                int t2 = te0[c2 & 0xff] ^ te1[(c3 >> 8) & 0xff] ^ te2[(c0 >> 16) & 0xff] ^ te3[c1 >>> 24] ^ ks[start + 2];
                int t3 = te0[c3 & 0xff] ^ te1[(c0 >> 8) & 0xff] ^ te2[(c1 >> 16) & 0xff] ^ te3[c2 >>> 24] ^ ks[start + 3];
                int last = start + 4;
                b0 = (sbox[t0 & 0xff] & 0xff) ^ ((sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t3 >>> 24] << 24) ^ ks[last];
                b1 = (sbox[t1 & 0xff] & 0xff) ^ ((sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t0 >>> 24] << 24) ^ ks[last + 1];
                b2 = (sbox[t2 & 0xff] & 0xff) ^ ((sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t1 >>> 24] << 24) ^ ks[last + 2];
                b3 = (sbox[t3 & 0xff] & 0xff) ^ ((sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[t2 >>> 24] << 24) ^ ks[last + 3];
            }

            // Char i is XORed with 16 bits of the current block: even positions take the high half
            // of a word and odd positions the low half, through words b0 to b3 in order, and the
            // char cast keeps only the low 16 bits. For i = 5 that is the low half of b2.
            switch (i % 8) {
                case 0:
                    buff[i] = (char) ((b0 >> 16) ^ buff[i]);
                    break;
                case 1:
                    buff[i] = (char) (b0 ^ buff[i]);
                    break;
                case 2:
                    buff[i] = (char) ((b1 >> 16) ^ buff[i]);
                    break;
                case 3:
                    buff[i] = (char) (b1 ^ buff[i]);
                    break;
                case 4:
                    buff[i] = (char) ((b2 >> 16) ^ buff[i]);
                    break;
                case 5:
                    buff[i] = (char) (b2 ^ buff[i]);
                    break;
                case 6:
                    buff[i] = (char) ((b3 >> 16) ^ buff[i]);
                    break;
                case 7:
                    buff[i] = (char) (b3 ^ buff[i]);
                    break;
                default:
                    break;
            }
        }
        return (new String(buff));
    }
}
