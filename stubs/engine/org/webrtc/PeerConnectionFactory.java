// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.List;

/** Creates streams, sources, tracks and peer connections. */
public class PeerConnectionFactory {
    public PeerConnectionFactory() {
    }

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration, Object renderEglContext) {
        return true;
    }

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo) {
        return true;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * ICE servers and constraints are ignored here; the library's factory configures the
     * connection from them.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, MediaConstraints constraints,
            PeerConnection.Observer observer) {
        return createPeerConnection(config.iceServers, constraints, observer);
    }

    /** Nothing native to free; the objects it made stay usable until disposed themselves. */
    public void dispose() {
    }
}
