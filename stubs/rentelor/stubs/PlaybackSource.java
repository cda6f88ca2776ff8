package rentelor.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for what other apps play on the device, as the audio that playback capture reads:
 * the bytes given (16-bit mono 48 kHz PCM), then a blocking read with nothing new.
 */
public final class PlaybackSource implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private int position;

    public PlaybackSource(byte[] pcm) {
        this.pcm = pcm;
    }

    /** Makes this the source of every AudioRecord from now on. */
    public PlaybackSource play() {
        ShadowAudioRecord.setSourceProvider(record -> this);
        return this;
    }

    /** True once a capture has read all the bytes. */
    public synchronized boolean played() {
        return position >= pcm.length;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count = Math.min(sizeInBytes, pcm.length - position);
        if (count <= 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        System.arraycopy(pcm, position, audioData, offsetInBytes, count);
        position += count;
        return count;
    }
}
