/*
 * Checks which ad networks MainActivity and HelpActivity ask for an ad, by reading the AdMob
 * view's loadCount and the static NativeAdLoader.loadCount after each screen opens, under
 * different preference settings. Before each test the static counter is zeroed and the install
 * time is set three hours back, so the install-age rule allows ads unless a test moves it. After
 * each test, recorded purchases are cleared and the last opened MainActivity is torn down.
 * Purchase tests either click the no-ads menu item with nothing owned, or record an owned "noads"
 * purchase first, then check the "noADS" preference, ad visibility and the menu.
 */
package com.prisaro.counter.ui;

import static com.prisaro.counter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.prisaro.counter.R;
import com.prisaro.counter.controller.AdController;
import com.prisaro.counter.ui.activities.HelpActivity;
import com.prisaro.counter.ui.activities.MainActivity;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Ads by their rules (install age, no-ads, country, throttle) and the no-ads purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds only the most recent MainActivity so close() can destroy it; HelpActivity instances
     * built in tests are not tracked.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void installedThreeHoursAgo() {
        // The counter is static, so it would carry loads over from earlier tests without this
        // reset.
        NativeAdLoader.loadCount = 0;
        // 3 * 3600000L is 10,800,000 ms; commit() writes synchronously, so the value is in place
        // before any activity reads it.
        preferences.edit().putLong("installationTimeMillis", System.currentTimeMillis() - 3 * 3600000L).commit();
    }

    @After
    public void close() {
        BillingClient.clearOwnedPurchasesForTest();
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity open() {
        // setup() runs create, start and resume; the idle then runs work those steps posted to the
        // main looper, such as ad loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static int adMobLoads(android.app.Activity activity) {
        return ((AdView) activity.findViewById(R.id.adView)).loadCount;
    }

    @Test
    public void adMobLoadsFirstAndFallsBackToTheNativeAd() {
        MainActivity main = open();
        // Default country: one AdMob request and one native request.
        assertEquals(1, adMobLoads(main));
        assertEquals(1, NativeAdLoader.loadCount);
    }

    @Test
    public void russiaLoadsTheNativeAdFirst() {
        // With the country set to "RU" the native ad is requested and AdMob is not asked at all.
        preferences.edit().putString("pref_iso_country", "RU").commit();
        MainActivity main = open();
        assertEquals(0, adMobLoads(main));
        assertEquals(1, NativeAdLoader.loadCount);
    }

    @Test
    public void noAdsInTheFirstTwoHoursExceptOnHelpWithAChannel() {
        // One hour back (3,600,000 ms) falls inside the two-hour window, so the main screen loads
        // no AdMob ad.
        preferences.edit().putLong("installationTimeMillis", System.currentTimeMillis() - 3600000L).commit();
        assertEquals(0, adMobLoads(open()));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(0, adMobLoads(help));
        // With a non-empty channel, a help screen created afterwards loads ads even inside the
        // window; the earlier help screen is not rebuilt, so a new one is made.
        preferences.edit().putString("txChannel", "1234567").commit();
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(1, adMobLoads(help));
    }

    @Test
    public void adsLoadAtMostOnceIn30Seconds() {
        MainActivity main = open();
        // A second controller on the same views; open() already caused one AdMob load, so a total
        // of 2 after two more loadAd calls means the second call within 30 s was skipped.
        AdController ads = new AdController(main, main.findViewById(R.id.adView),
                (BannerAdView) main.findViewById(R.id.adViewYa), (NativeAdView) main.findViewById(R.id.native_ad_container), false);
        ads.loadAd();
        ads.loadAd();
        assertEquals(2, adMobLoads(main));
    }

    @Test
    public void unpaidPurchaseShowsTheFailure() {
        MainActivity main = open();
        // Runs the activity's menu handler for the no-ads item; with nothing owned, the test
        // expects the failure toast and no flag.
        shadowOf(main).clickMenuItem(R.id.action_noads);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.action_noads_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, preferences.getInt("noADS", 0));
    }

    @Test
    public void ownedNoAdsHidesAdsAndThePurchaseItem() {
        // Recorded before the activity opens so the purchase check made at startup finds the item.
        BillingClient.recordOwnedPurchaseForTest("noads");
        MainActivity main = open();
        // The flag is set asynchronously; waitFor idles the looper until it reads 1, for at most
        // 15 s.
        waitFor(() -> preferences.getInt("noADS", 0) == 1);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.native_ad_container).getVisibility());
        // A fresh menu filled by onCreateOptionsMenu shows that building the menu itself disables
        // the purchase item.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_noads).isEnabled());

        // Reopened with no-ads, no ad loads at all.
        controller.pause().stop().destroy();
        // Zeroed again so only loads from the reopened screen are counted; open() replaces
        // controller, so close() destroys this second activity.
        NativeAdLoader.loadCount = 0;
        assertEquals(0, adMobLoads(open()));
        assertEquals(0, NativeAdLoader.loadCount);
    }
}
