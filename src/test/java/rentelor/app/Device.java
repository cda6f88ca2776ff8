package rentelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rentelor.app.billing.PlayBillingRepository;
import rentelor.stubs.ConsentToken;
import rentelor.stubs.PlaybackSource;
import rentelor.stubs.ShadowDeviceWebView;

/**
 * Plays, for the tests and the start, what surrounds the app on a phone: the web page, which posts
 * plugin calls to the bridge's "androidBridge" interface as Capacitor's JavaScript does and hears
 * every script the bridge runs in it; the user, who answers the microphone prompt and the capture
 * consent screen; and Android, which runs the services that the app starts and stops.
 */
final class Device {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    boolean grantMicrophone = true;
    boolean consent = true;
    /** What the consent screen hands back; null for a consent that carries none. */
    ConsentToken token = new ConsentToken();
    /** The address of each activity the app opened, other than the consent screen. */
    final List<String> opened = new ArrayList<>();
    ServiceController<SystemAudioCaptureService> service;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final Application application = RuntimeEnvironment.getApplication();
    private final MessageHandler bridge;
    private final PlaybackSource playback;
    private ShadowActivity.PermissionsRequest answeredPermission;
    private int callbacks;
    private int startId;

    Device() {
        this(new byte[0]);
    }

    /** Starts the app, with pcm as what other apps play. */
    Device(byte[] pcm) {
        resetStatics();
        playback = new PlaybackSource(pcm).play();
        ShadowDeviceWebView.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowWebView webView = Shadow.extract(activity.getBridge().getWebView());
        bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        settle();
    }

    /** Static state outlives a test in Robolectric's sandbox: each run starts without it. */
    static void resetStatics() {
        try {
            Field instance = PlayBillingRepository.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SystemAudioCaptureService.claimPendingStart();
        SystemAudioCaptureService.bind(null);
    }

    /** Posts one plugin call as the page does, lets it run, and returns its callbackId. */
    String call(String plugin, String method, String options) throws JSONException {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        bridge.postMessage(message.toString());
        settle();
        return callbackId;
    }

    String listen(String plugin, String eventName) throws JSONException {
        return call(plugin, "addListener", new JSONObject().put("eventName", eventName).toString());
    }

    /** Every message the bridge sent the page, in order. */
    List<JSONObject> messages() throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (String script : ShadowDeviceWebView.SCRIPTS) {
            if (script.startsWith(FROM_NATIVE)) {
                result.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return result;
    }

    /** The messages for one call: its reply, or each event of a listener. */
    List<JSONObject> messages(String callbackId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (callbackId.equals(message.optString("callbackId"))) result.add(message);
        }
        return result;
    }

    JSONObject reply(String callbackId) throws JSONException {
        List<JSONObject> replies = messages(callbackId);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Gives the device a browser for https links. */
    void installBrowser() throws PackageManager.NameNotFoundException {
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * Runs the bridge's threads and the main looper, answers as the user and Android, and waits
     * until the page has heard nothing new for a while and a running capture has read all that plays.
     */
    void settle() {
        int quiet = 0;
        for (int round = 0; quiet < 5 && round < 1000; round++) {
            int heard = ShadowDeviceWebView.SCRIPTS.size();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = answer();
            boolean capturing = service != null && !playback.played();
            quiet = acted || capturing || ShadowDeviceWebView.SCRIPTS.size() != heard ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean answer() {
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        if (request != null && request != answeredPermission) {
            answeredPermission = request;
            int[] results = new int[request.requestedPermissions.length];
            ShadowApplication app = shadowOf(application);
            if (grantMicrophone) {
                app.grantPermissions(request.requestedPermissions);
            } else {
                app.denyPermissions(request.requestedPermissions);
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        Intent started = screen.getNextStartedActivity();
        if (started != null) {
            MediaProjectionManager projections = application.getSystemService(MediaProjectionManager.class);
            if (started.filterEquals(projections.createScreenCaptureIntent())) {
                answerConsent(screen, started);
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                opened.add(started.getDataString());
            }
            return true;
        }
        return runServices();
    }

    private void answerConsent(ShadowActivity screen, Intent consentScreen) {
        if (!consent) {
            screen.receiveResult(consentScreen, Activity.RESULT_CANCELED, null);
            return;
        }
        Intent data = new Intent();
        if (token != null) {
            Bundle extras = new Bundle();
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
            data.putExtras(extras);
        }
        screen.receiveResult(consentScreen, Activity.RESULT_OK, data);
    }

    private boolean runServices() {
        ShadowApplication app = shadowOf(application);
        Intent start = app.getNextStartedService();
        if (start != null) {
            service = service == null
                    ? Robolectric.buildService(SystemAudioCaptureService.class, start).create()
                    : service.withIntent(start);
            service.startCommand(0, ++startId);
            return true;
        }
        boolean stopped = app.getNextStoppedService() != null
                || service != null && shadowOf(service.get()).isStoppedBySelf();
        if (stopped && service != null) {
            service.destroy();
            service = null;
            return true;
        }
        return false;
    }
}
