// Stand-in for the Google Play Billing Library (billing service), with only the members this app calls.
// Behaves like a store that sells one in-app product, "noads", where no purchase is ever paid:
// the connection and queries answer OK, owned purchases are none (unless a test records one),
// and every billing flow ends with USER_CANCELED and no purchases. Callbacks run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** The only product this store offers. */
    private static final String KNOWN_SKU = "noads";

    /** Skus recorded as owned by a test's own call; nothing else adds to it. */
    private static final Set<String> ownedSkus = new LinkedHashSet<>();

    /** Test hook: later queryPurchasesAsync answers include a purchase with this sku. */
    public static synchronized void recordOwnedPurchaseForTest(String sku) {
        ownedSkus.add(sku);
    }

    /** Test hook: forgets every purchase recorded by recordOwnedPurchaseForTest. */
    public static synchronized void clearOwnedPurchasesForTest() {
        ownedSkus.clear();
    }

    private static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : ownedSkus) {
            purchases.add(new Purchase(Collections.singletonList(sku)));
        }
        return purchases;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        final List<Purchase> purchases =
                SkuType.INAPP.equals(skuType) ? ownedPurchases() : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(
                new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.INAPP.equals(params.getType()) && params.getSkusList() != null
                && params.getSkusList().contains(KNOWN_SKU)) {
            details.add(new SkuDetails(KNOWN_SKU));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK), details));
    }

    /** The flow starts (OK) and then ends unpaid; it never records a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
