/*
 * Runs Android 10+ playback capture inside a foreground service. A start intent carrying the
 * MediaProjection consent result promotes the service to foreground, obtains the projection,
 * builds an AudioRecord that matches only media, game and unknown usages, and starts a reader
 * thread. That thread reads 16-bit mono 48 kHz PCM in fixed chunks, base64-encodes each one and
 * posts it to the main thread for the plugin held in a static weak reference. A static
 * pending-start flag is set by the plugin before startForegroundService and consumed once, either
 * by onStartCommand or by the plugin's stop. Whichever consumes it decides who ends the service.
 */
package rentelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service hosting the {@link MediaProjection}-driven capture loop.
 *
 * <p>All platform-specific lifecycle handling lives here. The Capacitor
 * plugin only needs to start/stop us and forward PCM events to JS.
 */
public class SystemAudioCaptureService extends Service {

    /**
     * Shared with SystemAudioPlugin, which builds the start intent with these keys.
     */
    static final String ACTION_START = "rentelor.app.CAPTURE_START";
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";

    private static final String CHANNEL_ID = "system_audio_capture";
    private static final int NOTIFICATION_ID = 61664;
    /**
     * One chunk is 2048 samples: 4096 bytes at 16-bit mono, about 42.7 ms at 48000 Hz.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHUNK_SAMPLES = 2048;

    /**
     * Posts PCM and end events to the main thread, and also receives the projection's stop
     * callback.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaProjection projection;
    private AudioRecord record;
    private Thread thread;
    /**
     * Written by onDestroy on the main thread and read by the reader thread on every iteration.
     */
    private volatile boolean capturing = false;

    /**
     * Static so separate plugin and service instances can meet here. Being weak, it does not keep
     * the plugin alive, and bind(null) from stop makes queued events drop.
     */
    private static WeakReference<SystemAudioPlugin> pluginRef = new WeakReference<>(null);
    private static final AtomicBoolean startPending = new AtomicBoolean(false);

    static void bind(SystemAudioPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    static void noteStartIssued() {
        startPending.set(true);
    }

    static boolean claimPendingStart() {
        // Atomically consumes the pending-start flag; true only for the first caller after it was set.
        return startPending.compareAndSet(true, false);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // If stop() already consumed the flag, no start is pending and the service only stops
        // itself.
        if (intent == null || !ACTION_START.equals(intent.getAction())
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Even for stray early returns, callers may have issued startForegroundService(); promote.
            if (claimPendingStart()) {
                startForegroundNotification();
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // We must post the foreground notification BEFORE doing anything else.
        startForegroundNotification();
        // Also false when the plugin's stop() consumed the flag first. In that case the service
        // has just gone foreground and now stops itself.
        if (!claimPendingStart()) {
            // Plugin says we were not asked to start — assume a stray intent.
            stopSelf();
            return START_NOT_STICKY;
        }
        @SuppressWarnings("deprecation")
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
        @SuppressWarnings("deprecation")
        Intent resultData = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        try {
            beginCapture(resultCode, resultData);
        } catch (Exception ex) {
            notifyEnded("capture-init-failed: " + ex.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startForegroundNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is recreated on every call, and re-creating an existing channel leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "System Audio Capture",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        Notification notification = builder
            .setContentTitle("Rentelor")
            .setContentText("Capturing system audio")
            .setSmallIcon(R.drawable.ic_stat_rentelor)
            .setOngoing(true)
            .build();
        // From Q the mediaProjection foreground type is passed, which the projection obtained later
        // in beginCapture relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void beginCapture(int resultCode, Intent resultData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            stopSelf();
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            notifyEnded("no-projection-manager");
            stopSelf();
            return;
        }
        projection = mpm.getMediaProjection(resultCode, resultData);
        if (projection == null) {
            notifyEnded("no-projection");
            stopSelf();
            return;
        }
        // The callback runs on the main handler. It ends capture through stopSelf, which leads to
        // the cleanup in onDestroy.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                notifyEnded("projection-stopped");
                stopSelf();
            }
        }, main);
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build();
        int minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // CHUNK_SAMPLES * 8 = 16384 bytes, which holds four 4096-byte chunks. It is raised to the
        // platform minimum if that is larger.
        int bufferSize = Math.max(minBuffer, CHUNK_SAMPLES * 8);
        record = new AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setAudioPlaybackCaptureConfig(config)
            .build();
        record.startRecording();
        // Set before the thread starts, so the loop does not exit on its first check.
        capturing = true;
        thread = new Thread(this::readLoop, "SysAudioCapture");
        thread.start();
    }

    private void readLoop() {
        byte[] byteBuf = new byte[CHUNK_SAMPLES * 2];
        while (capturing) {
            int read = record.read(byteBuf, 0, byteBuf.length);
            // The four listed error codes end the loop. A zero or any other non-positive result is
            // retried.
            if (read <= 0) {
                if (read == AudioRecord.ERROR_DEAD_OBJECT
                    || read == AudioRecord.ERROR_INVALID_OPERATION
                    || read == AudioRecord.ERROR_BAD_VALUE
                    || read == AudioRecord.ERROR) {
                    break;
                }
                continue;
            }
            // A partial read is copied to its exact length so the payload holds only valid bytes.
            // A full read reuses the buffer, because encoding finishes before the next read
            // overwrites it.
            byte[] slice = read == byteBuf.length ? byteBuf : Arrays.copyOf(byteBuf, read);
            final String b64 = Base64.encodeToString(slice, Base64.NO_WRAP);
            // Only the immutable string is posted, because the byte buffer is reused by the next
            // read.
            main.post(() -> {
                // The reference is read when the task runs, so chunks queued after stop's
                // bind(null) are discarded.
                SystemAudioPlugin p = pluginRef.get();
                if (p != null) p.emitPcm(b64);
            });
        }
    }

    private void notifyEnded(String reason) {
        main.post(() -> {
            SystemAudioPlugin p = pluginRef.get();
            if (p != null) p.emitCaptureEnded(reason);
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the loop at its next check. The join waits at most 200 ms before
        // the recorder is stopped and released.
        capturing = false;
        if (thread != null) {
            try {
                thread.join(200);
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
        if (record != null) {
            // Each teardown step is wrapped separately, so a failure in one does not skip the
            // rest.
            try {
                record.stop();
            } catch (Exception ignored) {
            }
            try {
                record.release();
            } catch (Exception ignored) {
            }
            record = null;
        }
        if (projection != null) {
            try {
                projection.stop();
            } catch (Exception ignored) {
            }
            projection = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
