// Stand-in for the native media engine: it carries no media; it only lets the SDK's code run in one JVM under Robolectric.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A peer connection. Two of them link through the "a=x-standin-pc:<id>" line of the SDP they
 * exchange; once both hold a local and a remote description both go CHECKING then CONNECTED and
 * their data channels open. API calls only queue work; every callback comes from the engine thread.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /**
     * Each of these four policy enums holds one constant in this stub; the WebRTC library's
     * versions have more, such as RELAY for transports and BALANCED for bundling.
     */
    public enum IceTransportsType {
        ALL
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.MAXBUNDLE;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.DISABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String ID_LINE = "a=x-standin-pc:";
    private static final Pattern VIDEO_BANDWIDTH = Pattern.compile("a=mid:video\r\nb=AS:(\\d+)");
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, PeerConnection> REGISTRY = new ConcurrentHashMap<>();

    private final int id = NEXT_ID.getAndIncrement();
    private final Observer observer;
    private volatile boolean disposed;
    private volatile boolean connected;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();

    // Engine thread only.
    private PeerConnection peer;
    private boolean gathered;
    private final Map<MediaStream, MediaStream> mirrors = new LinkedHashMap<>();
    private long videoSentMs;
    private long audioSentMs;

    PeerConnection(Observer observer) {
        this.observer = observer;
        REGISTRY.put(id, this);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        Engine.post(() -> {
            if (connected && peer != null) {
                pairChannels(this, peer);
            }
        });
        return channel;
    }

    /**
     * Constraints are ignored here and the offer is the text from sdp(); the library builds its
     * offer from the added streams and the constraints.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            if (!disposed) {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        Engine.post(() -> {
            if (disposed) {
                return;
            }
            SessionDescription remote = remoteDescription;
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    /** Engine thread: false when this connection is gone, or (the observer told) the description is incomplete. */
    private boolean canSet(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return false;
        }
        if (sdp == null || sdp.type == null || sdp.description == null) {
            sdpObserver.onSetFailure("missing session description");
            return false;
        }
        return true;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            if (!canSet(sdpObserver, sdp)) {
                return;
            }
            localDescription = sdp;
            emit(o -> o.onSignalingChange(signalingAfter(sdp.type, true)));
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                // Gathering yields one loopback host candidate per connection, built from the id,
                // and contacts no ICE servers; the library gathers candidates from network
                // interfaces and the configured servers.
                IceCandidate candidate = new IceCandidate("audio", 0,
                        "candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (50000 + id) + " typ host generation 0");
                emit(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
                emit(o -> o.onIceCandidate(candidate));
                emit(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
            }
            tryConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Engine.post(() -> {
            if (!canSet(sdpObserver, sdp)) {
                return;
            }
            remoteDescription = sdp;
            // Linking goes through the id line that sdp() writes, not through ICE. A description
            // without that line leaves peer unset, so the connection never reaches CONNECTED.
            PeerConnection other = REGISTRY.get(linkId(sdp.description));
            if (other != null && other != this && !connected) {
                peer = other;
            }
            emit(o -> o.onSignalingChange(signalingAfter(sdp.type, false)));
            mirrorPeerStreams();
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    public boolean addStream(MediaStream stream) {
        if (stream == null || localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    /**
     * The candidate is never used; only null and the disposed flag decide the result, whereas the
     * library hands the candidate to ICE.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return candidate != null && !disposed;
    }

    /**
     * The servers and constraints are ignored here; only the disposed flag decides the result.
     */
    public boolean updateIce(List<IceServer> iceServers, MediaConstraints constraints) {
        return !disposed;
    }

    /** Reports are computed on the engine thread from this link's counters. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored, so the reports always cover the whole link, unlike the
        // library, which can narrow them to one track.
        if (disposed || statsObserver == null) {
            return false;
        }
        Engine.post(() -> {
            if (!disposed) {
                statsObserver.onComplete(statsReports());
            }
        });
        return true;
    }

    /** Nothing reaches this observer afterwards; the linked side's channels close and it is told DISCONNECTED. */
    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        REGISTRY.remove(id);
        Engine.post(() -> {
            connected = false;
            Engine.removeConnected(this);
            PeerConnection other = peer;
            if (other != null && other.peer == this) {
                other.linkLost();
            }
            for (DataChannel channel : channels) {
                channel.closeQuietly();
            }
        });
    }

    boolean isConnected() {
        return connected;
    }

    /** Engine thread: adds elapsed time to the sending counters while connected. */
    void countMedia(long ms) {
        if (!connected) {
            return;
        }
        VideoTrack video = firstVideoTrack();
        if (video != null && video.producing()) {
            videoSentMs += ms;
        }
        for (MediaStream stream : localStreams) {
            for (AudioTrack audio : stream.audioTracks.toArray(new AudioTrack[0])) {
                if (audio.enabled() && !audio.disposed) {
                    audioSentMs += ms;
                    return;
                }
            }
        }
    }

    private void emit(Consumer<Observer> call) {
        if (!disposed && observer != null) {
            call.accept(observer);
        }
    }

    private String sdp() {
        String connection = "c=IN IP4 0.0.0.0\r\n";
        return "v=0\r\n"
                + "o=- " + (1000 + id) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio video data\r\n"
                + ID_LINE + id + "\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n" + connection
                + "a=mid:audio\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10; useinbandfec=1\r\n"
                + "a=rtpmap:103 ISAC/16000\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\n" + connection
                + "a=mid:video\r\n"
                + "a=rtpmap:100 VP8/90000\r\n"
                + "m=application 9 DTLS/SCTP 5000\r\n" + connection
                + "a=mid:data\r\n"
                + "a=sctpmap:5000 webrtc-datachannel 1024\r\n";
    }

    private static int linkId(String description) {
        for (String line : description.split("\r?\n")) {
            if (line.startsWith(ID_LINE)) {
                try {
                    return Integer.parseInt(line.substring(ID_LINE.length()).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private static SignalingState signalingAfter(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            case PRANSWER:
                return local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
            default:
                return SignalingState.STABLE;
        }
    }

    /** Engine thread: one remote stream per stream the linked side added, tracks in place before onAddStream. */
    private void mirrorPeerStreams() {
        if (peer == null) {
            return;
        }
        for (MediaStream origin : peer.localStreams) {
            if (mirrors.containsKey(origin)) {
                continue;
            }
            MediaStream mirror = new MediaStream(origin.label);
            for (AudioTrack track : origin.audioTracks.toArray(new AudioTrack[0])) {
                mirror.addTrack(new AudioTrack(track.id));
            }
            for (VideoTrack track : origin.videoTracks.toArray(new VideoTrack[0])) {
                mirror.addTrack(new VideoTrack(track, this));
            }
            mirrors.put(origin, mirror);
            emit(o -> o.onAddStream(mirror));
        }
    }

    private boolean hasBothDescriptions() {
        return localDescription != null && remoteDescription != null;
    }

    /** Engine thread. */
    private void tryConnect() {
        PeerConnection other = peer;
        if (connected || other == null || other.disposed || other.peer != this
                || !hasBothDescriptions() || !other.hasBothDescriptions()) {
            return;
        }
        emit(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
        other.emit(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
        connected = true;
        other.connected = true;
        Engine.addConnected(this);
        Engine.addConnected(other);
        emit(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
        other.emit(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
        pairChannels(this, other);
        pairChannels(other, this);
    }

    /** Engine thread: pairs a's channels by label with b's, creating (and announcing) missing ones on b, and opens them. */
    private static void pairChannels(PeerConnection a, PeerConnection b) {
        for (DataChannel mine : a.channels) {
            if (mine.isDisposed() || mine.peer != null || mine.state() == DataChannel.State.CLOSED) {
                continue;
            }
            DataChannel theirs = null;
            for (DataChannel candidate : b.channels) {
                if (!candidate.isDisposed() && candidate.peer == null && candidate.state() != DataChannel.State.CLOSED
                        && candidate.label.equals(mine.label)) {
                    theirs = candidate;
                    break;
                }
            }
            boolean announce = theirs == null;
            if (announce) {
                theirs = new DataChannel(mine.label);
                b.channels.add(theirs);
            }
            mine.peer = theirs;
            theirs.peer = mine;
            mine.open();
            theirs.open();
            if (announce) {
                DataChannel created = theirs;
                b.emit(o -> o.onDataChannel(created));
            }
        }
    }

    /** Engine thread: the linked side was disposed. */
    private void linkLost() {
        boolean wasConnected = connected;
        connected = false;
        Engine.removeConnected(this);
        for (DataChannel channel : channels) {
            if (channel.peer != null) {
                channel.peer = null;
                channel.closeAndNotify();
            }
        }
        if (wasConnected) {
            emit(o -> o.onIceConnectionChange(IceConnectionState.DISCONNECTED));
        }
    }

    private VideoTrack firstVideoTrack() {
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks.toArray(new VideoTrack[0])) {
                if (track.source != null && !track.disposed) {
                    return track;
                }
            }
        }
        return null;
    }

    private boolean hasAudioTrack() {
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Engine thread. */
    private StatsReport[] statsReports() {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        // googRtt is a constant 1 while connected, not a measured round trip as in the library.
        reports.add(report("Conn-data-0-0", "googCandidatePair", now,
                "googActiveConnection", String.valueOf(connected),
                "googLocalCandidateType", "local",
                "googRemoteCandidateType", "local",
                "googRtt", connected ? "1" : "0"));
        addSsrcReports(reports, now, this, true);
        if (peer != null && !mirrors.isEmpty()) {
            addSsrcReports(reports, now, peer, false);
        }
        reports.add(report("bweforvideo", "VideoBwe", now,
                "googAvailableSendBandwidth", String.valueOf(connected ? bandwidth(remoteDescription) : 0),
                "googAvailableReceiveBandwidth", String.valueOf(connected ? bandwidth(localDescription) : 0)));
        return reports.toArray(new StatsReport[0]);
    }

    /** ssrc reports for what sender sends, seen from this side as "send" or "recv". */
    private void addSsrcReports(List<StatsReport> reports, double now, PeerConnection sender, boolean sending) {
        String direction = sending ? "send" : "recv";
        String suffix = sending ? "Sent" : "Received";
        String packets = sending ? "packetsSent" : "packetsReceived";
        VideoTrack video = sender.firstVideoTrack();
        if (video != null) {
            VideoSource source = video.source;
            int frameRate = connected && video.producing() ? source.frameRate : 0;
            // Packet counts come from elapsed time, not traffic. For example, 2000 ms of producing
            // video at 30 fps gives 2000 * 30 / 1000 = 60 packets, and 2000 ms of audio gives 100
            // packets at one per 20 ms.
            reports.add(report("ssrc_" + (sender.id * 10 + 1) + "_" + direction, "ssrc", now,
                    "googFrameWidth" + suffix, String.valueOf(source.width),
                    "googFrameHeight" + suffix, String.valueOf(source.height),
                    "googFrameRate" + suffix, String.valueOf(frameRate),
                    packets, String.valueOf(sender.videoSentMs * source.frameRate / 1000),
                    "packetsLost", "0"));
        }
        if (sender.hasAudioTrack()) {
            reports.add(report("ssrc_" + (sender.id * 10 + 2) + "_" + direction, "ssrc", now,
                    packets, String.valueOf(sender.audioSentMs / 20),
                    "packetsLost", "0"));
        }
    }

    /** The video b=AS of a description in bits per second, 0 when absent. */
    private static long bandwidth(SessionDescription description) {
        if (description == null) {
            return 0;
        }
        Matcher m = VIDEO_BANDWIDTH.matcher(description.description);
        return m.find() ? Long.parseLong(m.group(1)) * 1000 : 0;
    }

    private static StatsReport report(String id, String type, double timestamp, String... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
        }
        return new StatsReport(id, type, timestamp, values);
    }
}
