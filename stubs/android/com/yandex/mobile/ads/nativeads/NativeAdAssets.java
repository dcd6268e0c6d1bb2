// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {

    /** May be null when the ad has no media. */
    NativeAdMedia getMedia();
}
