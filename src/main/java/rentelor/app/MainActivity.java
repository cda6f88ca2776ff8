/*
 * Registers the billing and system audio plugins before the Capacitor bridge activity's own
 * onCreate runs, so the bridge starts with both.
 */
package rentelor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RentelorBillingPlugin.class);
        registerPlugin(SystemAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
