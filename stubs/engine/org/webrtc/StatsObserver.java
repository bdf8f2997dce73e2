// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

/** Receives the result of PeerConnection.getStats on the engine thread. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
