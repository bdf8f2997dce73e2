// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

/** An audio source; it only keeps the audio path it is given. */
public class AudioSource {
    volatile int audioPath;
    volatile boolean disposed;

    AudioSource() {
    }

    public void setCurrentAudioPath(int path) {
        audioPath = path;
    }

    /**
     * Only sets a flag; WebRTC frees the native source.
     */
    public void dispose() {
        disposed = true;
    }
}
