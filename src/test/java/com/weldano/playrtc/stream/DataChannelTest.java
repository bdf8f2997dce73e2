/*
 * Connects two audio-only peers with data channels enabled and checks what A's sends produce on
 * both sides. Recorder turns the data and send callbacks into text lines plus the received headers
 * and payloads; ra listens on A and rb on B, attached through each TestPeer's onData hook as the
 * stream arrives. Each test calls connect first, which waits for Open on both sides and picks da
 * and db. The expected numbers show the framing: text counts 2 bytes a character, and payloads are
 * split into fragments whose cumulative sizes appear in progress and sending events. Some tests
 * reach private fields by reflection to send raw frames or find the sender thread.
 */
package com.weldano.playrtc.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldano.playrtc.PeerPairTest;
import com.weldano.playrtc.TestPeer;
import com.weldano.playrtc.observer.PlayRTCDataObserver;
import com.weldano.playrtc.observer.PlayRTCSendDataObserver;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;
import com.weldano.playrtc.webrtc.peer.datachannel.WebRTCDataChannel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.DataChannel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8 data between peers: text, bytes and files over the data channel, A sending to B. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest extends PeerPairTest {
    /** Records what one side's data and send observers hear. */
    static class Recorder implements PlayRTCDataObserver, PlayRTCSendDataObserver {
        /**
         * Progress, error, state and send lines in arrival order; after connect the first line is
         * "state Open", which is why the exact-order checks start at index 1.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Header and payload of each complete message sit at the same index in these two lists.
         */
        final List<PlayRTCDataHeader> headers = new CopyOnWriteArrayList<>();
        final List<byte[]> messages = new CopyOnWriteArrayList<>();

        public void onProgress(PlayRTCData d, String id, String uid, int index, long recvSize, PlayRTCDataHeader h) {
            events.add("progress " + index + " " + recvSize);
        }
        public void onMessage(PlayRTCData d, String id, String uid, PlayRTCDataHeader h, byte[] data) {
            headers.add(h);
            messages.add(data);
        }
        public void onError(PlayRTCData d, String id, String uid, long msgId, PlayRTCData.PlayRTCDataCode code, String m) {
            events.add("error " + code);
        }
        public void onStateChange(PlayRTCData d, String id, String uid, PlayRTCData.PlayRTCDataStatus state) {
            events.add("state " + state);
        }
        public void onSending(PlayRTCData d, String id, String uid, long msgId, long sent, long len, long idx, long count) {
            events.add("sending " + sent + "/" + len + " " + idx + "/" + count);
        }
        public void onSuccess(PlayRTCData d, String id, String uid, long msgId, long len) {
            events.add("success " + len);
        }
        /**
         * Waits until this exact line has been recorded at least the given number of times.
         */
        void await(String event, int times) throws InterruptedException {
            TestPeer.await(() -> events.stream().filter(event::equals).count() >= times);
        }
    }

    private final Recorder ra = new Recorder();
    private final Recorder rb = new Recorder();
    private PlayRTCData da;
    private PlayRTCData db;

    @Before
    public void setUp() throws Exception {
        a = new TestPeer(false);
        b = new TestPeer(false);
        a.config.data.setEnable(true);
        b.config.data.setEnable(true);
        // Attached from onAddDataStream, so each recorder hears the state changes that follow,
        // including Open.
        a.onData = d -> d.setEventObserver(ra);
        b.onData = d -> d.setEventObserver(rb);
    }

    private void connect() throws Exception {
        a.start();
        b.start();
        TestPeer.connect(a, b);
        // Both sides must report Open before sending; an earlier send fails with NotOpen, as
        // failedSendsReportErrorAndNoSuccess shows.
        ra.await("state Open", 1);
        rb.await("state Open", 1);
        // A's stream toward B is stored under B's peer id, and B's under A's.
        da = a.data.get(b.rtc.getPeerId());
        db = b.data.get(a.rtc.getPeerId());
        assertEquals(PlayRTCData.PlayRTCDataStatus.Open, da.getStatus());
    }

    @Test
    public void sendsShortAndLongText() throws Exception {
        connect();
        StringBuilder sb = new StringBuilder();
        // Appends numbers and spaces until there are at least 5000 characters, then cuts to
        // exactly 5000.
        for (int i = 0; sb.length() < 5000; i++) {
            sb.append(i).append(' ');
        }
        String text = sb.substring(0, 5000);
        da.sendText("hello", ra);
        da.sendText(text, ra);
        TestPeer.await(() -> rb.messages.size() == 2);

        // sizes in bytes count text as 2 bytes a character; the header counts characters
        assertEquals("hello", new String(rb.messages.get(0)));
        assertEquals(text, new String(rb.messages.get(1)));
        PlayRTCDataHeader h = rb.headers.get(1);
        assertEquals(PlayRTCDataHeader.DATA_TYPE_TEXT, h.getType());
        assertEquals(5000, h.getSize());
        // 5000 characters make 10000 bytes: a first fragment reaching 8156 and a second carrying
        // the other 1844, hence count 2, while "hello" is 10 bytes in one fragment.
        assertEquals(2, h.getCount());
        assertEquals(1, rb.headers.get(0).getCount());
        // Each progress line gives the fragment index and the bytes received so far.
        assertEquals(List.of("progress 0 10", "progress 0 8156", "progress 1 10000"), rb.events.subList(1, 4));
        ra.await("success 10000", 1);
        // A reports each fragment as sent/total and index/count, then success with the byte total,
        // message by message in order.
        assertEquals(List.of("sending 10/10 0/1", "success 10", "sending 8156/10000 0/2", "sending 10000/10000 1/2",
                "success 10000"), ra.events.subList(1, 6));
    }

    @Test
    public void sendsBytesInThreeFragments() throws Exception {
        connect();
        byte[] bytes = new byte[20000];
        // A seeded Random gives the same 20000 bytes on each run.
        new Random(8).nextBytes(bytes);
        da.sendByte(bytes, "image/png", ra);
        TestPeer.await(() -> rb.messages.size() == 1);

        assertArrayEquals(bytes, rb.messages.get(0));
        PlayRTCDataHeader h = rb.headers.get(0);
        assertTrue(h.isBinary());
        assertEquals("image/png", h.getMimeType());
        assertEquals(20000, h.getSize());
        assertEquals(3, h.getCount());
        // Cumulative sizes: the first fragment carries 7644 bytes, the second 8172 more (15816),
        // the last 4184.
        assertEquals(List.of("progress 0 7644", "progress 1 15816", "progress 2 20000"), rb.events.subList(1, 4));
        ra.await("success 20000", 1);
        assertTrue(ra.events.contains("sending 15816/20000 1/3"));
    }

    @Test
    public void sendsFilesAsBytesAndToFile() throws Exception {
        connect();
        // 13 bytes repeated 1000 times, 13000 bytes in all.
        byte[] content = "file content\n".repeat(1000).getBytes();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        Files.write(file.toPath(), content);

        da.sendFile(file, ra);
        TestPeer.await(() -> rb.messages.size() == 1);
        assertArrayEquals(content, rb.messages.get(0));
        // The header carries the sent file's name.
        assertEquals("note.txt", rb.headers.get(0).getFileName());

        // B now writes the next incoming file to disk, and the message bytes hold its path instead
        // of the content.
        db.setFileReveMode(PlayRTCData.PlayRTCFileReveType.File);
        // The stream overload takes the name, which becomes the file name under B's files
        // directory.
        da.sendFile(new ByteArrayInputStream(content), "copy.txt", ra);
        TestPeer.await(() -> rb.messages.size() == 2);
        File received = new File(new String(rb.messages.get(1)));
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(new File(filesDir, "copy.txt").getAbsolutePath(), received.getAbsolutePath());
        assertArrayEquals(content, Files.readAllBytes(received.toPath()));
        // Two successes of 13000 bytes, one for each sent file.
        ra.await("success " + content.length, 2);

        // each received file, in either mode, sends the data stat
        Predicate<String> dataStat = t -> t.contains("\"type\":\"data\"");
        // Exactly two data reports must reach the service, one for each received file.
        TestPeer.await(() -> service.stats().stream().filter(dataStat).count() == 2);
        // The first data report carries result 200, A's channel and the full received size.
        JSONObject stat = new JSONObject(service.stats().stream().filter(dataStat).findFirst().get());
        assertEquals("200", stat.getString("resultCode"));
        assertEquals(a.channelId, stat.getString("channelId"));
        assertEquals(content.length, stat.getLong("fileRecvSize"));
    }

    @Test
    public void failedSendsReportErrorAndNoSuccess() throws Exception {
        // Replaces the hook from setUp: the send happens as the stream arrives, before it is open,
        // and must report NotOpen.
        a.onData = d -> {
            d.setEventObserver(ra);
            d.sendText("too early", ra);
        };
        connect();
        ra.await("error NotOpen", 1);

        // A path that does not exist yields FileIO.
        da.sendFile(new File("no-such-file.bin"), ra);
        ra.await("error FileIO", 1);
        InputStream broken = new InputStream() {
            // available reports 100 bytes while every read throws, so the stream looks readable
            // but fails on its first read.
            public int available() {
                return 100;
            }
            public int read() throws IOException {
                throw new IOException("read fails");
            }
        };
        da.sendFile(broken, "broken.bin", ra);
        ra.await("error FileIO", 2);
        // None of the three sends reports success, and B receives nothing.
        assertFalse(ra.events.stream().anyMatch(e -> e.startsWith("success")));
        assertTrue(rb.messages.isEmpty());
    }

    @Test
    public void sendsEmptyTextAndTextBeyondTheBasicPlane() throws Exception {
        connect();
        // An empty text must still arrive as an empty message.
        da.sendText("", ra);
        // The emoji is a surrogate pair, two chars, and must come through intact.
        da.sendText("smile \uD83D\uDE00", ra);
        TestPeer.await(() -> rb.messages.size() == 2);
        assertEquals("", new String(rb.messages.get(0)));
        assertEquals("smile \uD83D\uDE00", new String(rb.messages.get(1)));
    }

    @Test
    public void sendsStreamReadInPiecesUnderALongName() throws Exception {
        connect();
        byte[] content = new byte[20000];
        new Random(3).nextBytes(content);
        // Each read returns at most 1000 bytes, so the sender must gather many short reads into
        // its fragments.
        InputStream pieces = new FilterInputStream(new ByteArrayInputStream(content)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        // 154 characters, of which B gets only the first 128.
        String name = "n".repeat(150) + ".bin";
        da.sendFile(pieces, name, ra);
        TestPeer.await(() -> rb.messages.size() == 1);
        assertArrayEquals(content, rb.messages.get(0));
        assertEquals(name.substring(0, 128), rb.headers.get(0).getFileName());
    }

    @Test
    public void shortAndStrayMessagesDoNotStopLaterOnes() throws Exception {
        connect();
        // Reflection reaches the engine DataChannel under da, so these frames skip the SDK's own
        // framing.
        DataChannel raw = (DataChannel) TestPeer.field(da, "dc", "dc");
        // 4 bytes, too short to hold a header.
        raw.send(new DataChannel.Buffer(ByteBuffer.allocate(4), true));
        // a continuation fragment with no block started: id, header type 1, index 1, size 0
        raw.send(new DataChannel.Buffer(ByteBuffer.allocate(20).putDouble(7).putInt(1).putInt(1).putInt(0).flip(), true));
        // a text master header with no fragments: id, type 0, size 0, text, count 0, index 0, size 0
        raw.send(new DataChannel.Buffer(ByteBuffer.allocate(36).putDouble(8).putInt(0).putDouble(0).putInt(0)
                .putInt(0).putInt(0).putInt(0).flip(), true));
        // A normal text after the malformed frames, which B must still receive.
        da.sendText("hello", ra);
        // At least one malformed frame is reported as ParseFail.
        rb.await("error ParseFail", 1);
        TestPeer.await(() -> rb.messages.size() == 2);
        // The master header with count 0 yields an empty message ahead of "hello".
        assertEquals("", new String(rb.messages.get(0)));
        assertEquals("hello", new String(rb.messages.get(1)));
    }

    @Test
    public void closeDuringASendEndsItQuietly() throws Exception {
        connect();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions escaping the sender thread go to the default handler; replacing it collects
        // them, and finally restores the previous one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // 1 MiB needs about 128 fragments of the sizes above, so close lands mid-send.
            da.sendByte(new byte[1 << 20], null, ra);
            TestPeer.await(() -> ra.events.stream().anyMatch(e -> e.startsWith("sending")));
            // The sending thread, read before close so it can be joined.
            Thread sender = (Thread) TestPeer.field(da, "dc", "sendThread");
            a.rtc.close();
            // The sender must end within 5 seconds of close, with no uncaught exception.
            sender.join(5000);
            assertFalse(sender.isAlive());
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void peerKeepsItsStatesAndReleasesEveryChannel() throws Exception {
        connect();
        // Private chain from the PlayRTC instance to the WebRTCPeer of its connected peer.
        WebRTCPeer peer = (WebRTCPeer) TestPeer.field(a.rtc, "connector", "oPeerInfo", "oRtcPeer");
        assertEquals(WebRTCPeer.PeerIceConnectionState.CONNECTED, peer.getPeerIceConnectionState());
        assertEquals(WebRTCPeer.PeerSignalingState.STABLE, peer.getPeerSignalingState());
        // A second channel created directly on the peer, to check that dispose releases it too.
        WebRTCDataChannel second = peer.createDataChannel("second", false);
        peer.dispose();
        // each released channel lets go of its engine channel
        assertNull(TestPeer.field(da, "dc", "dc"));
        assertNull(TestPeer.field(second, "dc"));
        peer.dispose(); // a second dispose finds no listener
    }
}
