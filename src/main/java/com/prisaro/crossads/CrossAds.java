/*
 * Decides whether to show a full-screen interstitial ad or open a cross-promotion list screen, and
 * keeps a "never show again" flag in the default shared preferences. showPossibleFullscreenAd
 * reads that flag, checks whether an interstitial was passed in, and picks one of the two. The
 * cross-promotion screen is started for a result under REQUEST_FINISH_ACTIVITY.
 */
package com.prisaro.crossads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Random;

import timber.log.Timber;

public class CrossAds {
    private static final String TAG = "CrossAds";


    /**
     * An absent key reads as false, so cross ads count as enabled until this flag is set to true.
     */
    private static final String PREF_NEVER_SHOW_AGAIN = "pref_never_show_again";

    public static boolean isNeverShowAgain(Context context){
        SharedPreferences sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(PREF_NEVER_SHOW_AGAIN, false);
    }

    public static void setNeverShowAgain(Context context, boolean status){
        SharedPreferences sharedPreferences  = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(PREF_NEVER_SHOW_AGAIN, status).apply();
    }


    public static void startCrossAdsActivity(Activity callingActivity) {
        Timber.d("startCrossAdsActivity");

        Intent intent = new Intent(callingActivity, CrossAdsListActivity.class);
        // Request code 101 lets the caller's onActivityResult recognise when this screen returns.
        callingActivity.startActivityForResult(intent, REQUEST_FINISH_ACTIVITY);
    }


    public static final int REQUEST_FINISH_ACTIVITY = 101;
    public static final int RESULT_FINISH_ACTIVITY = 100;


    // True only when the random value in 0..10 is 9 or 10
    public static boolean showCrossAdLowPriority(){
        int priority = randInt(0,10);
        Timber.d("priority "+priority);

        // For example, a roll of 9 returns true and a roll of 8 returns false, so the odds are 2
        // in 11.
        return priority > 8;


    }

    /**
     * Returns false only when no interstitial is given and cross ads are switched off; in every
     * other case exactly one ad is shown.
     */
    public static boolean showPossibleFullscreenAd(Activity callingActivity, InterstitialAd adMobAd) {

        boolean crossAd = !CrossAds.isNeverShowAgain(callingActivity);

        boolean adMobAdExists = adMobAd != null;
        Timber.d("adMobAd=" + adMobAdExists + " crossAd=" + crossAd);

        // Reached when at most one ad source is available, so that source is shown if it exists.
        if (!adMobAdExists || !crossAd) {
            if (adMobAdExists) { //show adMobAd
                adMobAd.show(callingActivity);
                return true;

            } else if (crossAd) { //show crossAd
                CrossAds.startCrossAdsActivity(callingActivity);
                return true;

            }
        } else {
            // Both sources are available here, so the cross ad wins only on a high random roll.
            if (crossAd && showCrossAdLowPriority()) {
                CrossAds.startCrossAdsActivity(callingActivity);
                return true;
            } else {
                adMobAd.show(callingActivity);
                return true;
            }
        }
        return false;

    }

    private static int randInt(int min, int max) {

        // With min 0 and max 10 this calls nextInt(11), which gives 0 to 10 before min is added.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
}
