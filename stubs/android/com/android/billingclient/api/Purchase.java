// Stand-in for the Google Play Billing Library (billing service), with only the members this app calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final List<String> skus;

    Purchase(List<String> skus) {
        this.skus = skus;
    }

    public List<String> getSkus() {
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase" + skus;
    }
}
