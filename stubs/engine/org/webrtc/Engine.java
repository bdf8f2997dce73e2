// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The one shared daemon engine thread (FIFO) plus the media clock that runs on it. */
final class Engine {
    static final long TICK_MS = 100;

    private static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-media-engine");
        t.setDaemon(true);
        return t;
    });

    // Touched on the engine thread only.
    private static final Set<PeerConnection> connected = new LinkedHashSet<>();
    private static final Set<VideoTrack> rendering = new LinkedHashSet<>();
    private static ScheduledFuture<?> clock;
    private static long lastTick;

    private Engine() {
    }

    /** Queues work on the engine thread; never blocks the caller. */
    static void post(Runnable work) {
        THREAD.execute(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    static void addConnected(PeerConnection pc) {
        connected.add(pc);
        startClock();
    }

    static void removeConnected(PeerConnection pc) {
        connected.remove(pc);
    }

    static void addRendering(VideoTrack track) {
        rendering.add(track);
        startClock();
    }

    private static void startClock() {
        if (clock == null) {
            lastTick = System.nanoTime();
            clock = THREAD.scheduleAtFixedRate(Engine::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static void tick() {
        try {
            long ms = (System.nanoTime() - lastTick) / 1_000_000;
            lastTick += ms * 1_000_000;
            for (PeerConnection pc : new ArrayList<>(connected)) {
                pc.countMedia(ms);
            }
            rendering.removeIf(track -> !track.pumpFrame());
            if (connected.isEmpty() && rendering.isEmpty()) {
                clock.cancel(false);
                clock = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
