// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a DELETE; without a where clause it removes every row of the table.
 */
public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> type) {
        return new From("DELETE", type);
    }
}
