// Stand-in for the remote channel service (its REST service and its TLS WebSocket channel server),
// for tests and the example. It keeps channels, peers and tokens in memory and answers from them.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST half runs on the JDK's HTTP server (plain http), the channel half on {@link ChannelSocket}
 * (wss). Both bind 127.0.0.1 on free ports. Point the SDK at it with
 * {@code PlayRTCContext.setServiceHost(service.getRestUrl())}; the channel URL reaches the SDK in
 * the create/connect reply. The JVM must trust the certificate in standin.p12 (see the pom's
 * surefire argLine).
 */
public final class ChannelService {

    static final String PASSWORD = "standin";

    /** One member of a channel. conn is null while the peer has no open channel socket. */
    static final class Peer {
        final String id;
        final Channel channel;
        String uid;
        JSONObject env;
        String token;
        WebSocket conn;

        Peer(String id, Channel channel) {
            this.id = id;
            this.channel = channel;
        }

        JSONObject json(boolean withEnv) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("uid", uid == null ? "" : uid);
                if (withEnv && env != null) {
                    o.put("env", env);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }

    /** A channel; peers are the members with a live socket, left those whose socket dropped. */
    static final class Channel {
        final String id;
        final String name;
        final Map<String, Peer> peers = new LinkedHashMap<>();
        final Map<String, Peer> left = new HashMap<>();

        Channel(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final Map<String, Channel> channels = new LinkedHashMap<>();
    /** channel token -> channel id */
    final Map<String, String> tokens = new HashMap<>();
    /** TURN-auth user name -> auth token */
    private final Map<String, String> nagUsers = new HashMap<>();
    private final List<String> stats = new ArrayList<>();
    private final Path keyStore;
    private int seq;
    private HttpServer http;
    private ChannelSocket socket;

    /**
     * Reads the key store from the system property standin.keystore, else stubs/service/standin.p12
     * under the working directory, else the javax.net.ssl.trustStore file.
     */
    public ChannelService() {
        this(defaultKeyStore());
    }

    public ChannelService(Path keyStore) {
        this.keyStore = keyStore;
    }

    private static Path defaultKeyStore() {
        String p = System.getProperty("standin.keystore");
        if (p != null) {
            return Path.of(p);
        }
        Path local = Path.of("stubs", "service", "standin.p12");
        String trust = System.getProperty("javax.net.ssl.trustStore");
        return Files.exists(local) || trust == null ? local : Path.of(trust);
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        try {
            socket = new ChannelSocket(this, sslContext());
        } catch (IOException e) {
            stop();
            throw e;
        }
        socket.start();
    }

    /** Stops both halves; the channel socket threads then report each open socket as a leave. */
    public void stop() {
        HttpServer h;
        ChannelSocket s;
        synchronized (this) {
            h = http;
            s = socket;
            http = null;
            socket = null;
        }
        if (h != null) {
            h.stop(0);
        }
        if (s != null) {
            s.stop();
        }
    }

    /** The REST base, e.g. "http://127.0.0.1:40123", without a trailing slash. */
    public synchronized String getRestUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The channel server URL handed out as configuration.channelUrl. */
    public synchronized String getChannelUrl() {
        return "wss://127.0.0.1:" + socket.getPort();
    }

    public synchronized Set<String> channelIds() {
        return new LinkedHashSet<>(channels.keySet());
    }

    public synchronized boolean hasChannel(String channelId) {
        return channels.containsKey(channelId);
    }

    /** Ids of the peers with a live channel socket, in join order; empty for an unknown channel. */
    public synchronized List<String> peerIds(String channelId) {
        Channel ch = channels.get(channelId);
        return ch == null ? new ArrayList<>() : new ArrayList<>(ch.peers.keySet());
    }

    /** Cuts a peer's channel socket without a close handshake, as a lost network does. */
    public synchronized void dropSocket(String peerId) {
        for (Channel ch : channels.values()) {
            Peer peer = ch.peers.get(peerId);
            if (peer != null && peer.conn != null) {
                peer.conn.closeConnection(1006, "network lost");
            }
        }
    }

    /** The bodies received on PUT /stat, in arrival order. */
    public synchronized List<String> stats() {
        return new ArrayList<>(stats);
    }

    String newId(String prefix) {
        return prefix + (++seq) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl;
            try {
                ssl = SSLContext.getInstance("TLSv1.2", "SunJSSE");
            } catch (NoSuchProviderException e) {
                ssl = SSLContext.getInstance("TLSv1.2");
            }
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException("key store " + keyStore + ": " + e, e);
        }
    }

