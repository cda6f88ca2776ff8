/*
 * Unit-tests the resolver on its own. It turns a successful purchase query's facts into an
 * entitlement and lifecycle, keeps the last entitlement when a query fails, and decides which
 * purchases to acknowledge. Facts are built directly, with no Play client or Android runtime
 * involved, and every resolution of a successful query must be fresh.
 */
package rentelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import rentelor.app.billing.EntitlementResolver;
import rentelor.app.billing.EntitlementResolver.PurchaseFact;
import rentelor.app.billing.EntitlementResolver.PurchaseStatus;
import rentelor.app.billing.EntitlementResolver.Resolution;
import rentelor.app.billing.EntitlementState;

public class EntitlementResolverTest {
    /**
     * Builds a fact for the Pro product from a status and the suspended, acknowledged and
     * autoRenewing flags, passed in that order.
     */
    private static PurchaseFact pro(PurchaseStatus status, boolean suspended, boolean acknowledged, boolean autoRenewing) {
        return new PurchaseFact("rentelor_pro", status, suspended, acknowledged, autoRenewing);
    }

    private static Resolution resolve(PurchaseFact... purchases) {
        return EntitlementResolver.resolveSuccessfulQuery(Arrays.asList(purchases));
    }

    private static void assertResolution(EntitlementState entitlement, String lifecycle, boolean relevant, Resolution resolution) {
        assertEquals(entitlement, resolution.getEntitlement());
        assertEquals(lifecycle, resolution.getLifecycle());
        assertEquals(relevant, resolution.hasRelevantPurchase());
        // Every resolution of a successful query counts as fresh, whatever its entitlement.
        assertTrue(resolution.isFresh());
    }

    @Test
    public void activeWinsOverPendingAndPendingOverSuspended() {
        PurchaseFact suspended = pro(PurchaseStatus.PURCHASED, true, true, true);
        PurchaseFact pending = pro(PurchaseStatus.PENDING, false, false, false);
        // The order of facts does not matter: the active purchase wins even though it comes last,
        // giving PRO with an active lifecycle.
        assertResolution(EntitlementState.PRO, "ACTIVE_OR_GRACE", true,
                resolve(suspended, pending, pro(PurchaseStatus.PURCHASED, false, true, true)));
        // A paid purchase that no longer auto-renews still grants PRO, with a lifecycle that marks
        // it canceled.
        assertResolution(EntitlementState.PRO, "CANCELED_ENTITLED", true,
                resolve(pro(PurchaseStatus.PURCHASED, false, true, false)));
        // Without an active purchase, a pending one wins over a suspended one; a suspended
        // purchase alone grants nothing but still counts as relevant.
        assertResolution(EntitlementState.PENDING, "PENDING", true, resolve(suspended, pending));
        assertResolution(EntitlementState.FREE, "SUSPENDED", true, resolve(suspended));
    }

    @Test
    public void otherProductsAndNoPurchasesGiveFree() {
        PurchaseFact other = new PurchaseFact("other_product", PurchaseStatus.PURCHASED, false, true, true);
        // Null entries and other products are ignored, and a call with no arguments is the empty
        // case; neither counts as a relevant purchase.
        assertResolution(EntitlementState.FREE, "NONE", false, resolve(other, null));
        assertResolution(EntitlementState.FREE, "NONE", false, EntitlementResolver.resolveSuccessfulQuery());
        // A Pro purchase of UNKNOWN status is relevant, yet it grants nothing.
        assertResolution(EntitlementState.FREE, "NONE", true, resolve(pro(PurchaseStatus.UNKNOWN, false, false, false)));
    }

    @Test
    public void aFailedQueryKeepsTheEntitlementAsStale() {
        // A failed query keeps whatever entitlement was known, marked STALE and not fresh; when
        // none was known (null), it reads UNKNOWN.
        Resolution kept = EntitlementResolver.preserveOnFailedQuery(EntitlementState.PRO);
        assertEquals(EntitlementState.PRO, kept.getEntitlement());
        assertEquals("STALE", kept.getLifecycle());
        assertFalse(kept.isFresh());
        assertEquals(EntitlementState.UNKNOWN, EntitlementResolver.preserveOnFailedQuery(null).getEntitlement());
    }

    @Test
    public void onlyUnacknowledgedPurchasesOfProAreAcknowledged() {
        // Only a PURCHASED Pro purchase that is not yet acknowledged qualifies, whether suspended
        // or not; pending, already acknowledged, other-product and null facts are all refused.
        assertTrue(EntitlementResolver.shouldAcknowledge(pro(PurchaseStatus.PURCHASED, true, false, true)));
        assertFalse(EntitlementResolver.shouldAcknowledge(pro(PurchaseStatus.PURCHASED, false, true, true)));
        assertFalse(EntitlementResolver.shouldAcknowledge(pro(PurchaseStatus.PENDING, false, false, true)));
        assertFalse(EntitlementResolver.shouldAcknowledge(
                new PurchaseFact("other_product", PurchaseStatus.PURCHASED, false, false, true)));
        assertFalse(EntitlementResolver.shouldAcknowledge(null));
    }
}
