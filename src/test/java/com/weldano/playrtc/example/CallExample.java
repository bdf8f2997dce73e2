/*
 * Runs a complete audio-and-data call between two SDK instances, A and B, on the local
 * ChannelService, printing each event either instance hears. The channel id, the count of remote
 * streams on both sides and whether a text arrived live in fields that both observers share; the
 * test thread polls them through runUntil while pumping the main looper. The order matters: A
 * creates the channel, the test waits for its id, then B joins with it. B's data observer sends
 * its text once its data channel opens, and the receiving observer prints it.
 */
package com.weldano.playrtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.PlayRTCFactory;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCDataHeader;
import com.weldano.playrtc.stream.PlayRTCMedia;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ChannelService;

/**
 * The library's start: what an app does, against the stand-in channel service. A creates a channel,
 * B joins it, each prints the events it hears, B sends A a text over the data channel, then both close. Run with `mvn -B test -Dtest=CallExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    /**
     * Written by whichever observer hears onConnectChannel and read by the test thread, hence
     * volatile.
     */
    private volatile String channelId;
    /**
     * Counts remote streams across both peers: 2 means each side got the other's stream.
     */
    private final AtomicInteger remoteStreams = new AtomicInteger();
    /**
     * Set when any data observer receives a message; here only B sends.
     */
    private volatile boolean textArrived;

    /**
     * One observer per peer; name prefixes each printed line and also picks the sender in
     * dataPrinter.
     */
    private PlayRTCObserver printer(String name) {
        return new PlayRTCObserver() {
            public void onConnectChannel(PlayRTC rtc, String id, String reason) {
                System.out.println(name + ": channel " + id + " (" + reason + ")");
                channelId = id;
            }
            public void onAddLocalStream(PlayRTC rtc, PlayRTCMedia media) {
                System.out.println(name + ": local stream, audio " + media.hasAudioStream());
            }
            public void onAddRemoteStream(PlayRTC rtc, String peerId, String peerUid, PlayRTCMedia media) {
                System.out.println(name + ": remote stream of peer " + peerId + ", audio " + media.hasAudioStream());
                remoteStreams.incrementAndGet();
            }
            public void onAddDataStream(PlayRTC rtc, String peerId, String peerUid, PlayRTCData data) {
                // Attaches the data observer as soon as the stream is announced, so its Open state
                // reaches dataPrinter.
                data.setEventObserver(dataPrinter(name));
            }
            public void onStateChange(PlayRTC rtc, String peerId, String peerUid, PlayRTC.PlayRTCStatus status, String desc) {
                System.out.println(name + ": state " + status);
            }
            public void onError(PlayRTC rtc, PlayRTC.PlayRTCStatus status, PlayRTC.PlayRTCCode code, String desc) {
                System.out.println(name + ": error " + status + " " + code + " " + desc);
            }
        };
    }

    private PlayRTCDataObserver dataPrinter(String name) {
        return new PlayRTCDataObserver() {
            public void onStateChange(PlayRTCData data, String peerId, String peerUid, PlayRTCData.PlayRTCDataStatus state) {
                System.out.println(name + ": data channel " + state);
                // Only B sends, and only on Open, so the text goes out once B's channel is usable.
                if (name.equals("B") && state == PlayRTCData.PlayRTCDataStatus.Open) {
                    data.sendText("Hello A, this is B", null);
                }
            }
            public void onMessage(PlayRTCData data, String peerId, String peerUid, PlayRTCDataHeader header, byte[] bytes) {
                // The bytes are decoded with the platform default charset.
                System.out.println(name + ": text from peer " + peerId + ": " + new String(bytes));
                textArrived = true;
            }
            public void onProgress(PlayRTCData data, String peerId, String peerUid, int index, long size, PlayRTCDataHeader header) {
            }
            public void onError(PlayRTCData data, String peerId, String peerUid, long id, PlayRTCData.PlayRTCDataCode code, String desc) {
                System.out.println(name + ": data error " + code);
            }
        };
    }

    private PlayRTC create(String name) throws Exception {
        PlayRTCConfig config = PlayRTCFactory.createConfig();
        config.setAndroidContext(RuntimeEnvironment.getApplication());
        // Video stays off and data is enabled, so the call carries audio and a data channel.
        config.video.setEnable(false);
        config.data.setEnable(true);
        return PlayRTCFactory.createPlayRTC(config, printer(name));
    }

    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms; unlike TestPeer.await it returns without failing when time
        // runs out, so the example goes on and prints whatever state was reached.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void call() throws Exception {
        ChannelService service = new ChannelService();
        service.start();
        // Points the SDK at the local service's REST address before either instance is created.
        new PlayRTCContext().setServiceHost(service.getRestUrl());

        PlayRTC a = create("A");
        PlayRTC b = create("B");
        // Empty JSON options; the new id comes back through onConnectChannel into channelId.
        a.createChannel(new JSONObject());
        runUntil(() -> channelId != null);
        b.connectChannel(channelId, new JSONObject());
        // Waits for both remote streams and for B's text to reach A.
        runUntil(() -> remoteStreams.get() == 2 && textArrived);

        // B reports the channel it joined and its own peer id.
        System.out.println("B joined " + b.getChannelId() + " as peer " + b.getPeerId());
        // Both instances close before the service stops.
        a.close();
        b.close();
        service.stop();
    }
}
