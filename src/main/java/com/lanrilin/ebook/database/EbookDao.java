/*
 * Reads and writes ebook rows and reading-history rows through the singleton EbookDbHelper. Every
 * method takes the lock on EbookDbHelper.class, opens the database, runs one query or write, and
 * closes the cursor and database in finally. Because each call closes the database the helper
 * hands out, the shared lock keeps one call from closing it while another is still using it.
 * Failures are swallowed: list methods return whatever rows were collected, possibly none, and
 * save methods return false. Rows map to EbookBean through fromCursor, which reads by column
 * position.
 */
package com.lanrilin.ebook.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrilin.ebook.bean.EbookBean;

import java.util.ArrayList;
import java.util.List;

public class EbookDao {

    public static List<EbookBean> getAllEbooks(Context context) {
        List<EbookBean> ebooks = new ArrayList<EbookBean>();
        EbookDbHelper helper = EbookDbHelper.getInstance(context);
        synchronized (EbookDbHelper.class) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = helper.getReadableDatabase();
                // A projection in enum order puts each column at its columnIndex, which fromCursor
                // relies on; with a null selection and null order, every row comes back in the
                // table's own order.
                cursor = database.query("ebook", DbSchema.EbookTable.EbookColumn.columnNames(), null, null, null, null, null);
                while (cursor.moveToNext()) {
                    ebooks.add(fromCursor(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor and database are closed here on success and on failure alike; a
                // failing close is caught so it cannot replace the list being returned.
                if (cursor != null && !cursor.isClosed()) {
                    try { cursor.close(); } catch (Exception e) {}
                }
                if (database != null && database.isOpen()) {
                    try { database.close(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }
        return ebooks;
    }

    /**
     * Reads by position rather than by name, so the cursor's projection must list columns in
     * EbookColumn order; the img column fills the cover field.
     */
    private static EbookBean fromCursor(Cursor cursor) {
        EbookBean ebook = new EbookBean();
        ebook.identity = cursor.getString(DbSchema.EbookTable.EbookColumn.IDENTITY.columnIndex);
        ebook.id = cursor.getInt(DbSchema.EbookTable.EbookColumn.ID.columnIndex);
        ebook.title = cursor.getString(DbSchema.EbookTable.EbookColumn.TITLE.columnIndex);
        ebook.cover = cursor.getString(DbSchema.EbookTable.EbookColumn.IMG.columnIndex);
        ebook.author = cursor.getString(DbSchema.EbookTable.EbookColumn.AUTHOR.columnIndex);
        ebook.category = cursor.getString(DbSchema.EbookTable.EbookColumn.CATEGORY.columnIndex);
        ebook.summary = cursor.getString(DbSchema.EbookTable.EbookColumn.SUMMARY.columnIndex);
        return ebook;
    }

    public static boolean saveEbook(Context context, EbookBean ebook) {
        boolean state = false;
        EbookDbHelper helper = EbookDbHelper.getInstance(context);
        synchronized (EbookDbHelper.class) {
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(DbSchema.EbookTable.EbookColumn.IDENTITY.columnName, ebook.identity);
                contentValues.put(DbSchema.EbookTable.EbookColumn.ID.columnName, ebook.id);
                contentValues.put(DbSchema.EbookTable.EbookColumn.TITLE.columnName, ebook.title);
                contentValues.put(DbSchema.EbookTable.EbookColumn.IMG.columnName, ebook.cover);
                contentValues.put(DbSchema.EbookTable.EbookColumn.AUTHOR.columnName, ebook.author);
                contentValues.put(DbSchema.EbookTable.EbookColumn.CATEGORY.columnName, ebook.category);
                contentValues.put(DbSchema.EbookTable.EbookColumn.SUMMARY.columnName, ebook.summary);
                // insert reports a failure, including a duplicate identity hitting the primary
                // key, by returning -1 instead of throwing, so a second save of the same book
                // keeps the old row and returns false.
                state = database.insert("ebook", null, contentValues) != -1;
            } catch (Throwable e) {
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        }
        return state;
    }

    public static List<EbookBean> getReadRecords(Context context) {
        List<EbookBean> ebooks = new ArrayList<EbookBean>();
        EbookDbHelper helper = EbookDbHelper.getInstance(context);
        synchronized (EbookDbHelper.class) {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = helper.getReadableDatabase();
                // Uses the seven EbookColumn names, whose positions match the first seven read
                // record columns, so fromCursor works here too but readtime is not fetched.
                // Ordering by readtime desc puts the most recently read book first: readtimes 300,
                // 100 and 200 come back as 300, 200, 100.
                cursor = database.query("ebookreadrecord", DbSchema.EbookTable.EbookColumn.columnNames(), null, null, null, null, DbSchema.ReadRecordTable.ReadRecordColumn.READTIME.columnName + "  desc");
                while (cursor.moveToNext()) {
                    ebooks.add(fromCursor(cursor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try { cursor.close(); } catch (Exception e) {}
                }
                if (database != null && database.isOpen()) {
                    try { database.close(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }
        return ebooks;
    }

    public static boolean saveReadRecord(Context context, EbookBean ebook, long readTime) {
        boolean state = false;
        EbookDbHelper helper = EbookDbHelper.getInstance(context);
        synchronized (EbookDbHelper.class) {
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.IDENTITY.columnName, ebook.identity);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.ID.columnName, ebook.id);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.TITLE.columnName, ebook.title);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.IMG.columnName, ebook.cover);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.AUTHOR.columnName, ebook.author);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.CATEGORY.columnName, ebook.category);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.SUMMARY.columnName, ebook.summary);
                contentValues.put(DbSchema.ReadRecordTable.ReadRecordColumn.READTIME.columnName, readTime);
                // replace removes any row with the same identity before inserting, so re-reading a
                // book keeps one history row and refreshes its readtime; state becomes true once
                // this call returns without throwing.
                database.replace("ebookreadrecord", null, contentValues);
                state = true;
            } catch (Throwable e) {
            } finally {
                if (database != null && database.isOpen()) {
                    database.close();
                }
            }
        }
        return state;
    }

    public static void deleteEbook(Context context, EbookBean ebook) {
        // A null book is a no-op, and no database is opened.
        if (ebook == null)
            return;
        synchronized (EbookDbHelper.class) {
            SQLiteDatabase database = null;
            try {
                database = EbookDbHelper.getInstance(context).getWritableDatabase();
                // Deletes by identity, the table's primary key, so at most one row is removed; an
                // identity with no matching row deletes nothing and raises no error.
                database.delete("ebook", DbSchema.EbookTable.EbookColumn.IDENTITY.columnName + "=?", new String[]{ebook.identity});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null && database.isOpen()) {
                    try { database.close(); } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }
    }
}
