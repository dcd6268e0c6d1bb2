// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    /** Calls the listener back on the main thread; there is nothing else to set up. */
    public static void initialize(Context context, InitializationListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
        }
    }
}
