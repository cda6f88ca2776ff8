/*
 * Keeps the app's entitlement for one Play subscription product in step with Google Play Billing,
 * and publishes it as EntitlementSnapshot objects to observers and callbacks. Each state change is
 * moved onto the main thread by runOnMain, so the mutable fields and lists are touched from one
 * thread; only the snapshot reference is read from others. Work goes through withReady, which runs
 * it at once when the BillingClient is ready, or queues it behind one shared connection attempt. A
 * reconcile runs the catalog and owned-purchase queries side by side and merges both results into
 * the state. It then persists durable entitlements, acknowledges completed purchases, and
 * schedules capped backoff retries for transient failures while in the foreground.
 */
package rentelor.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PlayBillingRepository implements PurchasesUpdatedListener {
    /**
     * Only purchases whose product list contains this id count toward entitlement, and it is the
     * only product the catalog query asks for.
     */
    public static final String PRODUCT_ID = "rentelor_pro";
    /**
     * Only these two base plan ids are accepted, both from callers of purchase and from catalog
     * offers; any other plan is rejected or skipped.
     */
    public static final String MONTHLY_BASE_PLAN = "monthly";
    public static final String ANNUAL_BASE_PLAN = "annual";

    private static final String STABLE_STATE_FILE = "billing_entitlement_state";
    /**
     * Retry delays start at one second and double per attempt: attempt 0 waits 1000 ms, 3 waits
     * 8000 ms, 5 waits 32000 ms. Attempt 6 would be 64000 ms, so MAX_RETRY_DELAY_MS caps it at
     * 60000 ms.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1_000L;
    private static final long MAX_RETRY_DELAY_MS = 60_000L;
    /**
     * Attempt counters stop growing at this value, so once the cap is reached every later retry
     * waits the 60 second maximum.
     */
    private static final int MAX_RETRY_EXPONENT = 6;

    /**
     * Both methods are called on the main thread and receive the snapshot as it stands after the
     * operation. For a purchase, success only means the billing flow was shown; the outcome
     * arrives later as a published snapshot.
     */
    public interface ResultCallback {
        void onSuccess(@NonNull EntitlementSnapshot snapshot);

        void onFailure(@NonNull String status, @NonNull EntitlementSnapshot snapshot);
    }

    /**
     * Notified synchronously on the main thread each time publishSnapshot rebuilds the snapshot,
     * including for status-only changes.
     */
    public interface Observer {
        void onEntitlementSnapshot(@NonNull EntitlementSnapshot snapshot);
    }

    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed repository
     * published by another thread.
     */
    private static volatile PlayBillingRepository instance;

    @NonNull
    public static PlayBillingRepository getInstance(@NonNull Context context) {
        // Double-checked locking: the fast path skips the lock once an instance exists, and the
        // second check inside the lock stops two threads that both saw null from each building
        // one.
        PlayBillingRepository result = instance;
        if (result != null) return result;
        synchronized (PlayBillingRepository.class) {
            result = instance;
            if (result == null) {
                // The application context is stored, so the singleton never holds on to the
                // Activity or Service that first asked for it.
                result = new PlayBillingRepository(context.getApplicationContext());
                instance = result;
            }
            return result;
        }
    }

    private interface CatalogCallback {
        void onCatalog(@NonNull CatalogOutcome outcome);
    }

    private interface OwnedCallback {
        void onOwned(@NonNull OwnedOutcome outcome);
    }

    private interface FailureCallback {
        void onFailure(@NonNull String status);
    }

    private final Context appContext;
    private final AtomicFile stableStateFile;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Observer> observers = new CopyOnWriteArraySet<>();
    /**
     * Work waiting for a BillingClient connection. Like the two fields below, it is touched only
     * on the main thread.
     */
    private final List<ReadyRequest> readyRequests = new ArrayList<>();
    /**
     * Callers of reconcile that arrived while a run was in flight; they are answered together when
     * that run finishes.
     */
    private final List<ResultCallback> reconcileCallbacks = new ArrayList<>();
    /**
     * Purchase tokens with an acknowledge call outstanding, so the purchase-update path and the
     * ownership-query path never both acknowledge the same token at once.
     */
    private final Set<String> acknowledgementsInFlight = new HashSet<>();

    /**
     * The only field read off the main thread (through getSnapshot); it is replaced with a new
     * snapshot on each publish rather than changed in place.
     */
    private volatile EntitlementSnapshot snapshot;
    private EntitlementState entitlement;
    private boolean billingAvailable;
    private boolean fresh;
    private boolean productAvailable;
    private String billingStatus;
    /**
     * Lifecycle label copied into snapshots: "STALE" while billing is unreachable, "PENDING" for a
     * pending purchase, or whatever the resolver returns after a successful query.
     */
    private String lifecycle;
    /**
     * Chooses between the product-specific and the general subscription page in
     * manageSubscription.
     */
    private boolean canManageSubscription;
    private List<BillingOffer> offers = Collections.emptyList();
    private Map<String, PurchaseCandidate> purchaseCandidates = Collections.emptyMap();
    /**
     * True from startConnection until the setup or disconnect callback, so concurrent withReady
     * calls share one connection attempt.
     */
    private boolean connecting;
    private boolean reconcileInFlight;
    /**
     * Retries are only scheduled, and only act, while this is true; onPause clears it.
     */
    private boolean foreground;
    private int reconnectAttempt;
    private boolean reconnectScheduled;
    private int acknowledgementRetryAttempt;
    private boolean acknowledgementRetryScheduled;
    /**
     * Fires after the backoff delay. It clears the flag first so a failing reconcile can schedule
     * the next retry, and it does nothing if the app has left the foreground meanwhile.
     */
    private final Runnable reconnectRunnable = () -> {
        reconnectScheduled = false;
        if (!foreground) return;
        reconcile(null);
    };
    /**
     * The acknowledgement retry does not acknowledge directly. It runs a full reconcile, whose
     * ownership query acknowledges again any purchase still unacknowledged.
     */
    private final Runnable acknowledgementRetryRunnable = () -> {
        acknowledgementRetryScheduled = false;
        if (!foreground) return;
        reconcile(null);
    };

    private PlayBillingRepository(Context appContext) {
        this.appContext = appContext;
        // Stored in the no-backup directory, so the cached entitlement is neither backed up nor
        // restored to another device.
        this.stableStateFile = new AtomicFile(new File(appContext.getNoBackupFilesDir(), STABLE_STATE_FILE));
        // Seeds the entitlement from the last persisted value, so the first snapshot can reflect a
        // known subscription before billing connects.
        this.entitlement = readStableEntitlement();
        this.billingAvailable = false;
        this.fresh = false;
        this.productAvailable = false;
        this.billingStatus = "NOT_CONNECTED";
        // Until a query succeeds the state is marked stale and not fresh, even when a cached
        // entitlement was read.
        this.lifecycle = "STALE";
        this.canManageSubscription = entitlement == EntitlementState.PRO;
        // Built before the BillingClient exists, so getSnapshot never returns null, even before
        // start is called.
        this.snapshot = buildSnapshot();

        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        // Registering this as the listener routes every purchase result from the billing flow into
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .enableAutoServiceReconnection()
                .build();
    }

    @NonNull
    public EntitlementSnapshot getSnapshot() {
        return snapshot;
    }

    public void addObserver(Observer observer) {
        if (observer != null) observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        if (observer != null) observers.remove(observer);
    }

    /**
     * start and onResume do the same thing: mark the app foreground and reconcile, so reconnect
     * and acknowledgement retries are allowed again.
     */
    public void start() {
        runOnMain(() -> {
            foreground = true;
            reconcile(null);
        });
    }

    public void onResume() {
        runOnMain(() -> {
            foreground = true;
            reconcile(null);
        });
    }

    /**
     * Only pending retries are cancelled and their counters reset; queries already in flight still
     * finish and publish.
     */
    public void onPause() {
        runOnMain(() -> {
            foreground = false;
            cancelReconnectRetry();
            cancelAcknowledgementRetry();
        });
    }

    /**
     * A reconcile in flight is joined rather than restarted, so the callback gets that run's
     * result.
     */
    public void refresh(ResultCallback callback) {
        reconcile(callback);
    }

    /**
     * Restoring runs the same ownership query as refresh; there is no separate restore call.
     */
    public void restorePurchases(ResultCallback callback) {
        reconcile(callback);
    }

    public void purchase(Activity activity, String basePlanId, ResultCallback callback) {
        runOnMain(() -> {
            // Checked before connecting to fail fast, then checked again in launchFreshPurchase,
            // because the activity may finish while the connection and catalog query are pending.
            if (!isActivityUsable(activity)) {
                fail(callback, "ACTIVITY_UNAVAILABLE");
                return;
            }
            if (!isExpectedBasePlan(basePlanId)) {
                fail(callback, "INVALID_BASE_PLAN");
                return;
            }
            // A fresh catalog query runs before each purchase, and its offer tokens, not earlier
            // ones, are used to launch the flow.
            withReady(
                    () -> queryCatalog(outcome -> launchFreshPurchase(activity, basePlanId, outcome, callback)),
                    status -> fail(callback, status)
            );
        });
    }

    public void manageSubscription(Activity activity, ResultCallback callback) {
        runOnMain(() -> {
            if (!isActivityUsable(activity)) {
                fail(callback, "ACTIVITY_UNAVAILABLE");
                return;
            }
            Uri target;
            // With a relevant purchase known, the link carries the product id and package name to
            // open that subscription. Otherwise the general subscriptions page is used.
            if (canManageSubscription) {
                target = new Uri.Builder()
                        .scheme("https")
                        .authority("play.google.com")
                        .path("/store/account/subscriptions")
                        .appendQueryParameter("sku", PRODUCT_ID)
                        .appendQueryParameter("package", appContext.getPackageName())
                        .build();
            } else {
                target = Uri.parse("https://play.google.com/store/account/subscriptions");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            // Fails rather than throwing ActivityNotFoundException when nothing on the device can
            // handle the link.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                fail(callback, "SUBSCRIPTION_MANAGEMENT_UNAVAILABLE");
                return;
            }
            activity.startActivity(intent);
            // Success here means only that the page was opened; no reconcile runs, so a
            // cancellation made there shows up only on a later refresh or resume.
            if (callback != null) callback.onSuccess(snapshot);
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        runOnMain(() -> {
            int code = result.getResponseCode();
            // OK applies the delivered purchases at once for quick feedback, then reconciles so an
            // authoritative ownership query confirms or corrects them.
            if (code == BillingClient.BillingResponseCode.OK) {
                applyPurchaseUpdate(purchases);
                reconcile(null);
            } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                billingStatus = "PURCHASE_ITEM_ALREADY_OWNED";
                publishSnapshot();
                reconcile(null);
            } else {
                String status = "PURCHASE_" + responseName(code);
                // Transient codes clear offers and mark billing unavailable until a retry
                // reconnects. Other codes, such as a user cancel, which becomes
                // "PURCHASE_USER_CANCELED", change only the status.
                if (isTransientResponse(code)) {
                    markUnavailable(status);
                    scheduleReconnect();
                } else {
                    billingStatus = status;
                    publishSnapshot();
                }
            }
        });
    }

    /**
     * Only raises the entitlement: a PRO result sets PRO, and a PENDING result sets PENDING unless
     * PRO is already held. Any other result leaves the entitlement for the following reconcile to
     * decide. With no relevant purchases nothing at all changes.
     */
    private void applyPurchaseUpdate(List<Purchase> purchases) {
        List<EntitlementResolver.PurchaseFact> facts = new ArrayList<>();
        List<Purchase> relevantPurchases = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                EntitlementResolver.PurchaseFact fact = toRelevantFact(purchase);
                if (fact != null) {
                    facts.add(fact);
                    relevantPurchases.add(purchase);
                }
            }
        }
        if (!facts.isEmpty()) {
            EntitlementResolver.Resolution resolution = EntitlementResolver.resolveSuccessfulQuery(facts);
            if (resolution.getEntitlement() == EntitlementState.PRO) {
                entitlement = EntitlementState.PRO;
                lifecycle = resolution.getLifecycle();
                fresh = true;
                persistStableEntitlement();
            } else if (resolution.getEntitlement() == EntitlementState.PENDING
                    && entitlement != EntitlementState.PRO) {
                entitlement = EntitlementState.PENDING;
                lifecycle = "PENDING";
                fresh = true;
                persistStableEntitlement();
            }
            billingAvailable = true;
            // Any relevant purchase in the update counts as manageable, even a pending one.
            canManageSubscription = true;
            billingStatus = "PURCHASE_UPDATE_RECONCILING";
            publishSnapshot();
            // Acknowledgement starts from the update itself, so a completed purchase is not left
            // unacknowledged until the reconcile query returns.
            acknowledgeCompletedPurchases(relevantPurchases);
        }
    }

    private void reconcile(ResultCallback callback) {
        runOnMain(() -> {
            // The callback is queued even when a run is in flight, so several refreshes in a row
            // share one pair of queries and all get its result.
            if (callback != null) reconcileCallbacks.add(callback);
            if (reconcileInFlight) return;
            reconcileInFlight = true;
            // If the connection fails, finishConnectionFailedReconcile clears the in-flight flag;
            // without that every later reconcile would return early forever.
            withReady(this::performReconcile, status -> finishConnectionFailedReconcile(status));
        });
    }

    private void performReconcile() {
        final ReconcileRun run = new ReconcileRun();
        // Both queries are issued together, and each result is posted to the main thread, so the
        // two completions never race on the run object.
        queryCatalog(catalog -> {
            run.catalog = catalog;
            maybeFinishReconcile(run);
        });
        queryOwnedPurchases(owned -> {
            run.owned = owned;
            maybeFinishReconcile(run);
        });
    }

    // Completes the reconcile only once both the catalog and the ownership query have reported.
    private void maybeFinishReconcile(ReconcileRun run) {
        // Whichever query finishes first leaves its result in the run and returns; the second one
        // to report does the merge.
        if (run.catalog == null || run.owned == null) return;

        applyCatalogOutcome(run.catalog);
        // The ownership result alone decides success. A failed catalog query still lets the
        // entitlement update, and only empties the offers and sets the status.
        if (run.owned.success) {
            // A catalog failure that is transient keeps any pending reconnect and its backoff;
            // otherwise a clean ownership answer resets the reconnect backoff.
            if (!run.catalog.retryable) cancelReconnectRetry();
            // Overwrites the entitlement outright, so a lapsed subscription can move PRO down to
            // whatever the resolver returns.
            entitlement = run.owned.resolution.getEntitlement();
            lifecycle = run.owned.resolution.getLifecycle();
            billingAvailable = true;
            fresh = true;
            canManageSubscription = run.owned.resolution.hasRelevantPurchase();
            persistStableEntitlement();
            // The status comes from the catalog, e.g. "BASE_PLAN_UNAVAILABLE" when only one plan
            // was offerable, even though ownership succeeded.
            billingStatus = run.catalog.status;
        } else {
            // On failure the resolver decides what to keep of the last known entitlement, and the
            // state is marked unavailable and not fresh.
            EntitlementResolver.Resolution preserved =
                    EntitlementResolver.preserveOnFailedQuery(entitlement);
            entitlement = preserved.getEntitlement();
            lifecycle = preserved.getLifecycle();
            billingAvailable = false;
            fresh = false;
            billingStatus = run.owned.status;
        }
        publishSnapshot();

        // Cleared before the callbacks run, so a callback that calls refresh starts a new run
        // instead of joining this finished one.
        reconcileInFlight = false;
        List<ResultCallback> callbacks = drainReconcileCallbacks();
        if (run.owned.success) {
            for (ResultCallback callback : callbacks) callback.onSuccess(snapshot);
            // Retries are scheduled after the callbacks. A retryable catalog failure gets one even
            // when ownership succeeded, so the offers can reload.
            if (run.catalog.retryable) scheduleReconnect();
        } else {
            for (ResultCallback callback : callbacks) callback.onFailure(run.owned.status, snapshot);
            if (run.owned.retryable) scheduleReconnect();
        }
    }

    /**
     * Reached through failReadyRequests when setup fails or the service disconnects; the
     * connection handler, not this method, schedules any reconnect.
     */
    private void finishConnectionFailedReconcile(@NonNull String status) {
        reconcileInFlight = false;
        markUnavailable(status);
        for (ResultCallback callback : drainReconcileCallbacks()) callback.onFailure(status, snapshot);
    }

    private void queryOwnedPurchases(OwnedCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .includeSuspendedSubscriptions(true)
                .build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> runOnMain(() -> {
            // A non-OK code becomes a failure such as "OWNERSHIP_QUERY_NETWORK_ERROR", retryable
            // only for the transient codes.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                callback.onOwned(OwnedOutcome.failure(
                        "OWNERSHIP_QUERY_" + responseName(result.getResponseCode()),
                        isTransientResponse(result.getResponseCode())
                ));
                return;
            }

            List<EntitlementResolver.PurchaseFact> facts = new ArrayList<>();
            List<Purchase> relevantPurchases = new ArrayList<>();
            // A null list on an OK response is treated as owning nothing, which resolves from an
            // empty fact list.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    EntitlementResolver.PurchaseFact fact = toRelevantFact(purchase);
                    if (fact != null) {
                        facts.add(fact);
                        relevantPurchases.add(purchase);
                    }
                }
            }
            // Acknowledgement is started before the outcome is reported, and neither waits for the
            // other.
            acknowledgeCompletedPurchases(relevantPurchases);
            callback.onOwned(OwnedOutcome.success(EntitlementResolver.resolveSuccessfulQuery(facts)));
        }));
    }

    private void queryCatalog(CatalogCallback callback) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params,
                (result, productDetailsResult) -> runOnMain(() ->
                        callback.onCatalog(buildCatalogOutcome(result, productDetailsResult))));
    }

    @NonNull
    private CatalogOutcome buildCatalogOutcome(@NonNull BillingResult result,
                                               QueryProductDetailsResult productDetailsResult) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return CatalogOutcome.failure("CATALOG_QUERY_" + responseName(result.getResponseCode()),
                    isTransientResponse(result.getResponseCode()));
        }
        ProductDetails details = null;
        if (productDetailsResult != null) {
            // The list is searched for this exact product id rather than taking its first entry.
            for (ProductDetails candidate : productDetailsResult.getProductDetailsList()) {
                if (PRODUCT_ID.equals(candidate.getProductId())) {
                    details = candidate;
                    break;
                }
            }
        }
        // A missing product is not retryable, so no reconnect is scheduled for it.
        if (details == null) return CatalogOutcome.failure("PRODUCT_NOT_AVAILABLE");

        Map<String, PurchaseCandidate> candidatesByPlan = new HashMap<>();
        List<ProductDetails.SubscriptionOfferDetails> offerDetails = details.getSubscriptionOfferDetails();
        if (offerDetails != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                String basePlanId = offer.getBasePlanId();
                // Offers for base plans other than the two expected ones are skipped.
                if (!isExpectedBasePlan(basePlanId)) continue;
                String offerToken = offer.getOfferToken();
                ProductDetails.PricingPhase price = launchPrice(offer, basePlanId);
                // An offer without a token, an accepted launch price or a formatted price is
                // skipped, since it could be neither launched nor shown.
                if (offerToken == null || offerToken.isEmpty() || price == null
                        || price.getFormattedPrice() == null || price.getFormattedPrice().isEmpty()) {
                    continue;
                }
                PurchaseCandidate candidate = new PurchaseCandidate(
                        details,
                        offerToken,
                        new BillingOffer(basePlanId, price.getFormattedPrice(), price.getBillingPeriod())
                );
                // When several usable offers share a base plan, the first one in the list is kept.
                if (!candidatesByPlan.containsKey(basePlanId)) candidatesByPlan.put(basePlanId, candidate);
            }
        }

        // Rebuilt in a fixed order, monthly then annual, whatever order Play returned. For
        // example, if only the annual plan passed, the result succeeds with one offer and status
        // "BASE_PLAN_UNAVAILABLE".
        Map<String, PurchaseCandidate> validCandidates = new LinkedHashMap<>();
        List<BillingOffer> safeOffers = new ArrayList<>();
        addCandidateIfPresent(MONTHLY_BASE_PLAN, candidatesByPlan, validCandidates, safeOffers);
        addCandidateIfPresent(ANNUAL_BASE_PLAN, candidatesByPlan, validCandidates, safeOffers);
        if (validCandidates.isEmpty()) return CatalogOutcome.failure("PRODUCT_NOT_AVAILABLE");
        // "OK" only when both plans passed; a single usable plan still succeeds, with the reduced
        // status.
        String status = validCandidates.size() == 2 ? "OK" : "BASE_PLAN_UNAVAILABLE";
        return CatalogOutcome.success(status, validCandidates, safeOffers);
    }

    private static ProductDetails.PricingPhase launchPrice(
            @NonNull ProductDetails.SubscriptionOfferDetails offer,
            @NonNull String basePlanId) {
        // A null pricing phase list is counted as zero phases, so it is rejected like any count
        // other than one.
        var pricingPhases = offer.getPricingPhases().getPricingPhaseList();
        int phaseCount = pricingPhases == null ? 0 : pricingPhases.size();
        // Only single-phase offers qualify, so an offer with more than one pricing phase is never
        // used.
        if (phaseCount != 1) return null;
        ProductDetails.PricingPhase phase = pricingPhases.get(0);

        // The final yes or no comes from LaunchOfferPolicy, given the plan, the offer id, the
        // phase count, whether the phase recurs without end, whether there is an installment plan,
        // and the billing period.
        if (!LaunchOfferPolicy.accepts(
                basePlanId,
                offer.getOfferId(),
                phaseCount,
                phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING,
                offer.getInstallmentPlanDetails() != null,
                phase.getBillingPeriod())) {
            return null;
        }
        return phase;
    }

    /**
     * Copies a plan into both outputs when present, keeping the candidate map and the offer list
     * in the same order.
     */
    private static void addCandidateIfPresent(String basePlanId,
                                              Map<String, PurchaseCandidate> source,
                                              Map<String, PurchaseCandidate> validCandidates,
                                              List<BillingOffer> safeOffers) {
        PurchaseCandidate candidate = source.get(basePlanId);
        if (candidate == null) return;
        validCandidates.put(basePlanId, candidate);
        safeOffers.add(candidate.safeOffer);
    }

    private void launchFreshPurchase(Activity activity,
                                     String basePlanId,
                                     CatalogOutcome outcome,
                                     ResultCallback callback) {
        // The fresh catalog also refreshes the published offers, so the purchase path updates what
        // the UI shows.
        applyCatalogOutcome(outcome);
        if (!outcome.success) {
            billingStatus = outcome.status;
            publishSnapshot();
            fail(callback, outcome.status);
            return;
        }

        // The caller's plan can pass validation but be missing from this catalog if its offers
        // were filtered out.
        PurchaseCandidate candidate = outcome.candidates.get(basePlanId);
        if (candidate == null) {
            billingStatus = "BASE_PLAN_UNAVAILABLE";
            publishSnapshot();
            fail(callback, "BASE_PLAN_UNAVAILABLE");
            return;
        }
        if (!isActivityUsable(activity)) {
            billingStatus = "ACTIVITY_UNAVAILABLE";
            publishSnapshot();
            fail(callback, "ACTIVITY_UNAVAILABLE");
            return;
        }

        BillingFlowParams.ProductDetailsParams productParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(candidate.productDetails)
                        .setOfferToken(candidate.offerToken)
                        .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build();
        // OK means only that the billing screen opened; the purchase itself is reported later
        // through onPurchasesUpdated.
        BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
        if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingStatus = "PURCHASE_FLOW_LAUNCHED";
            publishSnapshot();
            if (callback != null) callback.onSuccess(snapshot);
            return;
        }

        String failureStatus = "PURCHASE_" + responseName(launchResult.getResponseCode());
        // Already owned triggers a reconcile to pick up the existing subscription, yet the caller
        // still gets a failure with "PURCHASE_ITEM_ALREADY_OWNED".
        if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingStatus = failureStatus;
            publishSnapshot();
            reconcile(null);
        } else if (isTransientResponse(launchResult.getResponseCode())) {
            markUnavailable(failureStatus);
            scheduleReconnect();
        } else {
            billingStatus = failureStatus;
            publishSnapshot();
        }
        fail(callback, failureStatus);
    }

    private EntitlementResolver.PurchaseFact toRelevantFact(Purchase purchase) {
        // Purchases that do not include the product are dropped, and null entries are tolerated.
        if (purchase == null || !purchase.getProducts().contains(PRODUCT_ID)) return null;
        EntitlementResolver.PurchaseStatus status;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            status = EntitlementResolver.PurchaseStatus.PURCHASED;
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            status = EntitlementResolver.PurchaseStatus.PENDING;
        } else {
            status = EntitlementResolver.PurchaseStatus.UNKNOWN;
        }
        return new EntitlementResolver.PurchaseFact(PRODUCT_ID,
                status,
                purchase.isSuspended(),
                purchase.isAcknowledged(),
                purchase.isAutoRenewing());
    }

    private void acknowledgeCompletedPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // The fact is rebuilt from the purchase, so the resolver's shouldAcknowledge decides
            // which purchases need acknowledging.
            EntitlementResolver.PurchaseFact fact = toRelevantFact(purchase);
            if (!EntitlementResolver.shouldAcknowledge(fact)) continue;
            String token = purchase.getPurchaseToken();
            // Skips purchases with no token, and tokens already in flight: add returns false for a
            // duplicate.
            if (token == null || token.isEmpty() || !acknowledgementsInFlight.add(token)) continue;
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();
            billingClient.acknowledgePurchase(params, result -> runOnMain(() -> {
                // The token is released whatever the result, so a later query or retry can try it
                // again.
                acknowledgementsInFlight.remove(token);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    acknowledgementRetryAttempt = 0;
                    // A successful acknowledgement clears only an acknowledgement error status,
                    // leaving other statuses, such as a catalog one, as they are.
                    if (billingStatus.startsWith("ACKNOWLEDGEMENT_")) {
                        billingStatus = "OK";
                        publishSnapshot();
                    }
                    return;
                }
                billingStatus = "ACKNOWLEDGEMENT_" + responseName(result.getResponseCode());
                publishSnapshot();
                // Only a not-owned or transient result is retried; other failures, such as a
                // developer error, remain as status until a reconcile.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                        || isTransientResponse(result.getResponseCode())) {
                    scheduleAcknowledgementRetry();
                }
            }));
        }
    }

    private void scheduleAcknowledgementRetry() {
        // At most one acknowledgement retry is pending, and none is scheduled in the background.
        // The counter keeps its own backoff apart from reconnects.
        if (!foreground || acknowledgementRetryScheduled) return;
        long delay = retryDelay(acknowledgementRetryAttempt);
        acknowledgementRetryAttempt = Math.min(acknowledgementRetryAttempt + 1, MAX_RETRY_EXPONENT);
        acknowledgementRetryScheduled = true;
        mainHandler.postDelayed(acknowledgementRetryRunnable, delay);
    }

    private void withReady(Runnable success, FailureCallback failure) {
        // When already ready the work runs synchronously, on the caller's thread, which is the
        // main thread for every call here.
        if (billingClient.isReady()) {
            success.run();
            return;
        }
        readyRequests.add(new ReadyRequest(success, failure));
        beginConnectionIfNeeded();
    }

    /**
     * A second caller during an attempt only queues its request and shares the result of the
     * connection already under way.
     */
    private void beginConnectionIfNeeded() {
        if (connecting || billingClient.isReady()) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                runOnMain(() -> {
                    connecting = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A successful setup resets the reconnect backoff to its one second start.
                        cancelReconnectRetry();
                        // The queue is copied and cleared before running, so work that queues more
                        // requests cannot change the list being looped over.
                        List<ReadyRequest> requests = new ArrayList<>(readyRequests);
                        readyRequests.clear();
                        for (ReadyRequest request : requests) request.success.run();
                    } else {
                        String status = "SETUP_" + responseName(result.getResponseCode());
                        markUnavailable(status);
                        failReadyRequests(status);
                        // Only transient setup codes retry; a code such as billing unavailable
                        // stays failed until the next start, resume or refresh.
                        if (isTransientResponse(result.getResponseCode())) scheduleReconnect();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                runOnMain(() -> {
                    connecting = false;
                    markUnavailable("SERVICE_DISCONNECTED");
                    failReadyRequests("SERVICE_DISCONNECTED");
                    // A disconnect always schedules a reconnect, subject to the foreground and
                    // single-schedule checks in scheduleReconnect.
                    scheduleReconnect();
                });
            }
        });
    }

    /**
     * Failure handlers run after the queue is emptied; one that calls withReady again starts a
     * fresh connection attempt, since connecting is already false.
     */
    private void failReadyRequests(@NonNull String status) {
        List<ReadyRequest> requests = new ArrayList<>(readyRequests);
        readyRequests.clear();
        for (ReadyRequest request : requests) request.failure.onFailure(status);
    }

    private void scheduleReconnect() {
        if (!foreground || reconnectScheduled) return;
        long delay = retryDelay(reconnectAttempt);
        // The delay uses the count before this increment, so successive retries wait 1, 2, 4
        // seconds and so on, up to the 60 second cap.
        reconnectAttempt = Math.min(reconnectAttempt + 1, MAX_RETRY_EXPONENT);
        reconnectScheduled = true;
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    private void applyCatalogOutcome(@NonNull CatalogOutcome outcome) {
        if (outcome.success) {
            purchaseCandidates = outcome.candidates;
            offers = outcome.offers;
            // Product availability follows whether any offer survived filtering.
            productAvailable = !offers.isEmpty();
        } else {
            purchaseCandidates = Collections.emptyMap();
            offers = Collections.emptyList();
            productAvailable = false;
        }
    }

    /**
     * The entitlement is left untouched here, so a cached PRO stays visible, marked stale and not
     * fresh, while offers are cleared so no out-of-date offer can be purchased.
     */
    private void markUnavailable(@NonNull String status) {
        billingAvailable = false;
        fresh = false;
        lifecycle = "STALE";
        billingStatus = status;
        purchaseCandidates = Collections.emptyMap();
        offers = Collections.emptyList();
        productAvailable = false;
        publishSnapshot();
    }

    private void persistStableEntitlement() {
        // Only states the enum marks durable are written; for any other state the previous file
        // content stays.
        if (!entitlement.isDurable()) return;
        FileOutputStream output = null;
        try {
            output = stableStateFile.startWrite();
            output.write(entitlement.name().getBytes(StandardCharsets.UTF_8));
            // AtomicFile replaces the file only on finishWrite; on an IOException failWrite drops
            // the partial write, so the old value survives. The error is swallowed, and the
            // in-memory entitlement stays updated.
            stableStateFile.finishWrite(output);
        } catch (IOException ignored) {
            if (output != null) stableStateFile.failWrite(output);
        }
    }

    @NonNull
    private EntitlementState readStableEntitlement() {
        try {
            // A missing file throws FileNotFoundException, an IOException, so a first launch falls
            // back to UNKNOWN.
            byte[] bytes = stableStateFile.readFully();
            return EntitlementState.fromStableCache(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return EntitlementState.UNKNOWN;
        }
    }

    private void publishSnapshot() {
        snapshot = buildSnapshot();
        // Observers run synchronously on the main thread. The copy-on-write set lets an observer
        // remove itself while being notified.
        for (Observer observer : observers) observer.onEntitlementSnapshot(snapshot);
    }

    @NonNull
    private EntitlementSnapshot buildSnapshot() {
        return new EntitlementSnapshot(entitlement,
                billingAvailable,
                fresh,
                productAvailable,
                billingStatus,
                lifecycle,
                offers,
                canManageSubscription);
    }

    @NonNull
    private List<ResultCallback> drainReconcileCallbacks() {
        ArrayList<ResultCallback> result = new ArrayList<>(reconcileCallbacks);
        reconcileCallbacks.clear();
        return result;
    }

    private void fail(ResultCallback callback, @NonNull String status) {
        if (callback != null) callback.onFailure(status, snapshot);
    }

    private void runOnMain(@NonNull Runnable action) {
        // Runs inline when already on the main thread, so events keep their order and a
        // main-thread caller sees the effect at once; other threads post to the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else mainHandler.post(action);
    }

    private static boolean isExpectedBasePlan(String basePlanId) {
        return MONTHLY_BASE_PLAN.equals(basePlanId) || ANNUAL_BASE_PLAN.equals(basePlanId);
    }

    private static boolean isActivityUsable(Activity activity) {
        // A finishing or destroyed activity cannot host the billing flow or start the management
        // page.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static long retryDelay(int attempt) {
        // The attempt is clamped to 0 through 6 before shifting, so the shift cannot overflow and
        // negative input acts like zero.
        int bounded = Math.max(0, Math.min(attempt, MAX_RETRY_EXPONENT));
        return Math.min(INITIAL_RETRY_DELAY_MS << bounded, MAX_RETRY_DELAY_MS);
    }

    /**
     * Resets the backoff even when nothing is scheduled, so the next failure starts again at one
     * second.
     */
    private void cancelReconnectRetry() {
        reconnectAttempt = 0;
        if (reconnectScheduled) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectScheduled = false;
        }
    }

    private void cancelAcknowledgementRetry() {
        acknowledgementRetryAttempt = 0;
        if (acknowledgementRetryScheduled) {
            mainHandler.removeCallbacks(acknowledgementRetryRunnable);
            acknowledgementRetryScheduled = false;
        }
    }

    @NonNull
    private static String responseName(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK: return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR: return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
            default: return "RESPONSE_" + code;
        }
    }

    /**
     * Only these four codes lead to automatic retries; all others are left for the user or a later
     * lifecycle event.
     */
    private static boolean isTransientResponse(int code) {
        return code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || code == BillingClient.BillingResponseCode.NETWORK_ERROR
                || code == BillingClient.BillingResponseCode.ERROR;
    }

    /**
     * Pairs the product details and offer token that launchBillingFlow needs with the display
     * offer shown in snapshots.
     */
    private static final class PurchaseCandidate {
        private final ProductDetails productDetails;
        private final String offerToken;
        private final BillingOffer safeOffer;

        private PurchaseCandidate(@NonNull ProductDetails productDetails,
                                  @NonNull String offerToken,
                                  @NonNull BillingOffer safeOffer) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.safeOffer = safeOffer;
        }
    }

    /**
     * Result of one catalog query; the constructor copies the map and list into unmodifiable ones,
     * keeping the monthly then annual order.
     */
    private static final class CatalogOutcome {
        private final boolean success;
        private final String status;
        private final Map<String, PurchaseCandidate> candidates;
        private final List<BillingOffer> offers;
        private final boolean retryable;

        private CatalogOutcome(boolean success,
                               @NonNull String status,
                               @NonNull Map<String, PurchaseCandidate> candidates,
                               @NonNull List<BillingOffer> offers,
                               boolean retryable) {
            this.success = success;
            this.status = status;
            this.candidates = Collections.unmodifiableMap(new LinkedHashMap<>(candidates));
            this.offers = Collections.unmodifiableList(new ArrayList<>(offers));
            this.retryable = retryable;
        }

        /**
         * Successful outcomes are never retryable; only failures built from transient codes carry
         * that flag.
         */
        private static CatalogOutcome success(@NonNull String status,
                                              @NonNull Map<String, PurchaseCandidate> candidates,
                                              @NonNull List<BillingOffer> offers) {
            return new CatalogOutcome(true, status, candidates, offers, false);
        }

        private static CatalogOutcome failure(@NonNull String status) {
            return failure(status, false);
        }

        private static CatalogOutcome failure(@NonNull String status, boolean retryable) {
            return new CatalogOutcome(false, status, Collections.emptyMap(),
                    Collections.emptyList(), retryable);
        }
    }

    /**
     * On failure the resolution is null, so callers must check success before reading it, as
     * maybeFinishReconcile does.
     */
    private static final class OwnedOutcome {
        private final boolean success;
        private final String status;
        private final EntitlementResolver.Resolution resolution;
        private final boolean retryable;

        private OwnedOutcome(boolean success,
                             @NonNull String status,
                             EntitlementResolver.Resolution resolution,
                             boolean retryable) {
            this.success = success;
            this.status = status;
            this.resolution = resolution;
            this.retryable = retryable;
        }

        private static OwnedOutcome success(EntitlementResolver.Resolution resolution) {
            return new OwnedOutcome(true, "OK", resolution, false);
        }

        private static OwnedOutcome failure(@NonNull String status, boolean retryable) {
            return new OwnedOutcome(false, status, null, retryable);
        }
    }

    /**
     * A success action and a failure handler, held together until the pending connection attempt
     * finishes.
     */
    private static final class ReadyRequest {
        private final Runnable success;
        private final FailureCallback failure;

        private ReadyRequest(Runnable success, FailureCallback failure) {
            this.success = success;
            this.failure = failure;
        }
    }

    /**
     * Each field stays null until its query reports, which is how maybeFinishReconcile knows both
     * have finished.
     */
    private static final class ReconcileRun {
        private CatalogOutcome catalog;
        private OwnedOutcome owned;
    }
}
