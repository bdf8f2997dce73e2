/*
 * Checks channel creation and joining with two started SDK instances against the channel service.
 * Cameras are added before either instance is built.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 createChannel and J3 connectChannel, two SDK instances through the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest extends PeerPairTest {
    @Before
    public void setUp() throws Exception {
        TestPeer.addCameras();
        a = new TestPeer(true).start();
        b = new TestPeer(false).start();
    }

    @Test
    public void createsChannelWithNullParameters() throws Exception {
        // A null parameter object is accepted; the local stream is added, the channel reports
        // connected, and the stream carries both audio and video.
        a.rtc.createChannel(null);
        a.awaitEvent("onAddLocalStream");
        a.awaitEvent("onConnectChannel");
        assertTrue(service.hasChannel(a.channelId));
        assertEquals(a.channelId, a.rtc.getChannelId());
        assertTrue(a.local.hasAudioStream());
        assertTrue(a.local.hasVideoStream());
    }

    @Test
    public void joinsChannelAndConnectsPeers() throws Exception {
        TestPeer.connect(a, b);
        assertTrue(a.heard("onStateChange PeerConnecting"));

        // The service lists peers in join order, creator first, so A's id comes before B's.
        List<String> peers = service.peerIds(a.channelId);
        assertEquals(List.of(a.rtc.getPeerId(), b.rtc.getPeerId()), peers);
        assertEquals(a.channelId, b.rtc.getChannelId());
        assertTrue(a.remote.containsKey(b.rtc.getPeerId()));
        assertTrue(b.remote.containsKey(a.rtc.getPeerId()));
        assertTrue(b.remote.get(a.rtc.getPeerId()).hasVideoStream());
    }

    @Test
    public void joiningUnknownChannelFails() throws Exception {
        b.rtc.connectChannel("no-such-channel", new JSONObject());
        // An unknown channel id is reported through onError as ChannelStart ConnectionFail rather
        // than thrown.
        b.awaitEvent("onError ChannelStart ConnectionFail");
    }
}
