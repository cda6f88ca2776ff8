/*
 * Starts the app under Robolectric and makes one call to each plugin through the bridge, so a
 * plugin missing from the bridge fails the test.
 */
package rentelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        Device device = new Device();

        JSONObject supported = device.reply(device.call("SystemAudio", "isSupported", "{}"));
        assertTrue(supported.getBoolean("success"));
        assertTrue(supported.getJSONObject("data").getBoolean("supported"));

        // getState replies with the current snapshot; with no purchase owned it reads FREE, and
        // the catalog read at start offers two base plans.
        JSONObject state = device.reply(device.call("RentelorBilling", "getState", "{}"));
        assertTrue(state.getBoolean("success"));
        assertEquals("FREE", state.getJSONObject("data").getString("entitlement"));
        assertEquals(2, state.getJSONObject("data").getJSONArray("offers").length());
    }
}
