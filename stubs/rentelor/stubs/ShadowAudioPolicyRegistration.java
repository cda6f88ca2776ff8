package rentelor.stubs;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the device's audio service where it registers an audio policy, which playback
 * capture needs (Robolectric's audio service answers null there). It registers the policy and
 * answers SUCCESS, and unregisters it again; the rest is Robolectric's ShadowAudioManager.
 */
@Implements(AudioManager.class)
public class ShadowAudioPolicyRegistration extends ShadowAudioManager {
    private static int registrations;

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture-" + (++registrations));
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
        policy.setRegistration(null);
    }
}
