// Stand-in for the Google Mobile Ads SDK (ad service), with only the members this app calls.
// Nothing loads without the ad service, so showing does nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {

    public void show(Activity activity) {
    }
}
