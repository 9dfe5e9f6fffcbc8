package com.priterex.booklib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** The served helper plus what MyDBHelper reads of it: the database folder and name, and a plain open. */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    protected String mDatabasePath;
    protected String mName;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // the same folder the base class uses
        mDatabasePath = context.getApplicationInfo().dataDir + "/databases";
        mName = name;
    }

    /** Opens the existing database file, writable, without copying it from assets. */
    protected SQLiteDatabase returnDatabase() {
        return SQLiteDatabase.openDatabase(mDatabasePath + "/" + mName, null, SQLiteDatabase.OPEN_READWRITE);
    }
}
