// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
