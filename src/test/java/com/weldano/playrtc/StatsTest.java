/*
 * Checks the stats report and the stats monitor on a connected pair with unequal video limits, so
 * each side's numbers can be told apart. The report test checks values, the interval floor and
 * that stopping ends delivery. The monitor test writes to two temporary files in turn to show it
 * restarts after a stop.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 stats report and J12 stats monitor: A sends 640x480 at 30 fps, B 320x240 at 15 fps. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends PeerPairTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestPeer.addCameras();
        a = new TestPeer(true);
        // A allows 1500 kbps; B is capped at 320x240, 15 fps and 800 kbps.
        a.config.bandwidth.setVideoBitrateKbps(1500);
        b = new TestPeer(true);
        b.config.video.setMaxFrameSize(320, 240);
        b.config.video.setMaxFrameRate(15);
        b.config.bandwidth.setVideoBitrateKbps(800);
        a.start();
        b.start();
        TestPeer.connect(a, b);
    }

    @Test
    public void reportsStatsFromTheLinkUntilStopped() throws Exception {
        List<PlayRTCStatsReport> reports = new CopyOnWriteArrayList<>();
        long start = System.currentTimeMillis();
        a.rtc.startStatsReport(500, reports::add);
        TestPeer.await(() -> !reports.isEmpty());
        // A 500 ms request still waits at least 2000 ms for its first report.
        assertTrue("interval floor 2000 ms", System.currentTimeMillis() - start >= 2000);
        a.rtc.stopStatsReport();

        PlayRTCStatsReport r = reports.get(0);
        assertEquals("local", r.getLocalCandidate());
        assertEquals("local", r.getRemoteCandidate());
        assertEquals(1, r.getRtt());
        assertEquals(List.of(640, 480, 30, 320, 240, 15), List.of(r.getLocalFrameWidth(), r.getLocalFrameHeight(),
                r.getLocalFrameRate(), r.getRemoteFrameWidth(), r.getRemoteFrameHeight(), r.getRemoteFrameRate()));
        // A's send bandwidth follows B's 800 kbps, 800 x 1000 = 800000 bps, and its receive
        // follows A's own 1500 kbps, giving 1500000.
        assertEquals(800000, r.getAvailableSendBandwidth());
        assertEquals(1500000, r.getAvailableReceiveBandwidth());
        // An RTT of 1 and losses of 0 each rate at level 1.
        assertEquals(1, r.getRttRating().getLevel());
        assertEquals(1f, r.getRttRating().getValue(), 0);
        for (PlayRTCStatsReport.RatingValue lost : List.of(r.getFractionRating(), r.getLocalAudioFractionLost(),
                r.getLocalVideoFractionLost(), r.getRemoteAudioFractionLost(), r.getRemoteVideoFractionLost())) {
            assertEquals(1, lost.getLevel());
            assertEquals(0f, lost.getValue(), 0);
        }

        int count = reports.size();
        // After stop, waiting longer than the 2000 ms floor and idling the main looper adds no
        // report.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, reports.size());
    }

    @Test
    public void monitorWritesPeerStatsAndStartsAgainAfterStop() throws Exception {
        PlayRTCImpl rtc = (PlayRTCImpl) a.rtc;
        for (File file : List.of(tmp.newFile(), tmp.newFile())) {
            // The same instance starts once per file, so the second pass checks a restart after
            // stop.
            assertTrue(rtc.startStatMonitor(file.getPath(), 100));
            assertEquals(file.getPath(), rtc.getMonitorFileName());
            TestPeer.await(() -> file.length() > 0);
            assertTrue(rtc.stopStatMonitor());
            long length = file.length();
            String text = Files.readString(file.toPath());
            assertTrue(text.contains("\"remotePeerid\":\"" + b.rtc.getPeerId() + "\""));
            assertTrue(text.contains("\"media\":\"local-video\""));
            assertTrue(text.contains("\"media\":\"remote-audio\""));
            assertTrue(text.contains("\"endTime\""));
            // Twice the 100 ms interval passes with no growth, so writing has stopped.
            Thread.sleep(200);
            assertEquals(length, file.length());
        }
    }
}
