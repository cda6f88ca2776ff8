/*
 * Drives the billing plugin's refresh, restore, purchase and subscription-management calls through
 * the bridge while Play reports no owned purchase. Each test posts calls through the shared Device
 * and reads the replies by callbackId. The state helper unwraps either the data of a success or
 * the error of a rejection, so one set of assertions can read snapshot fields or error codes from
 * either.
 */
package rentelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The billing jobs through the bridge, with Play's stand-in answering for a user who never pays. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    private final Device device = new Device();

    /**
     * A rejection carries its code and, where given, the snapshot under error.data, so returning
     * the whole error object lets tests read both.
     */
    private JSONObject state(String callbackId) throws Exception {
        JSONObject reply = device.reply(callbackId);
        return reply.getBoolean("success") ? reply.getJSONObject("data") : reply.getJSONObject("error");
    }

    @Test
    public void refreshAndRestoreReconcileTheCatalogAndOwnership() throws Exception {
        // Restore is expected to give the same reconciled snapshot as refresh, so both methods run
        // through one set of assertions.
        for (String method : new String[] {"refresh", "restorePurchases"}) {
            JSONObject state = state(device.call("RentelorBilling", method, "{}"));
            assertEquals("FREE", state.getString("entitlement"));
            assertEquals("OK", state.getString("billingStatus"));
            assertEquals("NONE", state.getString("lifecycle"));
            // fresh is true because the ownership query succeeded; with nothing owned there is no
            // subscription to manage.
            assertTrue(state.getBoolean("fresh"));
            assertFalse(state.getBoolean("canManageSubscription"));
            JSONArray offers = state.getJSONArray("offers");
            assertEquals("monthly", offers.getJSONObject(0).getString("basePlanId"));
            assertEquals("€4.99", offers.getJSONObject(0).getString("formattedPrice"));
            assertEquals("P1M", offers.getJSONObject(0).getString("billingPeriod"));
            assertEquals("annual", offers.getJSONObject(1).getString("basePlanId"));
            assertEquals("P1Y", offers.getJSONObject(1).getString("billingPeriod"));
        }
    }

    @Test
    public void purchaseOpensTheSheetAndTheCancelArrivesAsAnEvent() throws Exception {
        // Events are matched by this listener's callbackId, so the listener must be added before
        // the purchase starts.
        String listener = device.listen("RentelorBilling", "entitlementChanged");

        assertEquals("PURCHASE_FLOW_LAUNCHED",
                state(device.call("RentelorBilling", "purchase", "{\"basePlanId\":\"monthly\"}")).getString("billingStatus"));

        // The purchase reply only says the sheet was launched; the user's cancel comes later as an
        // entitlementChanged event, so the last event holds the final status.
        List<JSONObject> events = device.messages(listener);
        JSONObject last = events.get(events.size() - 1).getJSONObject("data");
        assertEquals("PURCHASE_USER_CANCELED", last.getString("billingStatus"));
        assertEquals("FREE", last.getString("entitlement"));
    }

    @Test
    public void purchaseWithoutABasePlanIsRejected() throws Exception {
        // A missing basePlanId and an empty one must both be rejected with the same code.
        for (String options : new String[] {"{}", "{\"basePlanId\":\"\"}"}) {
            JSONObject error = state(device.call("RentelorBilling", "purchase", options));
            assertEquals("INVALID_BASE_PLAN", error.getString("code"));
        }
    }

    @Test
    public void manageSubscriptionOpensPlaysPageWhenABrowserCanShowIt() throws Exception {
        // With no activity that handles https links the call rejects, and the rejection still
        // carries the snapshot.
        JSONObject error = state(device.call("RentelorBilling", "manageSubscription", "{}"));
        assertEquals("SUBSCRIPTION_MANAGEMENT_UNAVAILABLE", error.getString("code"));
        assertEquals("FREE", error.getJSONObject("data").getString("entitlement"));

        device.installBrowser();
        assertTrue(device.reply(device.call("RentelorBilling", "manageSubscription", "{}")).getBoolean("success"));
        // With nothing owned, the link has no sku or package query, unlike the paid case in
        // BillingRulesTest.
        assertEquals(Collections.singletonList("https://play.google.com/store/account/subscriptions"), device.opened);
    }
}
