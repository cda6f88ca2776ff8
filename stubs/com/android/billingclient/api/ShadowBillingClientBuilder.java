package com.android.billingclient.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.function.Function;

/**
 * Stand-in seam for Google Play's billing service: a Robolectric shadow of BillingClient.Builder
 * whose build() hands the app a PlayStoreBillingClient that answers for Play, with the listener
 * given to setListener. The builder's other calls run for real.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    /** Makes the client that answers for Play; only test code puts another here. */
    public static volatile Function<PurchasesUpdatedListener, BillingClient> play = PlayStoreBillingClient::new;

    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return play.apply(listener);
    }
}
