// Stand-in for the Google Play Billing Library (billing service), with only the members this app calls.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    private final List<String> skusList;
    private final String type;

    private SkuDetailsParams(List<String> skusList, String type) {
        this.skusList = skusList;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private in this stub, while the billing library's SkuDetailsParams exposes both
     * getters publicly.
     */
    List<String> getSkusList() {
        return skusList;
    }

    String getType() {
        return type;
    }

    public static class Builder {

        private List<String> skusList;
        private String type;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skusList, type);
        }
    }
}
