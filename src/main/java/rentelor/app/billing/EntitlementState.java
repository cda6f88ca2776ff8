/*
 * Entitlement values; UNKNOWN is the only non-durable one.
 */
package rentelor.app.billing;

public enum EntitlementState {
    UNKNOWN,
    FREE,
    PRO,
    PENDING;

    public boolean isDurable() {
        return this == FREE || this == PRO || this == PENDING;
    }

    /**
     * Exact, case-sensitive name match; any other value, null included, becomes UNKNOWN.
     */
    public static EntitlementState fromStableCache(String value) {
        if (PRO.name().equals(value)) return PRO;
        if (FREE.name().equals(value)) return FREE;
        if (PENDING.name().equals(value)) return PENDING;
        return UNKNOWN;
    }
}
