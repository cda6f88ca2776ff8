/*
 * Checks the rules the billing jobs rest on, with Play's answers set per test: which catalog
 * offers are sold, how owned purchases become the entitlement, acknowledgement, caching across a
 * restart, error codes when setup or the ownership query fails, and connection retries tied to the
 * activity lifecycle. Before each test the billing client builder is pointed at a Play client
 * whose owned purchases and setup and ownership codes come from this class's fields. After each
 * test the builder and catalog path go back to their defaults. Each test then builds a Device,
 * which starts the app and its repository against that client.
 */
package rentelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PlayStoreBillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.ShadowBillingClientBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rentelor.app.billing.EntitlementSnapshot;
import rentelor.app.billing.EntitlementState;
import rentelor.app.billing.PlayBillingRepository;

/**
 * The rules that the billing jobs rest on, with Play answering as each test says: this test code,
 * and nothing else, may make Play answer paid.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    /**
     * Purchases that Play reports as owned; each query gets a copy, so adding to this list later
     * does not change a list already handed out.
     */
    private final List<Purchase> owned = new ArrayList<>();
    /**
     * Token of every acknowledge request, so a test can check which purchases were acknowledged.
     */
    private final List<String> acknowledged = new ArrayList<>();
    /**
     * Codes that connection setup and the ownership query answer with; any code but OK skips the
     * default behaviour and answers with that code.
     */
    private int setupCode = BillingResponseCode.OK;
    private int ownershipCode = BillingResponseCode.OK;
    /**
     * Counts every startConnection call, retries included, so the retry timing can be checked.
     */
    private int connections;

    @Before
    public void playAnswersAsTheTestSays() {
        // Changes how the builder makes its client for every Device built after this, so the
        // override is in place before any test builds new Device().
        ShadowBillingClientBuilder.play = listener -> new PlayStoreBillingClient(listener) {
            @Override
            protected List<Purchase> ownedPurchases() {
                return new ArrayList<>(owned);
            }

            @Override
            public void startConnection(BillingClientStateListener stateListener) {
                connections++;
                // A failing setup never connects: it is answered through answer with a result that
                // carries the chosen code and an empty message.
                if (setupCode == BillingResponseCode.OK) super.startConnection(stateListener);
                else answer(() -> stateListener.onBillingSetupFinished(result(setupCode, "")));
            }

            @Override
            public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchases) {
                // A failing ownership query is answered with the chosen code and a null purchase
                // list.
                if (ownershipCode == BillingResponseCode.OK) super.queryPurchasesAsync(params, purchases);
                else answer(() -> purchases.onQueryPurchasesResponse(result(ownershipCode, ""), null));
            }

            @Override
            public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ack) {
                // Records the token and always answers OK, so acknowledgement itself never fails
                // in these tests.
                acknowledged.add(params.getPurchaseToken());
                answer(() -> ack.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
            }
        };
    }

    @After
    public void playGoesBackToUnpaid() {
        // The builder and catalog path are static, so they are put back to the default client and
        // catalog file for the tests that run later.
        ShadowBillingClientBuilder.play = PlayStoreBillingClient::new;
        PlayStoreBillingClient.catalogPath = "stubs/play-catalog.json";
    }

    /**
     * Builds a Play purchase of rentelor_pro from its JSON form with one token, not yet
     * acknowledged and auto-renewing; only the state and the suspended flag vary by test.
     */
    private static Purchase proPurchase(int state, boolean suspended) throws Exception {
        return new Purchase(new JSONObject()
                .put("productId", "rentelor_pro")
                .put("purchaseToken", "token-1")
                .put("purchaseState", state)
                .put("acknowledged", false)
                .put("autoRenewing", true)
                .put("suspended", suspended)
                .toString(), "signature");
    }

    private static JSONObject refresh(Device device) throws Exception {
        return device.reply(device.call("RentelorBilling", "refresh", "{}"));
    }

    /**
     * Builds one subscription offer as catalog JSON with a single pricing phase; extra is spliced
     * in as further fields, so it must be empty or begin with a comma.
     */
    private static String offer(String basePlanId, String period, int recurrenceMode, String extra) {
        return "{\"basePlanId\":\"" + basePlanId + "\",\"offerIdToken\":\"t-" + basePlanId + "\",\"offerTags\":[]"
                + extra + ",\"pricingPhases\":[" + phase(period, recurrenceMode) + "]}";
    }

    /**
     * Every phase here is priced at €5.00, unlike the €4.99 of the default catalog, so the price
     * shows that an offer came from the test's catalog.
     */
    private static String phase(String period, int recurrenceMode) {
        return "{\"formattedPrice\":\"€5.00\",\"priceAmountMicros\":5000000,\"priceCurrencyCode\":\"EUR\","
                + "\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":" + recurrenceMode + ",\"billingCycleCount\":0}";
    }

    /**
     * Writes a one-product catalog holding the given offers to a temp file and points the Play
     * client at it; a later refresh reads the new file, so the catalog can change within one test.
     */
    private static void playHolds(String... offers) throws Exception {
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), ("[{\"productId\":\"rentelor_pro\",\"type\":\"subs\",\"title\":\"Pro\","
                + "\"name\":\"Pro\",\"description\":\"\",\"subscriptionOfferDetails\":["
                + String.join(",", offers) + "]}]").getBytes(StandardCharsets.UTF_8));
        PlayStoreBillingClient.catalogPath = catalog.getPath();
    }

    @Test
    public void onlyPlainBasePlanOffersOfTheRightPeriodAreSold() throws Exception {
        // Each offer differs from a sellable one in one way: an offerId, installment details, a
        // period that does not match its base plan, another recurrence mode, or more than one
        // pricing phase.
        String[] leftOut = {
            offer("monthly", "P1M", 1, ",\"offerId\":\"intro\""),
            offer("monthly", "P1M", 1, ",\"installmentPlanDetails\":"
                    + "{\"commitmentPaymentsCount\":12,\"subsequentCommitmentPaymentsCount\":12}"),
            offer("annual", "P1M", 1, ""),
            offer("annual", "P1Y", 2, ""),
            "{\"basePlanId\":\"annual\",\"offerIdToken\":\"t\",\"offerTags\":[],\"pricingPhases\":["
                    + phase("P1W", 2) + "," + phase("P1Y", 1) + "]}",
        };
        playHolds(leftOut);
        Device device = new Device();
        JSONObject state = refresh(device).getJSONObject("data");
        // With every offer left out, nothing is sold at all, so the product reads as unavailable.
        assertEquals("PRODUCT_NOT_AVAILABLE", state.getString("billingStatus"));
        assertFalse(state.getBoolean("productAvailable"));

        // One plain monthly offer makes the product sellable while annual still has none, so the
        // status now names the missing base plan instead.
        String[] withMonthly = Arrays.copyOf(leftOut, leftOut.length + 1);
        withMonthly[leftOut.length] = offer("monthly", "P1M", 1, "");
        playHolds(withMonthly);
        state = refresh(device).getJSONObject("data");
        assertEquals("BASE_PLAN_UNAVAILABLE", state.getString("billingStatus"));
        assertEquals(1, state.getJSONArray("offers").length());
        assertEquals("€5.00", state.getJSONArray("offers").getJSONObject(0).getString("formattedPrice"));
        // Buying a base plan with no sellable offer is rejected, with that same status as the
        // error code.
        assertEquals("BASE_PLAN_UNAVAILABLE", device.reply(device.call("RentelorBilling", "purchase",
                "{\"basePlanId\":\"annual\"}")).getJSONObject("error").getString("code"));
    }

    @Test
    public void aPaidSubscriptionIsProPersistedAcknowledgedAndManagedByDeepLink() throws Exception {
        // The Pro purchase is owned before the app starts, so the first refresh sees it; it is
        // expected to resolve to PRO with an active lifecycle.
        owned.add(proPurchase(0, false));
        Device device = new Device();

        JSONObject state = refresh(device).getJSONObject("data");
        assertEquals("PRO", state.getString("entitlement"));
        assertEquals("ACTIVE_OR_GRACE", state.getString("lifecycle"));
        assertTrue(state.getBoolean("canManageSubscription"));
        // The purchase was unacknowledged, so the refresh acknowledges it by its token.
        assertTrue(acknowledged.contains("token-1"));
        // The entitlement name is written as plain text to a file in the no-backup directory; the
        // restart below relies on reading it back.
        File cache = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "billing_entitlement_state");
        assertEquals("PRO", new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        device.installBrowser();
        device.call("RentelorBilling", "manageSubscription", "{}");
        // With a Pro purchase owned, the management link names the product and the app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=rentelor_pro&package=rentelor.app",
                device.opened.get(0));

        // A new repository, as after a restart, starts from the cached entitlement.
        Device.resetStatics();
        // Clearing the singleton makes getInstance build a new repository; no refresh has run for
        // it here, so the cached PRO comes back marked STALE and still manageable.
        EntitlementSnapshot cached = PlayBillingRepository.getInstance(RuntimeEnvironment.getApplication()).getSnapshot();
        assertEquals(EntitlementState.PRO, cached.getEntitlement());
        assertEquals("STALE", cached.getLifecycle());
        assertTrue(cached.canManageSubscription());
    }

    @Test
    public void aFailedConnectionRejectsWithTheSnapshot() throws Exception {
        // Setup fails before anything was known, so the snapshot's entitlement reads UNKNOWN
        // rather than FREE.
        setupCode = BillingResponseCode.BILLING_UNAVAILABLE;
        Device device = new Device();

        JSONObject error = refresh(device).getJSONObject("error");

        // The code joins a SETUP_ prefix to Play's response name, and the snapshot's billingStatus
        // carries the same value.
        assertEquals("SETUP_BILLING_UNAVAILABLE", error.getString("code"));
        assertEquals("UNKNOWN", error.getJSONObject("data").getString("entitlement"));
        assertEquals("SETUP_BILLING_UNAVAILABLE", error.getJSONObject("data").getString("billingStatus"));
        assertFalse(error.getJSONObject("data").getBoolean("billingAvailable"));
    }

    @Test
    public void aFailedOwnershipQueryKeepsTheEntitlementAsStale() throws Exception {
        // The refresh reports this owned purchase as PENDING, and it is not acknowledged.
        owned.add(proPurchase(4, false));
        Device device = new Device();
        assertEquals("PENDING", refresh(device).getJSONObject("data").getString("entitlement"));
        assertTrue(acknowledged.isEmpty());

        // Setup still succeeds but the ownership query fails, so the refresh rejects with an
        // OWNERSHIP_QUERY_ code yet keeps the last entitlement, marked STALE and not fresh.
        ownershipCode = BillingResponseCode.NETWORK_ERROR;
        JSONObject error = refresh(device).getJSONObject("error");

        assertEquals("OWNERSHIP_QUERY_NETWORK_ERROR", error.getString("code"));
        assertEquals("PENDING", error.getJSONObject("data").getString("entitlement"));
        assertEquals("STALE", error.getJSONObject("data").getString("lifecycle"));
        assertFalse(error.getJSONObject("data").getBoolean("fresh"));
    }

    @Test
    public void retriesRunInTheForegroundOnlyAndResumeReconciles() throws Exception {
        // Setup keeps failing with a code after which the repository retries; each retry shows up
        // as one more startConnection.
        setupCode = BillingResponseCode.SERVICE_UNAVAILABLE;
        Device device = new Device();
        // The count starts after the attempts made at start-up, so only later retries are
        // measured.
        int attempts = connections;

        // Within one second of main-looper time, exactly one retry runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(attempts + 1, connections);

        // While the activity is paused, two minutes pass without a further attempt, so retries run
        // only in the foreground.
        device.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(attempts + 1, connections);

        // With setup now succeeding, resume reconnects once straight away, and the state then
        // reports OK.
        setupCode = BillingResponseCode.OK;
        device.controller.resume();
        device.settle();
        assertEquals(attempts + 2, connections);
        assertEquals("OK", device.reply(device.call("RentelorBilling", "getState", "{}"))
                .getJSONObject("data").getString("billingStatus"));
    }
}
