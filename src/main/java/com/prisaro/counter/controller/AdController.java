/*
 * Manages ads in an activity across three views: an AdMob banner, a Yandex banner and a Yandex
 * native ad. loadAd is the entry point. It throttles requests to one per 30 seconds, hides all
 * three views, then asks either for the Yandex native ad or for the AdMob banner. A failed AdMob
 * load falls through to the native ad. Each view turns visible only from its success callback, so
 * a failed request leaves it hidden.
 */
package com.prisaro.counter.controller;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prisaro.counter.R;
import com.prisaro.counter.ui.view.MyRatingView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdMedia;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.Random;

import timber.log.Timber;

public class AdController {

    private final Activity mActivity;

    private final AdView mAdView;
    private final BannerAdView mAdViewYa;

    private final NativeAdView mNativeAdView;

    /**
     * Created on the first native request by createNativeAd and reused afterwards, so its listener
     * is attached just once.
     */
    private NativeAdLoader mNativeAdLoader;

    /**
     * When yaAdPreferred is true, the Yandex native ad is loaded. Otherwise AdMob is tried first
     * and falls back to the native ad if it fails.
     */
    public AdController(Activity activity, AdView adView, BannerAdView adViewYa, NativeAdView nativeAdView, boolean yaAdPreferred) {
        mActivity = activity;
        mAdView = adView;
        mAdViewYa = adViewYa;
        mNativeAdView = nativeAdView;
        mYaAdPreferred = yaAdPreferred;
    }

    /**
     * Fixed per controller at construction; loadAd reads it on every allowed load.
     */
    private final boolean mYaAdPreferred;

    private final Random random = new Random();

    private int next(){
        if (random.nextBoolean()){
            return 1;
        }
        return 2;
    }

    /**
     * Zero until the first load, so the first loadAd always passes the throttle, since the clock
     * reading is far above 30000 ms.
     */
    private long loadedAt;
    /**
     * 30 seconds, the minimum gap between two load attempts in loadAd.
     */
    private static final long LOAD_TIMEOUT = 30000L;

    private void createNativeAd() {
        if (mNativeAdLoader == null) {
            mNativeAdLoader = new NativeAdLoader(mActivity);
            mNativeAdLoader.setNativeAdLoadListener(mNativeAdLoadListener);
        }
    }

    /**
     * Binds the loaded native ad into mNativeAdView; a failed load is only logged, leaving the
     * view hidden with no further fallback.
     */
    private final NativeAdLoadListener mNativeAdLoadListener =
            new NativeAdLoadListener() {

                @Override
                public void onAdLoaded(@NonNull final NativeAd nativeAd) {
                    bindNativeAd(nativeAd);
                }

                @Override
                public void onAdFailedToLoad(@NonNull final AdRequestError error) {
                    Timber.d(error.getDescription());
                }

                private void bindNativeAd(@NonNull final NativeAd nativeAd) {
                    // Asset views are looked up by id in the whole activity rather than inside
                    // mNativeAdView, and the rating view must be a MyRatingView or the cast
                    // throws.
                    final NativeAdViewBinder nativeAdViewBinder = new NativeAdViewBinder.Builder(mNativeAdView)
                            .setAgeView(mActivity.findViewById(R.id.age))
                            .setBodyView(mActivity.findViewById(R.id.body))
                            .setCallToActionView(mActivity.findViewById(R.id.call_to_action))
                            .setDomainView(mActivity.findViewById(R.id.domain))
                            .setFaviconView(mActivity.findViewById(R.id.favicon))
                            .setFeedbackView(mActivity.findViewById(R.id.feedback))
                            .setIconView(mActivity.findViewById(R.id.icon))
                            .setMediaView(mActivity.findViewById(R.id.media))
                            .setPriceView(mActivity.findViewById(R.id.price))
                            .setRatingView((MyRatingView) mActivity.findViewById(R.id.rating))
                            .setReviewCountView(mActivity.findViewById(R.id.review_count))
                            .setSponsoredView(mActivity.findViewById(R.id.sponsored))
                            .setTitleView(mActivity.findViewById(R.id.title))
                            .setWarningView(mActivity.findViewById(R.id.warning))
                            .build();

                    configureMediaView(nativeAd);

                    try {
                        nativeAd.bindNativeAd(nativeAdViewBinder);

                        // Shown only after binding succeeds; if bindNativeAd throws
                        // NativeAdException, the view stays GONE from refreshNativeAd.
                        mNativeAdView.setVisibility(View.VISIBLE);
                    } catch (final NativeAdException e) {
                        Timber.e(e);
                    }
                }

                private void configureMediaView(@NonNull final NativeAd nativeAd) {
                    final NativeAdMedia nativeAdMedia = nativeAd.getAdAssets().getMedia();
                    if (nativeAdMedia != null) {
                        nativeAdMedia.getAspectRatio();
                    }
                }
            };


