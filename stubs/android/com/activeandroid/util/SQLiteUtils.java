// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.Cache;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    /**
     * First column of the first row as an int, or 0 when the query gives no row.
     */
    public static int intQuery(String sql, String[] selectionArgs) {
        Cursor cursor = Cache.openDatabase().rawQuery(sql, selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
