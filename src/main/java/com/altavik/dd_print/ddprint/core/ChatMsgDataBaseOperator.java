/*
 * Keeps chat messages in a local SQLite database opened through LocalDataHelper, with one table
 * per conversation. A conversation table's columns are the keys of the message map that first
 * creates it, all declared varchar. The values are stored as strings. A separate "recent" table
 * lists conversations with id, type, name and icon. The constructor creates that table before any
 * other call, and every table and column name is double-quoted by quoteIdentifier. Most methods
 * open the database through the shared field, do their work and close it again.
 */
package com.altavik.dd_print.ddprint.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMsgDataBaseOperator {

    /**
     * Column and table names of the recent-conversations table.
     */
    public final static String ID = "id";
    public final static String TYPE = "type";
    public final static String NAME = "name";
    public final static String ICON = "icon";
    public final static String RECENT = "recent";
    public final static String TYPE_CON = "con";
    public final static String TYPE_GRO = "gro";
    /**
     * The type codes choose the table: TYPE_CONTACTS gives a table named after both fromUIN and
     * toUIN, and TYPE_GROUP gives one table per toUIN.
     */
    public final static int TYPE_CONTACTS = 0;
    public final static int TYPE_GROUP = 1;

    /**
     * Reassigned by every method when it opens the database, so calls on one instance share this
     * field.
     */
    SQLiteDatabase database;
    LocalDataHelper localDataHelper;

    public ChatMsgDataBaseOperator(Context context) {
        localDataHelper = new LocalDataHelper(context);
        Log.i("Msg", "Init=========================");
        database = localDataHelper.getWritableDatabase();
        // The recent table must exist before writeRecent and getRecent run, so it is created here
        // on first construction.
        database.execSQL("create table if not exists recent (id varchar, type varchar," +
                "name varchar, icon varchar )");
        database.close();
    }

    public void deleteAllData() {
        database = localDataHelper.getWritableDatabase();
        // android_metadata is skipped; every other table has all its rows deleted while its
        // definition is kept.
        Cursor tables = database.rawQuery("select name from sqlite_master where type='table' and name != 'android_metadata'", null);
        while (tables.moveToNext()) {
            database.delete(quoteIdentifier(tables.getString(0)), null, null);
        }
        tables.close();
        database.close();
    }

    /**
     * Input must have at least one key; with an empty map the trailing-comma trim below gets a
     * negative end index and throws.
     */
    public void insertMsg(String stamp, String fromUIN, String toUIN, int TYPE, HashMap<String, Object> Input) {
        String s = "";
        database = localDataHelper.getWritableDatabase();
        Set set = Input.entrySet();
        Iterator iterator = set.iterator();
        // one varchar column per message key
        String Fields = "";
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            // For example, keys Id and msg build ` "Id" varchar, "msg" varchar,` and the last
            // comma is cut off below.
            Fields += " " + quoteIdentifier(key) + " varchar,";
        }
        Fields = Fields.substring(0, Fields.length() - 1);

        String tableName;
        if (TYPE == TYPE_CONTACTS) {
            tableName = quoteIdentifier("chat_contacts_" + s + "_from_" + fromUIN + "_to_" + toUIN);
        } else {
            tableName = quoteIdentifier("chat_groups_" + toUIN);
        }
        // The table's columns are fixed by the message that first creates it; this statement
        // leaves an existing table unchanged, so later messages must use the same keys or fewer.
        database.execSQL("create table if not exists " + tableName + " ( " + Fields + " )");

        ContentValues values = new ContentValues();
        iterator = Input.entrySet().iterator();
        String key;
        Object value;
        switch (TYPE) {
            case TYPE_CONTACTS:
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    key = (String) entry.getKey();
                    value = entry.getValue();
                    // Contacts messages store a null value as a single space, while the group
                    // branch below stores the text String.valueOf gives for null.
                    if (value == null) {
                        value = " ";
                    }
                    values.put(quoteIdentifier(key), String.valueOf(value));
                }
                database.insert(tableName, null, values);
                Log.i("Msg", "This contacts msg is insert to db");
                break;
            case TYPE_GROUP:
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    key = (String) entry.getKey();
                    value = entry.getValue();
                    values.put(quoteIdentifier(key), String.valueOf(value));
                }
                database.insert(tableName, null, values);
                Log.i("Msg", "This group msg is insert to db");
                break;
        }

        database.close();
        System.out.println("insertSuccess");
    }

    /**
     * Looks for a stored message whose "Id" column equals Input's "Id" as text, scanning every row
     * of the conversation table.
     */
    public boolean msgIsExists(HashMap<String, Object> Input, int TYPE, String stamp, String fromUIN, String toUIN) {
        String s = "";
        boolean exists = false;
        database = localDataHelper.getWritableDatabase();
        Set set = Input.entrySet();
        Iterator iterator = set.iterator();
        String Fields = "";
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            Fields += " " + quoteIdentifier(key) + " varchar,";
        }
        Fields = Fields.substring(0, Fields.length() - 1);

        String tableName;
        if (TYPE == TYPE_CONTACTS) {
            tableName = quoteIdentifier("chat_contacts_" + s + "_from_" + fromUIN + "_to_" + toUIN);
        } else {
            tableName = quoteIdentifier("chat_groups_" + toUIN);
        }
        // Creating the table first lets the query below run on a conversation that has no table
        // yet; an empty table simply gives false.
        database.execSQL("create table if not exists " + tableName + " ( " + Fields + " )");

        String Value = String.valueOf(Input.get("Id"));

        if (TYPE == TYPE_CONTACTS) {
            tableName = quoteIdentifier("chat_contacts_" + s + "_from_" + fromUIN + "_to_" + toUIN);
        } else {
            tableName = quoteIdentifier("chat_groups_" + toUIN);
        }
        Cursor cursor = database.query(tableName, null, null,
                null, null, null, null);

        while (cursor.moveToNext()) {
            if (cursor != null) {
                // The conversation table needs a column literally named "Id"; the lookup is by
                // that exact name.
                int Index = cursor.getColumnIndex("Id");
                String Str = cursor.getString(Index);
                if (Str.equals(Value)) {
                    exists = true;
                    break;
                }
            }
        }
        cursor.close();
        database.close();
        return exists;
    }

    /**
     * Input's keys must be among the recent table's columns: id, type, name and icon.
     */
    public void writeRecent(HashMap<String, Object> Input) {
        database = localDataHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        Set set = Input.entrySet();
        Iterator Iterator = set.iterator();
        while (Iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) Iterator.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            contentValues.put(quoteIdentifier(key), String.valueOf(value));
        }

        boolean exists = false;
        // getRecent uses the same database field, so the database it opens is the one closed at
        // the end of this method.
        List<HashMap<String, Object>> result = getRecent();
        for (int i = 0; i < result.size(); i++) {
            HashMap<String, Object> data = result.get(i);
            // Stored ids are strings, so Input's "id" must also be a String to match; an Integer 5
            // never equals a stored "5", and the row would be inserted again.
            if (data.get("id").equals(Input.get("id"))) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            database.insert(RECENT, null, contentValues);
        }
        database.close();
    }

    /**
     * Returns each recent row as a map from column name to its text value, in table order.
     */
    public List<HashMap<String, Object>> getRecent() {
        List<HashMap<String, Object>> Result = new ArrayList<>();
        database = localDataHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + RECENT + " ", null);
        while (cursor.moveToNext()) {
            HashMap<String, Object> data = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                data.put(cursor.getColumnName(i), cursor.getString(i));
            }
            Result.add(data);
        }
        cursor.close();

        return Result;
    }

    /**
     * Writes the name of every table and all of its rows to the log, with each row printed as
     * column == value pairs.
     */
    public void getAllData() {
        database = localDataHelper.getReadableDatabase();
        Cursor tables = database.rawQuery("select name from sqlite_master where type='table' order by name", null);
        while (tables.moveToNext()) {
            String name = tables.getString(0);
            Log.i("Msg", "Local chat db names : " + name);
            Cursor c = database.rawQuery("select * from " + quoteIdentifier(name), null);
            while (c.moveToNext()) {
                String result="";
                for (int i = 0; i < c.getColumnCount(); i++) {
                    result += "   " + c.getColumnName(i) + " == " + c.getString(i);
                }
                Log.i("Msg", "Local chat db info : " + result);
            }
            c.close();
        }
        tables.close();
    }

    /**
     * Doubles any embedded quote and wraps the whole name in double quotes, e.g. a"b becomes
     * "a""b", so any key can be used as a table or column name.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

}
