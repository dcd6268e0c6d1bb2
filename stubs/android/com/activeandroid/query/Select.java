// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a SELECT: all columns, or the given column list.
 */
public final class Select {

    private final String columns;

    public Select() {
        columns = "*";
    }

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public From from(Class<? extends Model> type) {
        return new From("SELECT " + columns, type);
    }
}
