/*
 * Stores one row per template name in the data_html table of pelrovel.db. updateData inserts or
 * replaces a row by name, and each getter reads one column of that row, answering null or 0 when
 * the name is absent. Every cursor is closed in a finally block, even when reading throws.
 */
package co.pelrovel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the page templates that the server sends, by name, with their version and whether the
 * template can show a checkout of several products.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "pelrovel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // nama is the primary key, which lets updateData replace a template of the same name
        // instead of adding a second row.
        db.execSQL("CREATE TABLE data_html (nama TEXT PRIMARY KEY, html TEXT, versi INTEGER, multi_checkout INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the schema version discards every stored template, so getVersiHtml answers 0 for
        // every name until each is stored again.
        db.execSQL("DROP TABLE IF EXISTS data_html");
        onCreate(db);
    }

    public String getDataHtml(String nama) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT html FROM data_html WHERE nama = ?", new String[]{nama});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 0 while no template of that name is kept.
     */
    public int getVersiHtml(String nama) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT versi FROM data_html WHERE nama = ?", new String[]{nama});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void updateData(String html, String nama, int versi, int multi_checkout) {
        ContentValues values = new ContentValues();
        values.put("nama", nama);
        values.put("html", html);
        values.put("versi", versi);
        values.put("multi_checkout", multi_checkout);
        // CONFLICT_REPLACE overwrites html, versi and multi_checkout of an existing name in one
        // call.
        getWritableDatabase().insertWithOnConflict("data_html", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The flag of the checkout template, null while none is kept.
     */
    public Integer getMultiCheckoutStatus() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT multi_checkout FROM data_html WHERE nama = ?", new String[]{"html_checkout"});
        try {
            // Returns an Integer so that a missing checkout template (null) differs from a stored
            // flag of 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
        }
    }
}
