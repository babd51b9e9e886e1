/*
 * Keeps each Google id's channel name in a one-table SQLite database, with one row per id.
 * getAccount reads that row, or gives an account with a null channel name if there is none, and
 * updateAccount writes the account back. Both open the database lazily through the helper, and
 * close() releases it.
 */
package com.jalmevio.songfanatik.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Amazon accounts stored on the device, one row per Google id. Call close() when done.
 */
public class AmazonAccountDataSource {
    private static final String TABLE = "amazon_accounts";
    private static final String COLUMN_GOOGLE_ID = "google_id";
    private static final String COLUMN_CHANNEL_NAME = "channel_name";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "amazon_accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // google_id is the primary key, so updateAccount's CONFLICT_REPLACE can overwrite an
            // existing row rather than add a second one for the same id.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_GOOGLE_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_CHANNEL_NAME + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper;

    public AmazonAccountDataSource(Context context) {
        helper = new Helper(context);
    }

    /**
     * The stored account with this Google id, or a new one for it that updateAccount stores.
     */
    public AmazonAccount getAccount(String googleId) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] { COLUMN_CHANNEL_NAME },
                COLUMN_GOOGLE_ID + " = ?", new String[] { googleId }, null, null, null);
        try {
            // moveToFirst is false when no row matches, so an unknown id yields an account whose
            // channel name is null. The finally block closes the cursor on either path.
            return new AmazonAccount(googleId, cursor.moveToFirst() ? cursor.getString(0) : null);
        } finally {
            cursor.close();
        }
    }

    public void updateAccount(AmazonAccount account) {
        ContentValues values = new ContentValues(2);
        values.put(COLUMN_GOOGLE_ID, account.googleId);
        values.put(COLUMN_CHANNEL_NAME, account.channelName);
        // This is insert-or-replace: a new id adds a row and a known id replaces its row, so
        // saving the same account twice still leaves one row.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void close() {
        helper.close();
    }
}
