/*
 * Wraps one PlayRTC instance as its own observer, so a test can start it against the local channel
 * service, drive a two-peer call and then poll what it heard. Each callback first stores what a
 * test later reads (the channel id, the local stream, remote and data streams keyed by peer id)
 * and then appends a short text line to events. Static helpers set the service host, add cameras,
 * pump the Robolectric main looper until a condition holds, connect two peers in order, and read
 * private fields by reflection. Config changes belong before start, which hands config to
 * PlayRTCFactory.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import standin.ChannelService;

/** Test helper: one SDK instance as an app holds it, with the observer events it heard. */
public class TestPeer extends PlayRTCObserver {
    /**
     * Filled by the callbacks and scanned by heard; a copy-on-write list lets the polling loop
     * iterate while callbacks append.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Remote streams keyed by peer id; a second stream from the same peer replaces the first, so
     * size counts peers.
     */
    public final Map<String, PlayRTCMedia> remote = new ConcurrentHashMap<>();
    /**
     * Data streams keyed by peer id, which is why tests fetch them with the other side's
     * getPeerId.
     */
    public final Map<String, PlayRTCData> data = new ConcurrentHashMap<>();
    public final PlayRTCConfig config = PlayRTCFactory.createConfig();
    public PlayRTC rtc;
    /**
     * Set from onConnectChannel; connect reads it to decide whether A still has to create a
     * channel.
     */
    public volatile String channelId;
    public volatile PlayRTCMedia local;
    /** Runs on each PlayRTCData as it arrives (onAddDataStream), e.g. to set its observer. */
    public volatile Consumer<PlayRTCData> onData;

    /**
     * Uses the Robolectric application as Android context; data channels keep the config default
     * unless a test enables them before start.
     */
    public TestPeer(boolean video) {
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        config.video.setEnable(video);
    }

    /**
     * Builds the SDK instance from config with this object as observer, and returns this so calls
     * chain.
     */
    public TestPeer start() throws Exception {
        rtc = PlayRTCFactory.createPlayRTC(config, this);
        return this;
    }

    /** Starts the stand-in service and points the SDK at it. */
    public static ChannelService service() throws Exception {
        ChannelService service = new ChannelService();
        service.start();
        // Stores the service's REST address as the host the SDK contacts.
        new PlayRTCContext().setServiceHost(service.getRestUrl());
        return service;
    }

    /** Points the SDK at a closed 127.0.0.1 port: no service reachable. */
    public static void noService() throws Exception {
        // Port 0 lets the system pick a free port; closing it at once leaves a port where
        // connections are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        new PlayRTCContext().setServiceHost("http://127.0.0.1:" + closed.getLocalPort());
    }

    /** Gives the device a front and a back camera. */
    public static void addCameras() {
        // Camera id 0 faces front and id 1 faces back.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20000 ms from now.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition already met returns at
            // once without running the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-looper work due in the next 10 ms of Robolectric time; the real sleep then
            // gives other threads time to post their callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A creates a channel (unless it has one) and B joins it; returns once both report PeerSuccess with remote media. */
    public static void connect(TestPeer a, TestPeer b) throws Exception {
        // A peer that already holds a channel id skips creating one, so connect can add a further
        // peer to the same channel.
        if (a.channelId == null) {
            a.rtc.createChannel(null);
            a.awaitEvent("onConnectChannel");
        }
        a.awaitEvent("onAddLocalStream"); // A's channel socket is up, so B joins second
        b.rtc.connectChannel(a.channelId, null);
        // Both must report PeerSuccess and each hold exactly one remote stream; heard matches by
        // prefix, so a PeerSuccess from any peer counts.
        await(() -> a.heard("onStateChange PeerSuccess") && b.heard("onStateChange PeerSuccess")
                && a.remote.size() == 1 && b.remote.size() == 1);
    }

    /** Reads a chain of private fields, e.g. field(rtc, "connector", "rtcCore"), for state no public call shows. */
    public static Object field(Object o, String... names) throws Exception {
        for (String name : names) {
            Class<?> c = o.getClass();
            // Walks up from the runtime class until one declares the name, so inherited private
            // fields are found; a name no class declares runs past Object and ends in a
            // NullPointerException.
            while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
                c = c.getSuperclass();
            }
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // The value read becomes the object the next name is looked up on, e.g. rtc, then its
            // connector, then that connector's rtcCore.
            o = f.get(o);
        }
        return o;
    }

    public boolean heard(String event) {
        // Prefix match: heard("onError") is true for any error, and heard("onStateChange
        // PeerSuccess") for that status from any peer.
        return events.stream().anyMatch(e -> e.startsWith(event));
    }

    public void awaitEvent(String event) throws InterruptedException {
        await(() -> heard(event));
    }

    @Override
    public void onConnectChannel(PlayRTC obj, String channelId, String reason) {
        // The id is stored before the event is added, so a waiter that sees the event also sees
        // channelId.
        this.channelId = channelId;
        events.add("onConnectChannel " + channelId + " " + reason);
    }

    @Override
    public void onRing(PlayRTC obj, String peerId, String peerUid) {
        events.add("onRing " + peerId);
    }

    @Override
    public void onAccept(PlayRTC obj, String peerId, String peerUid) {
        events.add("onAccept " + peerId);
    }

    @Override
    public void onReject(PlayRTC obj, String peerId, String peerUid) {
        events.add("onReject " + peerId);
    }

    @Override
    public void onUserCommand(PlayRTC obj, String peerId, String peerUid, String data) {
        events.add("onUserCommand " + peerId + " " + data);
    }

    @Override
    public void onAddLocalStream(PlayRTC obj, PlayRTCMedia media) {
        // Set before the event, so once awaitEvent("onAddLocalStream") returns, local is set.
        local = media;
        events.add("onAddLocalStream");
    }

    @Override
    public void onAddRemoteStream(PlayRTC obj, String peerId, String peerUid, PlayRTCMedia media) {
        remote.put(peerId, media);
        events.add("onAddRemoteStream " + peerId);
    }

    @Override
    public void onAddDataStream(PlayRTC obj, String peerId, String peerUid, PlayRTCData data) {
        // The stream is stored and onData runs before the event is recorded, so a test waiting for
        // the event finds its observer in place.
        this.data.put(peerId, data);
        if (onData != null) {
            onData.accept(data);
        }
        events.add("onAddDataStream " + peerId);
    }

    @Override
    public void onDisconnectChannel(PlayRTC obj, String reason) {
        events.add("onDisconnectChannel " + reason);
    }

    @Override
    public void onOtherDisconnectChannel(PlayRTC obj, String peerId, String peerUid) {
        events.add("onOtherDisconnectChannel " + peerId);
    }

    @Override
    public void onStateChange(PlayRTC obj, String peerId, String peerUid, PlayRTC.PlayRTCStatus status, String desc) {
        // Only the status is logged, without peer id or desc, so events cannot tell which peer
        // changed.
        events.add("onStateChange " + status);
    }

    @Override
    public void onError(PlayRTC obj, PlayRTC.PlayRTCStatus status, PlayRTC.PlayRTCCode code, String desc) {
        // Logged as status and code; desc is dropped.
        events.add("onError " + status + " " + code);
    }
}
