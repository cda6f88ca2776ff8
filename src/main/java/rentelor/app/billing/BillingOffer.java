/*
 * Immutable value holder pairing a base plan id with its display-ready price text and billing
 * period string; each field is set once in the constructor and afterwards only read.
 */
package rentelor.app.billing;

public final class BillingOffer {
    private final String basePlanId;
    private final String formattedPrice;
    private final String billingPeriod;

    public BillingOffer(String basePlanId, String formattedPrice, String billingPeriod) {
        this.basePlanId = basePlanId;
        this.formattedPrice = formattedPrice;
        this.billingPeriod = billingPeriod;
    }

    public String getBasePlanId() {
        return basePlanId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }
}
