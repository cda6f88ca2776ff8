/*
 * Immutable bundle of entitlement state, billing availability, freshness, product availability,
 * status text, lifecycle label, offers and a manage-subscription flag, built in one constructor
 * call and then only read.
 */
package rentelor.app.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntitlementSnapshot {
    private final EntitlementState entitlement;
    private final boolean billingAvailable;
    private final boolean fresh;
    private final boolean productAvailable;
    private final String billingStatus;
    private final String lifecycle;
    private final List<BillingOffer> offers;
    private final boolean canManageSubscription;

    public EntitlementSnapshot(EntitlementState entitlement, boolean billingAvailable,
                               boolean fresh, boolean productAvailable, String billingStatus,
                               String lifecycle, List<BillingOffer> offers, boolean canManageSubscription) {
        this.entitlement = entitlement;
        this.billingAvailable = billingAvailable;
        this.fresh = fresh;
        this.productAvailable = productAvailable;
        this.billingStatus = billingStatus;
        this.lifecycle = lifecycle;
        // The list is copied and then wrapped, so later changes to the caller's list are not seen
        // and getOffers returns a list that cannot be modified. A null offers argument throws
        // NullPointerException from the ArrayList constructor.
        this.offers = Collections.unmodifiableList(new ArrayList<BillingOffer>(offers));
        this.canManageSubscription = canManageSubscription;
    }

    public EntitlementState getEntitlement() { return entitlement; }
    public boolean isBillingAvailable() { return billingAvailable; }
    public boolean isFresh() { return fresh; }
    public boolean isProductAvailable() { return productAvailable; }
    public String getBillingStatus() { return billingStatus; }
    public String getLifecycle() { return lifecycle; }
    public List<BillingOffer> getOffers() { return offers; }
    public boolean canManageSubscription() { return canManageSubscription; }
}
