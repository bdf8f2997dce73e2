// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track. A local one produces frames while enabled and its source is live; a remote one
 * mirrors the other side's track while the link is connected. Renderers get a frame per engine tick.
 */
public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final VideoTrack origin;
    private final PeerConnection owner;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        this(id, source, null, null);
    }

    /** A remote track on owner mirroring the other side's origin track. */
    VideoTrack(VideoTrack origin, PeerConnection owner) {
        this(origin.id, origin.source, origin, owner);
    }

    private VideoTrack(String id, VideoSource source, VideoTrack origin, PeerConnection owner) {
        super(id);
        this.source = source;
        this.origin = origin;
        this.owner = owner;
    }

    public void addRenderer(VideoRenderer renderer) {
        if (disposed || renderer == null) {
            return;
        }
        renderers.add(renderer);
        Engine.post(() -> Engine.addRendering(this));
    }

    /**
     * This only drops the renderer; the library's version also disposes it.
     */
    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    void dispose() {
        super.dispose();
        renderers.clear();
    }

    /** Engine thread: whether this track carries frames now. */
    boolean producing() {
        if (disposed || !enabled() || source == null) {
            return false;
        }
        if (origin != null) {
            return owner.isConnected() && origin.producing();
        }
        return source.live();
    }

    /** Engine thread: hands one frame to every renderer; false once nothing is left to render. */
    boolean pumpFrame() {
        if (disposed || renderers.isEmpty()) {
            return false;
        }
        if (producing()) {
            VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(source.width, source.height, source.rotation());
            for (VideoRenderer renderer : renderers) {
                try {
                    renderer.callbacks.renderFrame(frame);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
