/*
 * Checks the lookup calls, which query the channel service over HTTP and answer a listener, plus
 * HttpRequest status handling. ask hands a new Reply to a lookup and waits until it holds a
 * response or a non-zero failure code. Both success and failure come back in the same object.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;

import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.util.network.HttpBase;
import com.weldano.playrtc.util.network.HttpRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7 channel and peer lookups, answered by the stand-in service from its live state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLookupTest extends PeerPairTest {
    /** The one answer a lookup gets: a response object or a failure code. */
    static class Reply implements PlayRTCServiceHelperListener {
        /**
         * Volatile so a value set in a callback is visible to the polling in ask.
         */
        volatile JSONObject response;
        volatile int failCode;

        @Override
        public void onServiceHelperResponse(int code, String msg, Object o, JSONObject response) {
            this.response = response;
        }

        @Override
        public void onServiceHelperFail(int code, String msg, Object o) {
            failCode = code;
        }
    }

    static Reply ask(Consumer<Reply> lookup) throws InterruptedException {
        Reply r = new Reply();
        lookup.accept(r);
        TestPeer.await(() -> r.response != null || r.failCode != 0);
        return r;
    }

    @Test
    public void looksUpChannelAndPeers() throws Exception {
        a = new TestPeer(false).start();
        b = new TestPeer(false).start();
        // The channel is named so it can be found later by name.
        a.rtc.createChannel(new JSONObject().put("name", "room one"));
        TestPeer.await(() -> a.rtc.getPeerId() != null);
        String id = a.channelId;
        b.rtc.connectChannel(id, null);
        // Waiting for the service to list two peers ensures the lookups below include B.
        TestPeer.await(() -> b.rtc.getPeerId() != null && service.peerIds(id).size() == 2);
        String pa = a.rtc.getPeerId();
        String pb = b.rtc.getPeerId();

        // Only this one channel exists, so the list has exactly one entry.
        JSONArray list = ask(r -> a.rtc.getChannelList(r)).response.getJSONArray("channels");
        assertEquals(1, list.length());
        assertEquals(id, list.getJSONObject(0).getString("channelId"));
        JSONObject ch = ask(r -> b.rtc.getChannel(id, r)).response;
        assertEquals("room one", ch.getString("channelName"));
        assertEquals(2, ch.getJSONArray("peers").length());
        JSONArray byName = ask(r -> b.rtc.searchChannelByName("room one", r)).response.getJSONArray("channels");
        assertEquals(id, byName.getJSONObject(0).getString("channelId"));
        // A name with no match gives an empty channels array, not a failure.
        assertEquals(0, ask(r -> b.rtc.searchChannelByName("no room", r)).response.getJSONArray("channels").length());
        JSONArray byId = ask(r -> a.rtc.searchChannelById(id, r)).response.getJSONArray("channels");
        assertEquals("room one", byId.getJSONObject(0).getString("channelName"));
        // Peers come back in join order, A then B.
        JSONArray peers = ask(r -> a.rtc.getPeerList(id, r)).response.getJSONArray("peers");
        assertEquals(pa, peers.getJSONObject(0).getString("id"));
        assertEquals(pb, peers.getJSONObject(1).getString("id"));
        assertEquals(pb, ask(r -> a.rtc.getPeer(id, pb, r)).response.getString("id"));
    }

    /** A lookup made without a listener is answered with no one to tell: the later lookup still gets its reply. */
    @Test
    public void lookupWithoutListenerIsDropped() throws Exception {
        a = new TestPeer(false).start();
        // The listener-less request gets half a second to finish before the next one is sent.
        a.rtc.getChannelList(null);
        Thread.sleep(500);
        assertEquals(0, ask(r -> a.rtc.getChannelList(r)).response.getJSONArray("channels").length());
    }

    @Test
    public void unknownChannelGivesServiceError() throws Exception {
        a = new TestPeer(false).start();
        // An unknown channel still arrives as a response, with the service's error code inside the
        // JSON.
        JSONObject reply = ask(r -> a.rtc.getChannel("no-such-channel", r)).response;
        assertEquals("40104", reply.getJSONObject("error").getString("code"));
    }

    @Test
    public void noServiceGivesHttpRequestCode() throws Exception {
        TestPeer.noService();
        a = new TestPeer(false).start();
        // With no service reachable, the request fails through onServiceHelperFail with the read
        // I/O code.
        assertEquals(HttpBase.HTTP_CODE_READ_IO, ask(r -> a.rtc.getChannelList(r)).failCode);
    }

    /** Two requests on one HttpRequest: each listener call carries its own request's status. */
    @Test
    public void twoRequestsOnOneInstanceEachGetTheirOwnStatus() throws Exception {
        Map<Object, Integer> got = new ConcurrentHashMap<>();
        HttpRequest.HttpRequestListener l = new HttpRequest.HttpRequestListener() {
            // The fourth doGet argument comes back as p, so answers are keyed by request.
            public void onHttpResponse(int status, String msg, String response, Object p) { got.put(p, status); }
            public void onHttpRequestError(int status, String msg, Object p) { got.put(p, status); }
        };
        HttpRequest http = new HttpRequest();
        http.doGet(service.getRestUrl() + "/channels", null, "found", l);
        http.doGet(service.getRestUrl() + "/none", null, "missing", l);
        // Both answers are pending together when delivered, yet each must carry its own status:
        // 200 for /channels and 404 for /none.
        Thread.sleep(1000); // both answers are in before the main looper delivers them
        TestPeer.await(() -> got.size() == 2);
        assertEquals(Map.of("found", 200, "missing", 404), got);
    }
}
