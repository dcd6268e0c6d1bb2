// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the open database and the table description of each model class. A model's table is
 * created the first time the class is looked up while the database is open.
 */
public final class Cache {

    private static final String DATABASE_NAME = "counter.db";
    private static final int DATABASE_VERSION = 1;

    private static final Map<Class<?>, TableInfo> tableInfos = new HashMap<>();
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private static Context appContext;
    private static SQLiteOpenHelper helper;
    private static SQLiteDatabase database;

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (helper != null && app == appContext) {
            return;
        }
        if (helper != null) {
            helper.close();
        }
        appContext = app;
        helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = helper.getWritableDatabase();
        createdTables.clear();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return database;
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tableInfos.put(type, info);
        }
        if (database != null && !createdTables.contains(type)) {
            database.execSQL(info.getCreateSql());
            createdTables.add(type);
        }
        return info;
    }
}
