// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
// No ad service is reachable: every load fails, reported on the main thread.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout {

    /** Number of loadAd calls, for tests. */
    public int loadCount;

    private BannerAdEventListener eventListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        eventListener = listener;
    }

    public void loadAd(AdRequest request) {
        loadCount++;
        final BannerAdEventListener listener = eventListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onAdFailedToLoad(new AdRequestError("no ad service")));
        }
    }
}
