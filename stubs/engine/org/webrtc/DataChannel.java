// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A data channel. Channels of two linked PeerConnections pair by label and open when the link
 * connects; sent bytes reach the paired channel's observer in order on the engine thread.
 */
public class DataChannel {
    /**
     * This Init has no protocol or negotiated field, unlike WebRTC's.
     */
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;
    private final AtomicLong bufferedAmount = new AtomicLong();
    /** The paired channel on the other side; engine thread only. */
    DataChannel peer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return bufferedAmount.get();
    }

    /** Registering on a channel that is already open replays onStateChange. */
    public void registerObserver(Observer newObserver) {
        observer = newObserver;
        if (newObserver != null && state == State.OPEN) {
            Engine.post(() -> {
                if (observer == newObserver) {
                    newObserver.onStateChange();
                }
            });
        }
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** Copies data position..limit and queues it for the paired channel; false unless open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN || buffer == null || buffer.data == null) {
            return false;
        }
        ByteBuffer source = buffer.data.duplicate();
        byte[] copy = new byte[source.remaining()];
        source.get(copy);
        bufferedAmount.addAndGet(copy.length);
        // Delivered in memory to the paired channel; WebRTC sends over SCTP.
        Engine.post(() -> deliver(copy, buffer.binary));
        return true;
    }

    /** Closes this channel; the paired one is closed and told so. */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        observer = null;
        state = State.CLOSED;
        Engine.post(() -> {
            DataChannel other = peer;
            peer = null;
            if (other != null) {
                other.peer = null;
                other.closeAndNotify();
            }
        });
    }

    boolean isDisposed() {
        return disposed;
    }

    /** Engine thread. */
    void open() {
        if (!disposed && state != State.CLOSED) {
            state = State.OPEN;
            notifyState();
        }
    }

    /** Engine thread. */
    void closeAndNotify() {
        if (state != State.CLOSED) {
            state = State.CLOSED;
            notifyState();
        }
    }

    /** Engine thread: closes without telling this channel's observer. */
    void closeQuietly() {
        state = State.CLOSED;
        peer = null;
    }

    private void notifyState() {
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    private void deliver(byte[] copy, boolean binary) {
        try {
            DataChannel to = peer;
            Observer receiver = to != null && to.state == State.OPEN ? to.observer : null;
            if (receiver != null) {
                receiver.onMessage(new Buffer(ByteBuffer.wrap(copy), binary));
            }
        } finally {
            long previous = bufferedAmount.getAndAdd(-copy.length);
            Observer sender = observer;
            if (sender != null) {
                sender.onBufferedAmountChange(previous);
            }
        }
    }
}
