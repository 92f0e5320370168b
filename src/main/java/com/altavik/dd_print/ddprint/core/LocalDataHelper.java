/*
 * Opens the version-1 SQLite database "local_chat". onCreate only logs, because
 * ChatMsgDataBaseOperator creates the tables, and onUpgrade does nothing.
 */
package com.altavik.dd_print.ddprint.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDataHelper extends SQLiteOpenHelper {

    public LocalDataHelper(Context context) {
        super(context, "local_chat", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("Msg","This local_chat.db is create");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
