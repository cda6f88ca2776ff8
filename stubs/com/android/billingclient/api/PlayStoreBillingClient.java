/*
 * Answers every BillingClient call itself, with each reply posted to the main looper: connecting
 * always succeeds, product details come from the JSON array at catalogPath, the user owns nothing,
 * every purchase flow ends canceled, and most other calls answer FEATURE_NOT_SUPPORTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play's billing service (the Play Store app), which no machine here has.
 * ShadowBillingClientBuilder hands it to the app in place of the library's own client. It plays
 * Play's side for a user who never pays: it connects, serves the app's catalog from a JSON file
 * (Play's product format), owns nothing, opens the purchase sheet where nobody pays, and sold
 * nothing to acknowledge. Answers reach their listeners on the main looper, as Play's do.
 */
public class PlayStoreBillingClient extends BillingClient {
    /** The catalog that Play holds for this app; the start may name another file. */
    public static volatile String catalogPath = "stubs/play-catalog.json";

    protected final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    public PlayStoreBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    protected static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    protected void answer(Runnable answer) {
        main.post(answer);
    }

    /** What the user owns: nothing, as nothing is ever sold here. */
    protected List<Purchase> ownedPurchases() {
        return Collections.emptyList();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Unlike the library, which answers only for the products named in params, this ignores
        // params and returns every product in the file; a read or parse failure gives ERROR with
        // an empty list.
        List<ProductDetails> catalog = new ArrayList<>();
        BillingResult outcome;
        try {
            JSONArray products = new JSONArray(
                    new String(Files.readAllBytes(Paths.get(catalogPath)), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                catalog.add(new ProductDetails(products.getJSONObject(i).toString()));
            }
            outcome = result(BillingResponseCode.OK, "");
        } catch (IOException | JSONException e) {
            catalog.clear();
            outcome = result(BillingResponseCode.ERROR, "Catalog unreadable: " + e.getMessage());
        }
        BillingResult answered = outcome;
        QueryProductDetailsResult details =
                QueryProductDetailsResult.create(catalog, Collections.<UnfetchedProduct>emptyList());
        answer(() -> listener.onProductDetailsResponse(answered, details));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // params is ignored, so both product types get the same empty list.
        List<Purchase> owned = ownedPurchases();
        answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The sheet opens, and the user leaves it without paying.
        answer(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        answer(() -> listener.onAcknowledgePurchaseResponse(
                result(BillingResponseCode.ITEM_NOT_OWNED, "Nothing was sold.")));
    }

    private static BillingResult unsupported() {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Not offered here.");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Unlike the library, which answers OK for features the device supports, every feature
        // here is unsupported.
        return unsupported();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity,
            AlternativeBillingOnlyInformationDialogListener listener) {
        return unsupported();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity,
            ExternalOfferInformationDialogListener listener) {
        return unsupported();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params,
            InAppMessageResponseListener listener) {
        return unsupported();
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        answer(() -> listener.onConsumeResponse(unsupported(), params.getPurchaseToken()));
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        answer(() -> listener.onAlternativeBillingOnlyTokenResponse(unsupported(), null));
    }

    @Override
    public void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params,
            BillingProgramReportingDetailsListener listener) {
        answer(() -> listener.onCreateBillingProgramReportingDetailsResponse(unsupported(), null));
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        answer(() -> listener.onExternalOfferReportingDetailsResponse(unsupported(), null));
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        answer(() -> listener.onBillingConfigResponse(unsupported(), null));
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        answer(() -> listener.onAlternativeBillingOnlyAvailabilityResponse(unsupported()));
    }

    @Override
    public void isBillingProgramAvailableAsync(int program, BillingProgramAvailabilityListener listener) {
        answer(() -> listener.onBillingProgramAvailabilityResponse(unsupported(), null));
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        answer(() -> listener.onExternalOfferAvailabilityResponse(unsupported()));
    }

    @Override
    public void launchExternalLink(Activity activity, LaunchExternalLinkParams params,
            LaunchExternalLinkResponseListener listener) {
        answer(() -> listener.onLaunchExternalLinkResponse(unsupported()));
    }
}
