/*
 * Bridges Capacitor JS calls to a Google Play Billing repository: load obtains the repository,
 * registers this plugin as its observer and starts it, and the activity hooks forward resume and
 * pause to it. Each plugin method either resolves at once with the current snapshot or hands the
 * repository a PluginResult that settles the call when the work finishes. Every snapshot, whether
 * returned to a call or pushed as an event, is converted by toJs into the same JSON shape.
 */
package rentelor.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import rentelor.app.billing.BillingOffer;
import rentelor.app.billing.EntitlementSnapshot;
import rentelor.app.billing.PlayBillingRepository;

/**
 * Registered with Capacitor as "RentelorBilling". JS receives "entitlementChanged" events pushed
 * from onEntitlementSnapshot.
 */
@CapacitorPlugin(name = "RentelorBilling")
public final class RentelorBillingPlugin extends Plugin implements PlayBillingRepository.Observer {
    private PlayBillingRepository repository;

    @Override
    public void load() {
        repository = PlayBillingRepository.getInstance(getContext());
        // Registration comes before start, so the plugin is already an observer when the
        // repository begins its work.
        repository.addObserver(this);
        repository.start();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Guards against a lifecycle hook arriving while repository is still unassigned.
        if (repository != null) {
            repository.onResume();
        }
    }

    @Override
    protected void handleOnPause() {
        if (repository != null) {
            repository.onPause();
        }
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        if (repository != null) {
            // Pausing and then detaching means the repository stops pushing snapshots into a
            // plugin that is being torn down.
            repository.onPause();
            repository.removeObserver(this);
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Resolves with the cached snapshot. There is no null check, so this depends on load
        // having run.
        call.resolve(toJs(repository.getSnapshot()));
    }

    @PluginMethod
    public void refresh(PluginCall call) {
        repository.refresh(new PluginResult(call));
    }

    @PluginMethod
    public void restorePurchases(PluginCall call) {
        repository.restorePurchases(new PluginResult(call));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String basePlanId = call.getString("basePlanId");
        // A null or empty id is rejected with INVALID_BASE_PLAN before the repository is touched.
        if (basePlanId == null || basePlanId.isEmpty()) {
            call.reject("A base plan is required.", "INVALID_BASE_PLAN");
            return;
        }

        repository.purchase(getActivity(), basePlanId, new PluginResult(call));
    }

    @PluginMethod
    public void manageSubscription(PluginCall call) {
        repository.manageSubscription(getActivity(), new PluginResult(call));
    }

    @Override
    public void onEntitlementSnapshot(EntitlementSnapshot snapshot) {
        notifyListeners("entitlementChanged", toJs(snapshot));
    }

    /**
     * The entitlement is sent as its enum constant name. Each offer becomes an object with three
     * fields, and an empty offer list yields an empty array.
     */
    private static JSObject toJs(EntitlementSnapshot snapshot) {
        JSObject result = new JSObject();
        result.put("entitlement", snapshot.getEntitlement().name());
        result.put("billingAvailable", snapshot.isBillingAvailable());
        result.put("fresh", snapshot.isFresh());
        result.put("productAvailable", snapshot.isProductAvailable());
        result.put("billingStatus", snapshot.getBillingStatus());
        result.put("lifecycle", snapshot.getLifecycle());
        result.put("canManageSubscription", snapshot.canManageSubscription());

        JSArray offers = new JSArray();
        for (BillingOffer offer : snapshot.getOffers()) {
            JSObject item = new JSObject();
            item.put("basePlanId", offer.getBasePlanId());
            item.put("formattedPrice", offer.getFormattedPrice());
            item.put("billingPeriod", offer.getBillingPeriod());
            offers.put(item);
        }
        result.put("offers", offers);
        return result;
    }

    /**
     * Wraps exactly one call. A failure still passes the snapshot as reject data, so JS receives
     * the current state together with the error code.
     */
    private static final class PluginResult implements PlayBillingRepository.ResultCallback {
        private final PluginCall call;

        private PluginResult(PluginCall call) {
            this.call = call;
        }

        @Override
        public void onSuccess(EntitlementSnapshot snapshot) {
            call.resolve(RentelorBillingPlugin.toJs(snapshot));
        }

        @Override
        public void onFailure(String code, EntitlementSnapshot snapshot) {
            call.reject("Google Play Billing operation failed.", code, RentelorBillingPlugin.toJs(snapshot));
        }
    }
}
