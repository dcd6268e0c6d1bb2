// Stand-in for ActiveAndroid, written for this app (only the members the app calls).
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * Opens the app database. Calling it again for the same application does nothing; a different
     * application (a new Robolectric test) gets the database reopened.
     */
    public static void initialize(Context context) {
        Cache.initialize(context);
    }
}
