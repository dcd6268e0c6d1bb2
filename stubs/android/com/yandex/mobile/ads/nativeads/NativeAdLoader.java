// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
// No ad service is reachable: every load fails, reported on the main thread.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {

    /** Number of loadAd calls of all loaders, for tests. */
    public static int loadCount;

    private NativeAdLoadListener loadListener;

    public NativeAdLoader(Context context) {
    }

    public void setNativeAdLoadListener(NativeAdLoadListener listener) {
        loadListener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        loadCount++;
        final NativeAdLoadListener listener = loadListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onAdFailedToLoad(new AdRequestError("no ad service")));
        }
    }
}
