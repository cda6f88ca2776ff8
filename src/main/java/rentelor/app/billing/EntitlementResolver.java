/*
 * Turns a list of purchase records into an entitlement Resolution. Entries whose product id is not
 * PRO_PRODUCT_ID are ignored throughout. A successful query gives a fresh result ranked by
 * purchase state. A failed query keeps the caller's current state but marks it stale.
 * shouldAcknowledge is a separate per-purchase check that needs no prior call.
 */
package rentelor.app.billing;

import java.util.Collections;
import java.util.List;

public final class EntitlementResolver {
    public static final String PRO_PRODUCT_ID = "rentelor_pro";

    public enum PurchaseStatus { PURCHASED, PENDING, UNKNOWN }

    /**
     * Plain input record; status together with the suspended flag decides which bucket
     * resolveSuccessfulQuery puts an entry in.
     */
    public static final class PurchaseFact {
        private final String productId;
        private final PurchaseStatus status;
        private final boolean suspended;
        private final boolean acknowledged;
        private final boolean autoRenewing;

        public PurchaseFact(String productId, PurchaseStatus status, boolean suspended, boolean acknowledged, boolean autoRenewing) {
            this.productId = productId;
            this.status = status;
            this.suspended = suspended;
            this.acknowledged = acknowledged;
            this.autoRenewing = autoRenewing;
        }

        public String getProductId() { return productId; }
        public PurchaseStatus getStatus() { return status; }
        public boolean isSuspended() { return suspended; }
        public boolean isAcknowledged() { return acknowledged; }
        public boolean isAutoRenewing() { return autoRenewing; }
    }

    /**
     * The constructor is private, so only the resolver's static methods build these; lifecycle is
     * a free-form label, not an enum.
     */
    public static final class Resolution {
        private final EntitlementState entitlement;
        private final String lifecycle;
        private final boolean fresh;
        private final boolean hasRelevantPurchase;

        private Resolution(EntitlementState entitlement, String lifecycle, boolean fresh, boolean hasRelevantPurchase) {
            this.entitlement = entitlement;
            this.lifecycle = lifecycle;
            this.fresh = fresh;
            this.hasRelevantPurchase = hasRelevantPurchase;
        }

        public EntitlementState getEntitlement() { return entitlement; }
        public String getLifecycle() { return lifecycle; }
        public boolean isFresh() { return fresh; }
        public boolean hasRelevantPurchase() { return hasRelevantPurchase; }
    }

    private EntitlementResolver() { }

    // An active purchase wins over a pending one, and a pending one over a suspended one.
    public static Resolution resolveSuccessfulQuery(List<PurchaseFact> purchases) {
        boolean hasActive = false;
        boolean hasPending = false;
        boolean hasSuspended = false;
        // ORed over every active entry, so a single auto-renewing active purchase is enough to
        // report ACTIVE_OR_GRACE.
        boolean activeAutoRenew = false;
        // Set for every non-null Pro entry, including ones with UNKNOWN status that match none of
        // the buckets below.
        boolean hasRelevantPurchase = false;

        for (PurchaseFact purchase : purchases) {
            // Null entries are skipped, but the list itself must be non-null because the loop
            // dereferences it.
            if (purchase == null || !PRO_PRODUCT_ID.equals(purchase.getProductId())) continue;
            hasRelevantPurchase = true;
            if (purchase.getStatus() == PurchaseStatus.PURCHASED && !purchase.isSuspended()) {
                hasActive = true;
                activeAutoRenew |= purchase.isAutoRenewing();
            } else if (purchase.getStatus() == PurchaseStatus.PENDING) {
                hasPending = true;
            } else if (purchase.getStatus() == PurchaseStatus.PURCHASED && purchase.isSuspended()) {
                hasSuspended = true;
            }
        }

        if (hasActive) {
            // Example: one PURCHASED, unsuspended, non-renewing entry plus one PENDING entry gives
            // PRO with CANCELED_ENTITLED, since active wins.
            return new Resolution(EntitlementState.PRO, activeAutoRenew ? "ACTIVE_OR_GRACE" : "CANCELED_ENTITLED", true, true);
        }
        if (hasPending) return new Resolution(EntitlementState.PENDING, "PENDING", true, true);
        if (hasSuspended) return new Resolution(EntitlementState.FREE, "SUSPENDED", true, true);
        // Reached with no Pro entries, giving hasRelevantPurchase false, or with only
        // UNKNOWN-status Pro entries, giving true.
        return new Resolution(EntitlementState.FREE, "NONE", true, hasRelevantPurchase);
    }

    /**
     * The empty-list case always yields FREE, NONE, fresh, and no relevant purchase.
     */
    public static Resolution resolveSuccessfulQuery() {
        return resolveSuccessfulQuery(Collections.<PurchaseFact>emptyList());
    }

    public static Resolution preserveOnFailedQuery(EntitlementState current) {
        // A null current state becomes UNKNOWN; the result is never fresh and never reports a
        // relevant purchase.
        return new Resolution(current == null ? EntitlementState.UNKNOWN : current, "STALE", false, false);
    }

    /**
     * The suspended flag is not checked, so an unacknowledged, suspended PURCHASED Pro entry still
     * qualifies, while PENDING never does.
     */
    public static boolean shouldAcknowledge(PurchaseFact purchase) {
        return purchase != null
            && PRO_PRODUCT_ID.equals(purchase.getProductId())
            && purchase.getStatus() == PurchaseStatus.PURCHASED
            && !purchase.isAcknowledged();
    }
}
