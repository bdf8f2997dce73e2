// Stand-in for the remote channel service's WebSocket channel server (TLS), for tests and the
// example. One text frame is one JSON command; the state lives in ChannelService.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.Handshakedata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.ChannelService.Channel;
import standin.ChannelService.Peer;

/**
 * Messages are {header:{command, commandType, token, sender, receiver}, body:{header?, data?}}.
 * All handling runs under the ChannelService lock, so a peer's frames go out in the order they are
 * decided (on_connect to the others is queued before the joiner's connect reply).
 * <p>
 * Each connection is a blocking TLS socket with one reading and one writing thread around the
 * library's WebSocketImpl: the library's NIO server was seen to leave replies unsent now and then.
 */
final class ChannelSocket extends WebSocketAdapter {

    private static final String OK = "20001";

    private final ChannelService service;
    private final ServerSocket server;
    private final Map<WebSocket, Socket> sockets = new ConcurrentHashMap<>();

    ChannelSocket(ChannelService service, SSLContext ssl) throws IOException {
        this.service = service;
        server = ssl.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    int getPort() {
        return server.getLocalPort();
    }

    void start() {
        daemon("standin-channel-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    WebSocketImpl conn = new WebSocketImpl(this, List.<Draft>of(new Draft_6455()));
                    sockets.put(conn, socket);
                    Thread writer = daemon("standin-channel-write", () -> write(conn, socket));
                    daemon("standin-channel-read", () -> {
                        read(conn, socket);
                        writer.interrupt();
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Closes the server and every socket; each open socket is then a leave. */
    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        sockets.values().forEach(ChannelSocket::closeQuietly);
    }

    private static Thread daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void read(WebSocketImpl conn, Socket socket) {
        byte[] buf = new byte[16384];
        try (InputStream in = socket.getInputStream()) {
            for (int n; (n = in.read(buf)) != -1; ) {
                conn.decode(ByteBuffer.wrap(buf, 0, n));
            }
        } catch (IOException e) {
            // the socket dropped or was closed
        }
        conn.eot();
    }

    /** Sends what the connection queues; after a finished close handshake the server closes first. */
    private static void write(WebSocketImpl conn, Socket socket) {
        try {
            OutputStream out = socket.getOutputStream();
            while (!socket.isClosed()) {
                ByteBuffer b = conn.outQueue.take();
                out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
                out.flush();
                if (conn.outQueue.isEmpty() && conn.isFlushAndClose()) {
                    conn.closeConnection();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the socket dropped or was closed
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void onWriteDemand(WebSocket conn) {
        // the writing thread takes conn.outQueue
    }

    @Override
    public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
        Socket socket = sockets.get(conn);
        return socket == null ? null : (InetSocketAddress) socket.getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
        Socket socket = sockets.get(conn);
        return socket == null ? null : (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    @Override
    public void onWebsocketOpen(WebSocket conn, Handshakedata handshake) {
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, ByteBuffer bytes) {
    }

    @Override
    public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
    }

    @Override
    public void onWebsocketError(WebSocket conn, Exception ex) {
    }

    /** A dropped socket is a leave: the rest hear on_close; the peer may still reconnect. */
    @Override
    public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        Socket socket = sockets.remove(conn);
        if (socket != null) {
            closeQuietly(socket);
        }
        synchronized (service) {
            Peer me = conn.getAttachment();
            if (me == null || me.conn != conn || me.channel.peers.get(me.id) != me) {
                return;
            }
            me.channel.peers.remove(me.id);
            me.channel.left.put(me.id, me);
            me.conn = null;
            try {
                for (Peer other : me.channel.peers.values()) {
                    send(other, "on_close", "req", null, data(me.channel).put("targetId", me.id));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, String text) {
        synchronized (service) {
            try {
                JSONObject msg = new JSONObject(text);
                JSONObject header = msg.getJSONObject("header");
                JSONObject body = msg.optJSONObject("body");
                JSONObject data = body == null ? null : body.optJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
                String command = header.getString("command");
                String type = header.getString("commandType");
                Peer me = conn.getAttachment();
                if (type.equals("req")) {
                    switch (command) {
                        case "connect" -> connect(conn, header, data);
                        case "reconnect" -> reconnect(conn, header, data);
                        case "ready" -> ready(me, data);
                        case "userdefined" -> userDefined(me, header, data);
                        case "sdp", "candidate" -> relay(me, header, text);
                        case "peer_close" -> peerClose(me, header);
                        case "channel_close" -> channelClose(me);
                        default -> { } // health and anything unknown: nothing to do
                    }
                } else if (type.equals("res") && command.equals("on_ready")) {
                    readyAnswer(me, data);
                }
                // every other res is an ACK (code 20002) and needs nothing
            } catch (JSONException e) {
                System.err.println("standin channel server: bad frame " + text + ": " + e);
            }
        }
    }

    private void connect(WebSocket conn, JSONObject header, JSONObject data) throws JSONException {
        String token = header.optString("token", "");
        String channelId = data.optString("channelId", "");
        Channel ch = service.channels.get(channelId);
        String code = conn.getAttachment() != null ? "90012"
                : ch == null ? "40104"
                : !channelId.equals(service.tokens.get(token)) ? "40102" : OK;
        if (!code.equals(OK)) {
            fail(conn, "connect", token, code);
            return;
        }
        Peer me = new Peer(service.newId("peer"), ch);
        me.uid = data.optString("uid", "");
        JSONObject sender = header.optJSONObject("sender");
        me.env = sender == null ? null : sender.optJSONObject("env");
        me.token = token;
        me.conn = conn;
        JSONArray others = new JSONArray();
        for (Peer other : ch.peers.values()) {
            others.put(other.json(true));
            send(other, "on_connect", "req", null,
                    data(ch).put("others", new JSONArray().put(me.json(true))));
        }
        ch.peers.put(me.id, me);
        conn.setAttachment(me);
        send(me, "connect", "res", OK, data(ch).put("others", others));
    }

    private void reconnect(WebSocket conn, JSONObject header, JSONObject data) throws JSONException {
        String token = header.optString("token", "");
        String channelId = data.optString("channelId", "");
        JSONObject sender = header.optJSONObject("sender");
        String id = sender == null ? "" : sender.optString("id", "");
        Channel ch = service.channels.get(channelId);
        Peer me = ch == null ? null : ch.peers.containsKey(id) ? ch.peers.get(id) : ch.left.get(id);
        String code = ch == null ? "40104"
                : !channelId.equals(service.tokens.get(token)) ? "40102"
                : me == null ? "40105" : OK;
        if (!code.equals(OK)) {
            fail(conn, "reconnect", token, code);
            return;
        }
        WebSocket old = me.conn;
        ch.left.remove(id);
        ch.peers.put(id, me);
        me.conn = conn;
        me.token = token;
        conn.setAttachment(me);
        if (old != null && old != conn) {
            old.setAttachment(null);
            old.close();
        }
        JSONArray others = new JSONArray();
        for (Peer other : ch.peers.values()) {
            if (other != me) {
                others.put(other.json(true));
                send(other, "on_reconnect", "req", null,
                        data(ch).put("others", new JSONArray().put(me.json(true))));
            }
        }
        send(me, "reconnect", "res", OK, data(ch).put("others", others));
    }

    /** Ring: the target hears on_ready; an unknown target gets the caller a ready error. */
    private void ready(Peer me, JSONObject data) throws JSONException {
        if (me == null) {
            return;
        }
        Peer target = me.channel.peers.get(data.optString("targetId", ""));
        if (target == null) {
            send(me, "ready", "res", "40105", data(me.channel));
            return;
        }
        send(target, "on_ready", "req", null, data(me.channel).put("targetId", me.id));
    }

    /** The ringed side's yes/no goes back to the caller as the ready reply. */
    private void readyAnswer(Peer me, JSONObject data) throws JSONException {
        Peer caller = me == null ? null : me.channel.peers.get(data.optString("targetId", ""));
        if (caller != null) {
            send(caller, "ready", "res", OK, data(me.channel)
                    .put("status", data.optString("status", "no"))
                    .put("targetId", me.id));
        }
    }

    private void userDefined(Peer me, JSONObject header, JSONObject data) throws JSONException {
        if (me == null) {
            return;
        }
        JSONObject receiver = header.optJSONObject("receiver");
        JSONArray targets = receiver == null ? null : receiver.optJSONArray("targets");
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject t = targets.optJSONObject(i);
            Peer target = t == null ? null : me.channel.peers.get(t.optString("id", ""));
            if (target != null) {
                send(target, "on_userdefined", "req", null, data(me.channel)
                        .put("targetId", me.id)
                        .put("userData", data.optString("userData", "")));
            }
        }
    }

    /** sdp and candidate frames go to receiver.id exactly as they came. */
    private void relay(Peer me, JSONObject header, String text) {
        JSONObject receiver = header.optJSONObject("receiver");
        Peer target = me == null || receiver == null ? null
                : me.channel.peers.get(receiver.optString("id", ""));
        if (target != null && target.conn != null && target.conn.isOpen()) {
            target.conn.send(text);
        }
    }

    /** header.sender.id names the peer to close, which may be another member. */
    private void peerClose(Peer me, JSONObject header) throws JSONException {
        JSONObject sender = header.optJSONObject("sender");
        Peer victim = me == null || sender == null ? null
                : me.channel.peers.get(sender.optString("id", ""));
        if (victim == null) {
            return;
        }
        Channel ch = victim.channel;
        send(victim, "close", "req", null, data(ch));
        ch.peers.remove(victim.id);
        victim.conn.setAttachment(null);
        for (Peer other : ch.peers.values()) {
            send(other, "on_close", "req", null, data(ch).put("targetId", victim.id));
        }
    }

    /** Every member hears close with its own receiver id; then the channel and its tokens go. */
    private void channelClose(Peer me) throws JSONException {
        if (me == null) {
            return;
        }
        Channel ch = me.channel;
        for (Peer peer : new ArrayList<>(ch.peers.values())) {
            send(peer, "close", "req", null, data(ch));
            peer.conn.setAttachment(null);
        }
        ch.peers.clear();
        ch.left.clear();
        service.channels.remove(ch.id);
        service.tokens.values().removeIf(ch.id::equals);
    }

    private static JSONObject data(Channel ch) throws JSONException {
        return new JSONObject().put("channelId", ch.id);
    }

    /** A failed connect/reconnect: the reply goes to the socket, as no peer id was given out. */
    private void fail(WebSocket conn, String command, String token, String code) throws JSONException {
        JSONObject msg = message(command, "res", token, "none", code, new JSONObject());
        if (conn.isOpen()) {
            conn.send(msg.toString());
        }
    }

    private void send(Peer to, String command, String type, String code, JSONObject data) {
        if (to.conn == null || !to.conn.isOpen()) {
            return;
        }
        try {
            to.conn.send(message(command, type, to.token, to.id, code, data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject message(String command, String type, String token, String to,
            String code, JSONObject data) throws JSONException {
        JSONObject header = new JSONObject()
                .put("command", command)
                .put("commandType", type)
                .put("token", token)
                .put("sender", new JSONObject().put("type", "server").put("id", "none"))
                .put("receiver", new JSONObject().put("type", "peer").put("id", to));
        JSONObject body = new JSONObject().put("data", data);
        if (code != null) {
            body.put("header", new JSONObject().put("code", code).put("desc", describe(code)));
        }
        return new JSONObject().put("header", header).put("body", body);
    }

    private static String describe(String code) {
        return switch (code) {
            case OK -> "SUCCESS";
            case "40102" -> "TOKEN_INVALID";
            case "40104" -> "CHANNELID_INVALID";
            case "40105" -> "PEERID_INVALID";
            case "90012" -> "REGISTRATION_PEER_ALREADY";
            default -> "ERROR";
        };
    }
}
