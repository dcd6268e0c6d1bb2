/*
 * Sets up process-wide services at application start: it initializes the Yandex mobile ads SDK
 * with a logging callback, starts an IsoCountry fetch and creates the notification channel, then
 * stores itself statically so getAppContext can return the application context.
 */
package com.prisaro.counter;

import android.app.Application;
import android.content.Context;

import com.prisaro.counter.controller.NotificationManager;
import com.prisaro.counter.util.IsoCountry;
import com.yandex.mobile.ads.common.MobileAds;

import timber.log.Timber;

public class App extends Application {

    private static App sInstance;

    public static Context getAppContext() {
        return sInstance != null ? sInstance.getApplicationContext() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, () -> Timber.d("Yandex MobileAds SDK initialized"));
        //ISO Country Code
        IsoCountry isoCountry = new IsoCountry(this);
        isoCountry.fetch();
        NotificationManager.createNotificationChannel(this);
        // Assigned last, so getAppContext returns null for any code run earlier in onCreate,
        // including the ads initialization callback if it fires synchronously.
        sInstance = this;
    }
}
