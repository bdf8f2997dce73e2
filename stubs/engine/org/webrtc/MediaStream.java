// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.LinkedList;

/** A labelled group of audio and video tracks. */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** Disposes the tracks (they stop producing and rendering); the lists keep them. */
    public void dispose() {
        // WebRTC also removes each track from the lists.
        for (AudioTrack track : audioTracks.toArray(new AudioTrack[0])) {
            track.dispose();
        }
        for (VideoTrack track : videoTracks.toArray(new VideoTrack[0])) {
            track.dispose();
        }
    }
}
