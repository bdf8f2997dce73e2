/*
 * Drives two SDK instances, A and B, through the channel service. Each test joins them with join,
 * calls SDK methods, then waits on the event strings each peer records. Network changes are made
 * by swapping the shadowed active network and sending the connectivity broadcast; PeerPairTest
 * closes both peers and stops the service afterwards.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.weldano.playrtc.util.network.websocket.WebSocketChannelClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J4 ring, J5 userCommand, J6 leave/delete/close, J15 reconnect: two SDK instances through the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ChannelControlTest extends PeerPairTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Peers are built but not started, so join can set the ring flag on their configs before
        // start.
        a = new TestPeer(false);
        b = new TestPeer(false);
    }

    /** A creates a channel and B joins it; returns when both have their peer ids. */
    private void join(boolean ring) throws Exception {
        a.config.setRingEnable(ring);
        b.config.setRingEnable(ring);
        a.start();
        b.start();
        a.rtc.createChannel(new JSONObject());
        // B joins by A's channel id, so A must hold its peer id before connectChannel; B's wait
        // then makes sure both ids exist.
        TestPeer.await(() -> a.rtc.getPeerId() != null);
        b.rtc.connectChannel(a.channelId, new JSONObject());
        TestPeer.await(() -> b.rtc.getPeerId() != null);
    }

    @Test
    public void ringAccepted() throws Exception {
        join(true);
        String aid = a.rtc.getPeerId();
        String bid = b.rtc.getPeerId();
        a.awaitEvent("onRing " + bid);
        // With ring enabled, A has no remote media before it accepts, so the ring holds back the
        // peer connection.
        assertTrue(a.remote.isEmpty());
        a.rtc.accept(bid);
        b.awaitEvent("onAccept " + aid);
        // Accepting lets both sides add the other's remote media, and only after that is B
        // expected to report PeerSuccess.
        TestPeer.await(() -> a.remote.containsKey(bid) && b.remote.containsKey(aid));
        b.awaitEvent("onStateChange PeerSuccess");
    }

    @Test
    public void ringRejected() throws Exception {
        join(true);
        String aid = a.rtc.getPeerId();
        String bid = b.rtc.getPeerId();
        a.awaitEvent("onRing " + bid);
        a.rtc.reject(bid);
        b.awaitEvent("onReject " + aid);
        // anything B started after the reject reaches A before this command
        b.rtc.userCommand(aid, "after");
        a.awaitEvent("onUserCommand " + bid + " after");
        // After a reject, neither peer holds remote media and neither ever reached peer creation.
        assertTrue(a.remote.isEmpty() && b.remote.isEmpty());
        assertFalse(a.heard("onStateChange PeerCreation") || b.heard("onStateChange PeerCreation"));
    }

    @Test
    public void userCommand() throws Exception {
        // a device without an operator name (the env sent on create/connect reads it)
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName(null);
        join(false);
        // Ring is off here, so a command can follow join directly with no accept step.
        a.rtc.userCommand(b.rtc.getPeerId(), "text");
        b.awaitEvent("onUserCommand " + a.rtc.getPeerId() + " text");
    }

    @Test
    public void commandsBeforeChannelFail() throws Exception {
        a.start();
        // A is started but in no channel, so both the command and the delete come back as
        // NotConnect errors rather than exceptions.
        a.rtc.userCommand("peer", "text");
        a.awaitEvent("onError UserCommand NotConnect");
        a.rtc.deleteChannel();
        a.awaitEvent("onError ChannelDisconnected NotConnect");
    }

    @Test
    public void leaveChannel() throws Exception {
        join(false);
        String aid = a.rtc.getPeerId();
        // Passing A's own peer id makes A leave: A gets reason disconnect, B hears of the other
        // peer, and the service keeps only B.
        a.rtc.disconnectChannel(aid);
        a.awaitEvent("onDisconnectChannel disconnect");
        b.awaitEvent("onOtherDisconnectChannel " + aid);
        assertEquals(List.of(b.rtc.getPeerId()), service.peerIds(a.channelId));
    }

    @Test
    public void disconnectOtherPeer() throws Exception {
        join(false);
        String bid = b.rtc.getPeerId();
        // Passing B's id removes B instead: B is told with reason none, and only A stays in the
        // channel.
        a.rtc.disconnectChannel(bid);
        b.awaitEvent("onDisconnectChannel none");
        a.awaitEvent("onOtherDisconnectChannel " + bid);
        assertEquals(List.of(a.rtc.getPeerId()), service.peerIds(a.channelId));
    }

    @Test
    public void deleteChannel() throws Exception {
        join(false);
        // Deleting ends the channel for both, A with reason delete and B with none, and the
        // service forgets the channel.
        a.rtc.deleteChannel();
        a.awaitEvent("onDisconnectChannel delete");
        b.awaitEvent("onDisconnectChannel none");
        assertFalse(service.hasChannel(a.channelId));
    }

    @Test
    public void closeIsLeave() throws Exception {
        join(false);
        String bid = b.rtc.getPeerId();
        b.rtc.close();
        a.awaitEvent("onOtherDisconnectChannel " + bid);
        assertEquals(List.of(a.rtc.getPeerId()), service.peerIds(a.channelId));
    }

    @Test
    public void reconnectsAfterNetworkChange() throws Exception {
        join(false);
        String aid = a.rtc.getPeerId();
        String bid = b.rtc.getPeerId();
        // Both sides must hold remote media before the network is cut, so the later checks test a
        // real reconnect.
        TestPeer.await(() -> a.remote.size() == 1 && b.remote.size() == 1);
        network(true); // the connected state Android reports to a new receiver (sticky)
        a.awaitEvent("onStateChange NetworkConnected");
        // Clearing the events means the later NetworkConnected wait can only match the second
        // connected report.
        a.events.clear();
        network(false);
        a.awaitEvent("onStateChange NetworkDisconnected");
        // The service drops A's socket as an outage would; B's event confirms the service saw A
        // leave.
        service.dropSocket(aid);
        b.awaitEvent("onOtherDisconnectChannel " + aid);
        network(true);
        a.awaitEvent("onStateChange NetworkConnected");
        // Once the network returns, A rejoins under the same peer id, and commands in both
        // directions show the link works again.
        TestPeer.await(() -> service.peerIds(a.channelId).size() == 2);
        assertEquals(aid, a.rtc.getPeerId());
        a.rtc.userCommand(bid, "back");
        b.awaitEvent("onUserCommand " + aid + " back");
        b.rtc.userCommand(aid, "hi");
        a.awaitEvent("onUserCommand " + bid + " hi");
    }

    /** A channel socket that cannot connect (a closed port) tells its listener of the error. */
    @Test
    public void channelSocketReportsAFailedConnect() throws Exception {
        // Binding to port 0 picks a free port; closing it leaves an address that refuses
        // connections.
        ServerSocket port = new ServerSocket(0);
        port.close();
        List<String> heard = new CopyOnWriteArrayList<>();
        new WebSocketChannelClient(URI.create("wss://127.0.0.1:" + port.getLocalPort()), new WebSocketChannelClient.WebSocketListener() {
            public void onConnect() { }
            public void onMessage(String message) { }
            public void onMessage(byte[] message) { }
            public void onDisconnect(int code, String reason) { heard.add("disconnect"); }
            public void onError(int code, String error) { heard.add("error"); }
        }).connect();
        // The error must already be recorded by the time the disconnect arrives.
        TestPeer.await(() -> heard.contains("disconnect"));
        assertTrue(heard.contains("error"));
    }

    /** Sets the active network (Wi-Fi or none) and broadcasts the change. */
    private void network(boolean up) {
        // A null active network reads as no connection; otherwise a connected Wi-Fi network is
        // reported, and the broadcast makes receivers read it again.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!up ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
