/*
 * SQLiteOpenHelper that creates a one-column dablist table in a database whose name and version
 * the caller chooses.
 */
package com.dalnelix.dab;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DabSQLite extends SQLiteOpenHelper {

    public static final String DabSQL = "CREATE TABLE dablist (_id integer)";

    public DabSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate (SQLiteDatabase db) {
        // Runs only when the database file is first created, so changing DabSQL does not alter
        // existing installs.
        db.execSQL(DabSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