    // ------------------------------------------------------------------ REST

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                try {
                    reply = route(ex.getRequestMethod(), path.split("/"), query, body);
                } catch (JSONException e) {
                    reply = error("40001", "message syntax: " + e.getMessage());
                }
            }
            if (reply instanceof JSONObject o && o.has("error")) {
                status = "40001".equals(o.getJSONObject("error").optString("code")) ? 400 : 404;
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private Object route(String method, String[] p, Map<String, String> q, String body) throws JSONException {
        int n = p.length;
        boolean get = method.equals("GET");
        if (n >= 1 && p[0].equals("channels")) {
            if (n == 1 && get) {
                JSONArray list = new JSONArray();
                for (Channel ch : channels.values()) {
                    list.put(channelJson(ch));
                }
                return new JSONObject().put("channels", list);
            }
            if (n == 2 && get && p[1].equals("search")) {
                return search(q.getOrDefault("f", ""), q.getOrDefault("q", ""));
            }
            if (n == 2 && method.equals("POST") && p[1].equals("channel")) {
                JSONObject req = body.isBlank() ? new JSONObject() : new JSONObject(body);
                Channel ch = new Channel(newId("ch"), req.optString("name", ""));
                channels.put(ch.id, ch);
                return joinReply(ch, req);
            }
            if (n >= 3 && p[1].equals("channel")) {
                Channel ch = channels.get(p[2]);
                if (ch == null) {
                    return error("40104", "channel not found: " + p[2]);
                }
                if (n == 3 && method.equals("PUT")) {
                    return joinReply(ch, body.isBlank() ? new JSONObject() : new JSONObject(body));
                }
                if (n == 3 && get) {
                    return channelJson(ch);
                }
                if (n == 4 && get && p[3].equals("peers")) {
                    return new JSONObject().put("channelId", ch.id).put("peers", peersJson(ch));
                }
                if (n == 6 && get && p[3].equals("peers") && p[4].equals("peer")) {
                    Peer peer = ch.peers.get(p[5]);
                    return peer == null ? error("40105", "peer not found: " + p[5]) : peer.json(true);
                }
            }
        }
        if (n == 4 && get && p[0].equals("webrtcsignaling") && p[3].equals("turnserver")) {
            String auth = nagUsers.get(p[2]);
            if (auth == null || !auth.equals(q.get("authToken"))) {
                return error("40102", "invalid TURN authorization");
            }
            return new JSONObject(); // no TURN server stands in here
        }
        if (n == 1 && method.equals("PUT") && p[0].equals("stat")) {
            stats.add(body);
            return new JSONObject();
        }
        return error("40401", "unknown uri: " + method + " /" + String.join("/", p));
    }

    private Object search(String field, String text) throws JSONException {
        if (!field.equals("CHANNEL_ID") && !field.equals("CHANNEL_NAME")) {
            return error("40001", "unknown search field: " + field);
        }
        JSONArray found = new JSONArray();
        for (Channel ch : channels.values()) {
            if (field.equals("CHANNEL_ID") ? ch.id.equals(text) : ch.name.contains(text)) {
                found.put(channelJson(ch));
            }
        }
        return found;
    }

    /** The create/connect reply: a fresh channel token plus where to find the channel server. */
    private JSONObject joinReply(Channel ch, JSONObject req) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, ch.id);
        String user = newId("user");
        String auth = UUID.randomUUID().toString();
        nagUsers.put(user, auth);
        JSONObject reply = new JSONObject()
                .put("channelId", ch.id)
                .put("token", new JSONObject().put("tokenId", token))
                .put("configuration", new JSONObject()
                        .put("channelUrl", getChannelUrl())
                        .put("nagRestUrl", getRestUrl()))
                .put("nag", new JSONObject().put("data", new JSONObject()
                        .put("authToken", auth)
                        .put("userName", user)
                        .put("authExpires", String.valueOf(System.currentTimeMillis() + 86_400_000L))));
        if (!ch.name.isEmpty()) {
            reply.put("channelName", ch.name);
        }
        return reply;
    }

    private static JSONObject channelJson(Channel ch) throws JSONException {
        return new JSONObject()
                .put("channelId", ch.id)
                .put("channelName", ch.name)
                .put("status", ch.peers.isEmpty() ? "ready" : "connected")
                .put("peers", peersJson(ch));
    }

    private static JSONArray peersJson(Channel ch) {
        JSONArray a = new JSONArray();
        for (Peer peer : ch.peers.values()) {
            a.put(peer.json(false));
        }
        return a;
    }

    static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
