package rentelor.app;

import com.android.billingclient.api.PlayStoreBillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import rentelor.stubs.ShadowDeviceWebView;

/**
 * The app's start, run only when named (see README): launches MainActivity under Robolectric and
 * plays the page with the calls file -Dcalls, one "Plugin method {options}" a line ("system
 * stopProjection" stops the capture as the user would from the system). -Dcatalog names Play's
 * catalog, -Dpcm what other apps play, -Dmicrophone=deny and -Dconsent=cancel the user's answers.
 * Prints each call, every script the bridge runs in the page, and each address the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int printed;
    private int openedPrinted;

    @Test
    public void run() throws Exception {
        PlayStoreBillingClient.catalogPath = System.getProperty("catalog", PlayStoreBillingClient.catalogPath);
        String pcm = System.getProperty("pcm");
        Device device = new Device(pcm == null ? new byte[0] : Files.readAllBytes(Paths.get(pcm)));
        device.grantMicrophone = !"deny".equals(System.getProperty("microphone"));
        device.consent = !"cancel".equals(System.getProperty("consent"));
        device.installBrowser();
        print(device);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (parts[0].equals("system") && parts[1].equals("stopProjection")) {
                device.token.stop();
                device.settle();
            } else {
                device.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            }
            print(device);
        }
    }

    private void print(Device device) {
        List<String> scripts = ShadowDeviceWebView.SCRIPTS;
        for (; printed < scripts.size(); printed++) System.out.println("< " + scripts.get(printed));
        for (; openedPrinted < device.opened.size(); openedPrinted++) {
            System.out.println("opened " + device.opened.get(openedPrinted));
        }
    }
}
