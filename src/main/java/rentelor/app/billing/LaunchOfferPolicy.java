package rentelor.app.billing;

final class LaunchOfferPolicy {
    private LaunchOfferPolicy() {}

    // Only "monthly" (P1M) and "annual" (P1Y) plans qualify, and the period must match the plan.
    static boolean accepts(String expectedBasePlan, String offerToken,
                           int recurringPricingPhaseCount, boolean freeTrialPhase,
                           boolean paused, String offerDurationPeriod) {
        // Plan names map to ISO-8601 durations; any other name, including null, is rejected before
        // the offer fields are checked.
        String expectedDurationPeriod;
        if ("monthly".equals(expectedBasePlan)) {
            expectedDurationPeriod = "P1M";
        } else if ("annual".equals(expectedBasePlan)) {
            expectedDurationPeriod = "P1Y";
        } else {
            return false;
        }

        return offerToken == null
            && recurringPricingPhaseCount == 1
            && freeTrialPhase
            && !paused
            && expectedDurationPeriod.equals(offerDurationPeriod);
    }
}
