/*
 * Exercises the system audio plugin end to end. A start asks for the microphone and capture
 * consent, starts the capture service, and streams what other apps play to the page as pcm events.
 * Denials, stop, a stopped or missing projection, and stray service starts are each checked to end
 * without capture. Each test builds its own Device, whose answers to the permission and consent
 * prompts can be changed before a call, and the capture thread is found by its name to check that
 * it has ended.
 */
package rentelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SystemAudioJobsTest {
    /**
     * Set by every test, so the after-hook can reach any service that test left running.
     */
    private Device device;

    @After
    public void endCapture() {
        // Destroys a capture service left running, so it does not carry over into later tests.
        if (device.service != null) device.service.destroy();
    }

    private static byte[] playing(int size) {
        byte[] pcm = new byte[size];
        // A fixed seed makes the played bytes the same on each run.
        new Random(7).nextBytes(pcm);
        return pcm;
    }

    /**
     * The capture runs on a thread named SysAudioCapture, so it is looked up among all live
     * threads to check that it ended.
     */
    private static boolean captureThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("SysAudioCapture") && t.isAlive());
    }

    private static String eventData(JSONObject message, String key) throws Exception {
        return message.getJSONObject("data").getString(key);
    }

    @Test
    public void startSendsWhatOtherAppsPlayAsPcmEvents() throws Exception {
        byte[] pcm = playing(10_000);
        device = new Device(pcm);
        // The listener is added before start, so every pcm event carries its callbackId.
        String pcmListener = device.listen("SystemAudio", "pcm");

        assertTrue(device.reply(device.call("SystemAudio", "start", "{}")).getBoolean("success"));

        assertNotNull(device.service);
        // The capture runs as a foreground service that shows the app's notification icon.
        assertEquals(R.drawable.ic_stat_rentelor,
                shadowOf(device.service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        for (JSONObject event : device.messages(pcmListener)) {
            // Each event carries base64 PCM of at most 4096 bytes, and the chunks, joined in
            // order, must equal exactly what was played; 10,000 bytes therefore arrive as at least
            // three events.
            byte[] chunk = Base64.decode(eventData(event, "data"), Base64.DEFAULT);
            assertTrue(chunk.length <= 4096);
            heard.write(chunk);
        }
        assertArrayEquals(pcm, heard.toByteArray());
    }

    @Test
    public void startRejectsWhenTheMicrophoneIsDenied() throws Exception {
        device = new Device();
        // Changed after the Device is built; the microphone prompt is answered while the start
        // call settles.
        device.grantMicrophone = false;

        JSONObject reply = device.reply(device.call("SystemAudio", "start", "{}"));

        assertFalse(reply.getBoolean("success"));
        assertEquals("Microphone permission is required to capture system audio.",
                reply.getJSONObject("error").getString("message"));
        // The rejection comes before any service is started.
        assertNull(device.service);
    }

    @Test
    public void startRejectsWhenTheConsentIsCancelled() throws Exception {
        device = new Device();
        device.consent = false;

        JSONObject reply = device.reply(device.call("SystemAudio", "start", "{}"));

        assertFalse(reply.getBoolean("success"));
        assertEquals("System audio permission denied.", reply.getJSONObject("error").getString("message"));
        assertNull(device.service);
        // A cancelled consent screen leaves no service start issued at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void stopEndsTheCaptureAndItsEvents() throws Exception {
        device = new Device(playing(4096));
        device.listen("SystemAudio", "pcm");
        device.listen("SystemAudio", "captureEnded");
        device.call("SystemAudio", "start", "{}");
        // Counted after the capture has read all 4096 played bytes; stop must add exactly one
        // message, its own reply, so a stop the page asked for sends no captureEnded or further
        // pcm event.
        int heard = device.messages().size();

        assertTrue(device.reply(device.call("SystemAudio", "stop", "{}")).getBoolean("success"));

        assertNull(device.service);
        // Stop ends the projection and the capture thread as well as the service.
        assertTrue(device.token.isStopped());
        assertFalse(captureThreadAlive());
        assertEquals(heard + 1, device.messages().size());
    }

    @Test
    public void captureEndsWhenTheProjectionStopsOrIsMissing() throws Exception {
        device = new Device();
        String ended = device.listen("SystemAudio", "captureEnded");
        device.call("SystemAudio", "start", "{}");

        // Stopping the projection as the system would ends the capture with reason
        // projection-stopped, and the service goes away.
        device.token.stop();
        device.settle();

        List<JSONObject> events = device.messages(ended);
        assertEquals("projection-stopped", eventData(events.get(0), "reason"));
        assertNull(device.service);

        // A consent that hands back no projection token ends the start with reason no-projection
        // and leaves no service running.
        device.token = null;
        device.call("SystemAudio", "start", "{}");
        events = device.messages(ended);
        assertEquals("no-projection", eventData(events.get(events.size() - 1), "reason"));
        assertNull(device.service);
    }

    @Test
    public void aStartWithNothingPendingStopsWithoutCapture() throws Exception {
        device = new Device();
        // An intent with no action, started while no start is pending, makes the service stop
        // itself without going to the foreground.
        Intent stray = new Intent(device.activity, SystemAudioCaptureService.class);
        ServiceController<SystemAudioCaptureService> service =
                Robolectric.buildService(SystemAudioCaptureService.class, stray).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        // The plugin issued a start, then stop() claimed it before the service took it.
        SystemAudioCaptureService.noteStartIssued();
        device.call("SystemAudio", "stop", "{}");
        // Because stop claimed the pending start, it issued no stopService, and the start
        // delivered later finds nothing pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        Intent stale = new Intent(stray).setAction(SystemAudioCaptureService.ACTION_START)
                .putExtra(SystemAudioCaptureService.EXTRA_RESULT_CODE, -1);
        // Even with ACTION_START and a result code, a start with nothing pending stops itself, and
        // no capture thread starts.
        service = Robolectric.buildService(SystemAudioCaptureService.class, stale).create().startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(captureThreadAlive());
    }
}
