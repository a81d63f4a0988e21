/*
 * Test helpers write the same device-protected "protection" and "blocklist" preferences the app
 * reads. They also count block-log rows, wait on named worker threads, and supply an in-memory
 * call-log ContentProvider.
 */
package com.cysalor.falcon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.emoji2.text.s_2;

import blocking.CallBlockHelper;

import java.util.Map;
import java.util.Set;

/** Settings, block-log and call-log helpers shared by the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void protection(Context context, boolean privacyAgreed, boolean enabled,
                                  long generation, String... switchesOn) {
        // clear() comes first, so switches left by an earlier test are dropped. Afterwards only
        // the keys passed in are true; every other switch falls back to its read default.
        android.content.SharedPreferences.Editor editor = CallBlockHelper.prefsContext(context)
                .getSharedPreferences("protection", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("privacy_agreed", privacyAgreed)
                .putBoolean("protection_enabled", enabled)
                .putLong("generation", generation);
        for (String key : switchesOn) {
            editor.putBoolean(key, true);
        }
        // commit, not apply, so the values are written before the code under test reads them.
        editor.commit();
    }

    public static void blocklist(Context context, String... numbers) {
        // Replaces only "numbers". Set.of throws on duplicate or null numbers, so each listed
        // number must be distinct.
        CallBlockHelper.prefsContext(context)
                .getSharedPreferences("blocklist", Context.MODE_PRIVATE).edit()
                .putStringSet("numbers", Set.of(numbers)).commit();
    }

    public static long blockLogCount(Context context) {
        // Opening at version 5 runs onCreate or onUpgrade as needed, so the table exists even when
        // nothing was logged. A file already at a higher version would make SQLiteOpenHelper's
        // default onDowngrade throw.
        try (SQLiteDatabase db = new s_2(context, 5).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, s_2.TABLE);
        }
    }

    public static void joinThreads(String name) throws InterruptedException {
        // Only live threads are found. If a matching thread has not started yet or has already
        // ended, nothing is joined and the method returns at once. Each join waits at most 10
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                thread.join(10_000);
            }
        }
    }

    /** The call log, answered from one in-memory table with the platform's strict sort grammar. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("calls");
            // Maps the two columns to themselves, so queries name the columns the way the
            // platform's call log does.
            builder.setProjectionMap(Map.of("number", "number", "date", "date"));
            builder.setStrictGrammar(true);
            return builder.query(db, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("calls", null, values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The selection goes straight to SQLite. The cleaner's "number=? AND date>=?" runs as
            // written, and its returned count decides whether the cleaner retries.
            return db.delete("calls", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
