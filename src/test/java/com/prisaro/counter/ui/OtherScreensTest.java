/*
 * Opens the screens reached from the main screen's menu, each through the intent the main screen
 * actually starts, and checks what each shows or launches. openFromMenu opens the main screen,
 * clicks the item, takes the started intent, checks its target class and builds that screen from
 * the same intent. The last test calls the full-screen ad helper directly, with the
 * never-show-again flag set and then cleared.
 */
package com.prisaro.counter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.prisaro.counter.R;
import com.prisaro.counter.TestSupport;
import com.prisaro.counter.ui.activities.AboutActivity;
import com.prisaro.counter.ui.activities.HelpActivity;
import com.prisaro.counter.ui.activities.MainActivity;
import com.prisaro.counter.ui.activities.WebViewActivity;
import com.prisaro.crossads.CrossAds;
import com.prisaro.crossads.CrossAdsListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Help, About, Articles and Other apps, each opened the way the user opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private ActivityController<MainActivity> main;

    @After
    public void close() {
        // Each test opens the main screen, so it is always torn down here.
        main.pause().stop().destroy();
    }

    private MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Picks a main-screen menu item and opens the screen it starts. */
    private <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(item);
        Intent intent = TestSupport.nextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The target screen is built from the captured intent, so any extras the main screen adds
        // reach it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String title(AppCompatActivity screen) {
        // The screen title lives in a custom action bar view, not in the usual action bar title.
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void helpShowsTheHelpText() {
        HelpActivity help = openFromMenu(R.id.action_help, HelpActivity.class);
        String text = ((TextView) help.findViewById(R.id.txtHelp)).getText().toString();
        assertTrue(text, text.startsWith("How to time contractions"));
        // The help markup must be rendered, not shown as raw tags.
        assertFalse(text.contains("<b>"));
        assertEquals("Help", title(help));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheDeveloperPage() {
        AboutActivity about = openFromMenu(R.id.action_about, AboutActivity.class);
        assertEquals("v.4.9.49", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        ViewGroup page = (ViewGroup) about.findViewById(R.id.txtVersion).getParent();
        // The developer-page link is the last child of the layout that holds the version text.
        // Tapping it opens a VIEW intent in the browser.
        page.getChildAt(page.getChildCount() - 1).performClick();
        Intent browser = TestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://developer.example/", browser.getDataString());
    }

    @Test
    public void articlesShowTheArticlesPage() {
        WebViewActivity articles = openFromMenu(R.id.action_articles, WebViewActivity.class);
        // The web view is the screen's only content, the first child of the content frame.
        WebView page = (WebView) ((ViewGroup) articles.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://developer.example/articles/", shadowOf(page).getLastLoadedUrl());
        assertEquals("Articles", title(articles));
    }

    @Test
    public void otherAppsListTheMakersAppsAndOpenTheirStorePage() {
        CrossAdsListActivity apps = openFromMenu(R.id.action_other_apps, CrossAdsListActivity.class);
        ListView list = (ListView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        // Makes the list create its item views so the first item can be read and clicked.
        shadowOf(list).populateItems();
        assertEquals("Contraction timer", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertEquals("market://details?id=com.prisaro.counter", TestSupport.nextStartedActivity().getDataString());
    }

    @Test
    public void fullscreenAdIsTheInterstitialOrTheAppsList() {
        Activity main = openMain();
        boolean[] shown = {false};
        InterstitialAd interstitial = new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        };
        CrossAds.setNeverShowAgain(main, true);
        // With never-show-again set, a null interstitial shows nothing and returns false, while a
        // given interstitial is shown and returns true.
        assertFalse(CrossAds.showPossibleFullscreenAd(main, null));
        assertTrue(CrossAds.showPossibleFullscreenAd(main, interstitial));
        assertTrue(shown[0]);

        CrossAds.setNeverShowAgain(main, false);
        // The return value is ignored; only the activity read after the call below is checked.
        TestSupport.nextStartedActivity();
        // With the flag cleared and no interstitial, the call still returns true and starts the
        // apps list screen instead.
        assertTrue(CrossAds.showPossibleFullscreenAd(main, null));
        assertEquals(CrossAdsListActivity.class.getName(),
                TestSupport.nextStartedActivity().getComponent().getClassName());
    }
}
