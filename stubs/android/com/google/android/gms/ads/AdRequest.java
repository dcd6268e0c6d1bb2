// Stand-in for the Google Mobile Ads SDK (ad service), with only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {

    private AdRequest() {
    }

    /** There is no ad service, so no device is registered as a test device. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
