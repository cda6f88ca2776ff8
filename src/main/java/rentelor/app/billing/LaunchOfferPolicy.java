/*
 * Package-private check deciding whether an offer's pricing details form a plain monthly or annual
 * plan.
 */
package rentelor.app.billing;

final class LaunchOfferPolicy {
    private LaunchOfferPolicy() {}

    // Only "monthly" (P1M) and "annual" (P1Y) plans qualify, and the period must match the plan.
    static boolean accepts(String expectedBasePlan, String offerId,
                           int pricingPhaseCount, boolean infiniteRecurring,
                           boolean installmentPlan, String billingPeriod) {
        String expectedBillingPeriod;
        if ("monthly".equals(expectedBasePlan)) {
            expectedBillingPeriod = "P1M";
        } else if ("annual".equals(expectedBasePlan)) {
            expectedBillingPeriod = "P1Y";
        } else {
            return false;
        }

        // Requires no offer id, exactly one phase that recurs without end, and no installment
        // plan. For example, annual with P1Y and one infinite phase passes, while annual with P1M
        // fails.
        return offerId == null
            && pricingPhaseCount == 1
            && infiniteRecurring
            && !installmentPlan
            && expectedBillingPeriod.equals(billingPeriod);
    }
}
