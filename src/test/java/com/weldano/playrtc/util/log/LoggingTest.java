/*
 * Checks the SDK's logging under Robolectric. The first test starts two peers with console level
 * ERROR and file level INFO, writing to a temporary folder, and connects them. It requires two p2p
 * stat uploads with result code 200, then parses the day's log file and compares it with the
 * console entries that ShadowLog captured. The second test runs with no service and expects
 * HttpAppender to log a write-IO failure code.
 */
package com.weldano.playrtc.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.weldano.playrtc.TestPeer;
import com.weldano.playrtc.util.network.HttpBase;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ChannelService;

/** J14 logging: console level, the day's file log and the stat upload to PUT {host}/stat. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * Captures the level and tag of a file line: two space-free fields, then the level in
     * brackets, then the tag in brackets. So "d t [WARN] [Peer] text" gives WARN and Peer, and
     * lines not in that form are skipped at the find below.
     */
    private static final Pattern LINE = Pattern.compile("^\\S+ \\S+ \\[(\\w+)\\] \\[([^\\]]*)\\] ");

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private TestPeer logged() throws Exception {
        TestPeer p = new TestPeer(false);
        // Console at ERROR and file at INFO differ, so the final checks can tell the two outputs
        // apart.
        p.config.log.console.setLevel(Log.ERROR);
        p.config.log.file.setLevel(Log.INFO);
        p.config.log.file.setLogPath(dir.getRoot().getPath());
        return p.start();
    }

    @Test
    public void callWritesFileLogAndUploadsP2PStats() throws Exception {
        ChannelService service = TestPeer.service();
        // Computed before the peers start; the file read at the end is named by this yyyyMMdd
        // string plus .log.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
        TestPeer a = logged();
        TestPeer b = logged();
        try {
            a.rtc.createChannel(null);
            a.awaitEvent("onConnectChannel");
            b.rtc.connectChannel(a.channelId, null);
            a.awaitEvent("onStateChange PeerSuccess");
            b.awaitEvent("onStateChange PeerSuccess");
            TestPeer.await(() -> service.stats().size() >= 2);
            Set<String> tokens = new HashSet<>();
            for (String stat : service.stats()) {
                JSONObject o = new JSONObject(stat);
                assertEquals("p2p", o.getString("type"));
                assertEquals("200", o.getString("resultCode"));
                assertEquals(a.channelId, o.getString("channelId"));
                tokens.add(o.getString("tokenId"));
            }
            // Two distinct tokenId values rule out one peer's upload being counted twice.
            assertEquals(2, tokens.size());
        } finally {
            a.rtc.close();
            b.rtc.close();
            service.stop();
        }

        List<String> lines = Files.readAllLines(new File(dir.getRoot(), day + ".log").toPath());
        Set<String> levels = new HashSet<>();
        Set<String> tags = new HashSet<>();
        for (String line : lines) {
            Matcher m = LINE.matcher(line);
            if (m.find()) {
                levels.add(m.group(1));
                tags.add(m.group(2));
            }
        }
        // INFO must appear and nothing below it, which matches the file level set in logged().
        assertTrue(levels.toString(), levels.contains("INFO") && Set.of("INFO", "WARN", "ERROR").containsAll(levels));
        assertTrue(lines.stream().anyMatch(l -> l.contains("onPeerConnectionChange")));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any console entry whose tag also appears in the file must be ERROR or higher
            // (Log.ERROR is 6, ASSERT 7). Tags never seen in the file are not checked.
            assertTrue(item.tag + " " + item.msg, !tags.contains(item.tag) || item.type >= Log.ERROR);
        }
    }

    @Test
    public void statUploadWithNoServiceLogsWriteFailure() throws Exception {
        TestPeer.noService();
        TestPeer a = new TestPeer(false).start();
        try {
            a.rtc.createChannel(null);
            a.awaitEvent("onError ChannelStart SendRequestFail");
            TestPeer.await(() -> !ShadowLog.getLogsForTag("HttpAppender").isEmpty());
            String msg = ShadowLog.getLogsForTag("HttpAppender").get(0).msg;
            assertTrue(msg, msg.startsWith("code=" + HttpBase.HTTP_CODE_WRITE_IO + " "));
        } finally {
            a.rtc.close();
        }
    }
}
