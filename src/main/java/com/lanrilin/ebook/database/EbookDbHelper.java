/*
 * Opens ebook.db at schema version 2 and creates or upgrades its two tables through DbSchema;
 * getInstance hands out one shared helper, built lazily under the class lock.
 */
package com.lanrilin.ebook.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EbookDbHelper extends SQLiteOpenHelper {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built helper to
     * other threads.
     */
    private static volatile EbookDbHelper instance = null;

    public static EbookDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (EbookDbHelper.class) {
                if (instance == null) {
                    // Holding the application context keeps the helper from pinning whichever
                    // caller's context built it.
                    instance = new EbookDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private EbookDbHelper(Context context) {
        super(context, "ebook.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbSchema.EbookTable.buildCreateSql());
        db.execSQL(DbSchema.ReadRecordTable.buildCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step covers versions below its number, and the CREATE TABLE IF NOT EXISTS
        // statements make re-running them on existing tables harmless; going from 1 to 2 only adds
        // ebookreadrecord.
        if (oldVersion < 1) {
            try {
                db.execSQL(DbSchema.EbookTable.buildCreateSql());
            } catch (Exception e) {
            }
        }
        if (oldVersion < 2) {
            try {
                db.execSQL(DbSchema.ReadRecordTable.buildCreateSql());
            } catch (Exception e) {
            }
        }
    }
}