    /**
     * Hides the native view before requesting so an older ad is not shown while the new one loads;
     * the ad unit id comes from the ad_ya_Native string resource, and images load with the ad.
     */
    private void refreshNativeAd() {
        createNativeAd();

        mNativeAdView.setVisibility(View.GONE);

        final NativeAdRequestConfiguration nativeAdRequestConfiguration =
                new NativeAdRequestConfiguration.Builder(mActivity.getString(R.string.ad_ya_Native))
                        .setShouldLoadImagesAutomatically(true)
                        .build();
        mNativeAdLoader.loadAd(nativeAdRequestConfiguration);


    }


    /**
     * Hides all three ad views whatever their current state.
     */
    public void hideAd(){
        mAdView.setVisibility(View.GONE);
        mAdViewYa.setVisibility(View.GONE);
        mNativeAdView.setVisibility(View.GONE);
    }


    /**
     * A new listener replaces the old one on each call; success shows the banner and failure hands
     * over to the Yandex native ad, the only fallback.
     */
    private void loadAdMobAd(){
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Timber.d("onAdFailedToLoad %s", adError);
                loadNativeYaAd();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // Logs whether AdMob treats this device as a test device.
        Timber.d("adRequest.isTestDevice() = %b", adRequest.isTestDevice(mActivity));
        mAdView.loadAd(adRequest);
    }

    /**
     * Requests the Yandex banner; it turns visible on success, while failure, clicks, impressions
     * and leaving or returning to the app are only logged.
     */
    private void loadYaAd() {
        com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();

        mAdViewYa.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
                mAdViewYa.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Timber.d("onAdFailedToLoad %s", adRequestError);
            }

            @Override
            public void onAdClicked() {
                Timber.d("onAdClicked");
            }

            @Override
            public void onLeftApplication() {
                Timber.d("onLeftApplication");
            }

            @Override
            public void onReturnedToApplication() {
                Timber.d("onReturnedToApplication");
            }

            @Override
            public void onImpression(@Nullable ImpressionData impressionData) {
                Timber.d("onImpression %s", impressionData);
            }
        });
        mAdViewYa.loadAd(adRequest);
    }

    private void loadNativeYaAd() {
        refreshNativeAd();
    }

    /**
     * Throttled entry point; the time is recorded before loading, so a failed attempt also blocks
     * the next 30 seconds. For example, a load at 100000 ms causes a call at 120000 to be skipped
     * (gap 20000, not above 30000) and allows one at 131000 (gap 31000).
     */
    public void loadAd(){
        long actualTime = System.currentTimeMillis();
        if (actualTime - loadedAt > LOAD_TIMEOUT){
            loadedAt = actualTime;

            Timber.d("start load new Ads ");

            // Clears whatever a previous load showed before the new request can show its own view.
            hideAd();

            if (mYaAdPreferred){
                loadNativeYaAd();
            } else {
                loadAdMobAd();
            }
        } else {
            Timber.d("Previous Ads loaded timeout %d ms not reached (only %d ms). " +
                    "Omit loading new Ads.", LOAD_TIMEOUT, actualTime - loadedAt);
        }
    }

}
