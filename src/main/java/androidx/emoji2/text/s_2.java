/*
 * The block-log store: one SQLite table of BlockLog rows.
 */
package androidx.emoji2.text;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysalor.falcon.model.BlockLog;

/**
 * Opens "block_log.db" at the version the caller passes. A version higher than the file's runs
 * onUpgrade, which reuses onCreate.
 */
public class s_2 extends SQLiteOpenHelper {

    public static final String TABLE = "block_log";

    public s_2(Context context, int version) {
        super(context, "block_log.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "IF NOT EXISTS" lets onUpgrade run this same statement safely: an existing table is kept
        // as it is, with its rows, so an upgrade never drops logged blocks.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " number TEXT, reason TEXT, time INTEGER, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** Inserts one block. */
    public void OO(BlockLog log) {
        ContentValues values = new ContentValues();
        values.put("number", log.number);
        values.put("reason", log.reason);
        values.put("time", log.time);
        values.put("content", log.content);
        // Try-with-resources closes the database after each insert, and the next
        // getWritableDatabase call opens it again.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }
}
