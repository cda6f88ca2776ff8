package rentelor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor plugin facade for the MediaProjection-backed system-audio capture
 * on Android 10+.
 *
 * <p>The on-device capture loop runs inside {@link SystemAudioCaptureService}
 * (a foreground service).
 *
 * PCM payloads are base64-encoded 16-bit PCM, MONO, 48kHz.
 */
@CapacitorPlugin(
    name = "SystemAudio",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        ),
    }
)
public class SystemAudioPlugin extends Plugin {

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject res = new JSObject();
        // Matches the service's own API 29 requirement. Older releases report false rather than
        // rejecting.
        res.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        call.resolve(res);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("System audio capture requires Android 10 (API 29) or newer.");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Playback capture needs RECORD_AUDIO. The same call resumes in afterMicPermission
            // once the user answers.
            requestPermissionForAlias("microphone", call, "afterMicPermission");
            return;
        }
        launchProjection(call);
    }

    @PermissionCallback
    private void afterMicPermission(PluginCall call) {
        // Re-checked because the user may deny the prompt.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone permission is required to capture system audio.");
            return;
        }
        launchProjection(call);
    }

    private void launchProjection(PluginCall call) {
        MediaProjectionManager mpm =
            (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            call.reject("MediaProjection is unavailable on this device.");
            return;
        }
        Intent screenCapture = mpm.createScreenCaptureIntent();
        // Shows the system consent screen. The result arrives in onProjectionResult with the same
        // call.
        startActivityForResult(call, screenCapture, "onProjectionResult");
    }

    @ActivityCallback
    private void onProjectionResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancel or missing data rejects. No service is started and no start is marked pending.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("System audio permission denied.");
            return;
        }
        // Bound before the service starts so its earliest events, including init failures, reach
        // this plugin.
        SystemAudioCaptureService.bind(this);
        Intent serviceIntent = new Intent(getContext(), SystemAudioCaptureService.class);
        serviceIntent.setAction(SystemAudioCaptureService.ACTION_START);
        serviceIntent.putExtra(SystemAudioCaptureService.EXTRA_RESULT_CODE, result.getResultCode());
        serviceIntent.putExtra(SystemAudioCaptureService.EXTRA_RESULT_DATA, result.getData());
        // Mark intent as issued BEFORE startForegroundService() so a superseding
        // stop() can claim responsibility for service termination.
        SystemAudioCaptureService.noteStartIssued();
        ContextCompat.startForegroundService(getContext(), serviceIntent);
        // Resolves once the start is issued, not when audio flows. Setup failures arrive later as
        // "captureEnded".
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Claiming the flag cancels a start the service has not yet taken. The service then finds
        // nothing to claim and stops itself.
        if (!SystemAudioCaptureService.claimPendingStart()) {
            // No pending start: the service is either running or about to finish.
            // Send a stop command to be safe.
            Intent serviceIntent = new Intent(getContext(), SystemAudioCaptureService.class);
            getContext().stopService(serviceIntent);
        }
        // Unbinding drops any events the service still posts.
        SystemAudioCaptureService.bind(null);
        call.resolve();
    }
    /** Called by the service when a PCM chunk is ready. */
    void emitPcm(String base64) {
        JSObject data = new JSObject();
        data.put("data", base64);
        notifyListeners("pcm", data);
    }

    /** Called by the service when the projection stops or fails. */
    void emitCaptureEnded(String reason) {
        JSObject data = new JSObject();
        data.put("reason", reason);
        notifyListeners("captureEnded", data);
    }
}
