// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
package com.yandex.mobile.ads.nativeads;

public class NativeAdRequestConfiguration {

    private final String adUnitId;
    private final boolean shouldLoadImagesAutomatically;

    /**
     * Both values are only stored: the stub loader fails every load without reading them, unlike
     * the SDK, which requests an ad with them.
     */
    private NativeAdRequestConfiguration(String adUnitId, boolean shouldLoadImagesAutomatically) {
        this.adUnitId = adUnitId;
        this.shouldLoadImagesAutomatically = shouldLoadImagesAutomatically;
    }

    public static class Builder {

        private final String adUnitId;
        private boolean shouldLoadImagesAutomatically;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setShouldLoadImagesAutomatically(boolean value) {
            shouldLoadImagesAutomatically = value;
            return this;
        }

        public NativeAdRequestConfiguration build() {
            return new NativeAdRequestConfiguration(adUnitId, shouldLoadImagesAutomatically);
        }
    }
}
