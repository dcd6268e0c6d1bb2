// Stand-in for the Yandex Mobile Ads SDK (ad service), with only the members this app calls.
// No native ad is ever loaded by this stand-in, so nothing is bound and the views are not kept.
package com.yandex.mobile.ads.nativeads;

import android.view.View;

public class NativeAdViewBinder {

    private NativeAdViewBinder() {
    }

    public static class Builder {

        public Builder(NativeAdView nativeAdView) {
        }

        public Builder setAgeView(View view) {
            return this;
        }

        public Builder setBodyView(View view) {
            return this;
        }

        public Builder setCallToActionView(View view) {
            return this;
        }

        public Builder setDomainView(View view) {
            return this;
        }

        public Builder setFaviconView(View view) {
            return this;
        }

        public Builder setFeedbackView(View view) {
            return this;
        }

        public Builder setIconView(View view) {
            return this;
        }

        public Builder setMediaView(View view) {
            return this;
        }

        public Builder setPriceView(View view) {
            return this;
        }

        public <T extends View & Rating> Builder setRatingView(T view) {
            return this;
        }

        public Builder setReviewCountView(View view) {
            return this;
        }

        public Builder setSponsoredView(View view) {
            return this;
        }

        public Builder setTitleView(View view) {
            return this;
        }

        public Builder setWarningView(View view) {
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder();
        }
    }
}
