/*
 * Stores each order, as its Gson JSON, in a SQLite table keyed by dhorder. There is one helper per
 * application context. requestOrder saves each new order, and queryByOrder reads one back by its
 * id.
 */
package com.dh.platform.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dh.platform.entities.DHTransData;
import com.google.gson.Gson;

/**
 * The orders the SDK server issued, kept on the device by their dhorder; nothing deletes them.
 */
public class TransDataStore extends SQLiteOpenHelper {
    private static TransDataStore instance;
    private final Context context;
    private final Gson gson = new Gson();

    private TransDataStore(Context context) {
        super(context, "dh_transdata.db", null, 1);
        this.context = context;
    }

    public static synchronized TransDataStore getInstance(Context context) {
        // Holding the application context keeps the helper from referencing any single Activity.
        Context app = context.getApplicationContext();
        // Any Context from the same application yields the same helper. Another application
        // context object replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new TransDataStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created at version 1.
        db.execSQL("CREATE TABLE transdata (dhorder TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(DHTransData data) {
        ContentValues values = new ContentValues();
        values.put("dhorder", data.dhorder);
        values.put("json", gson.toJson(data));
        // CONFLICT_REPLACE makes a save with an existing dhorder overwrite that row instead of
        // failing.
        getWritableDatabase().insertWithOnConflict("transdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The saved order with that id, null when there is none. */
    public DHTransData queryByOrder(String dhorder) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM transdata WHERE dhorder = ?",
                new String[]{String.valueOf(dhorder)});
        try {
            // Only the first row is read, and the primary key allows at most one. The cursor is
            // closed on every path.
            return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), DHTransData.class) : null;
        } finally {
            cursor.close();
        }
    }
}
