/*
 * Exercises media between two started instances: stream lookup, rendering, muting, pause and
 * resume, audio path, camera failure, an audio-only WebRTCClient, and camera switching with the
 * back flash. Internal state is read from private fields through TestPeer.field, so renaming those
 * fields breaks these tests.
 */
package com.weldano.playrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.ui.PlayRTCVideoView;
import com.weldano.playrtc.webrtc.EnvMediaConstraints;
import com.weldano.playrtc.webrtc.WebRTCClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturerAndroid;

/** J9 media and J10 camera: A sends audio and video, B audio only. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends PeerPairTest {
    @Before
    public void setUp() throws Exception {
        TestPeer.addCameras();
        a = new TestPeer(true).start();
        b = new TestPeer(false).start();
    }

    /**
     * Waits for the local stream and then the channel connection, after which getLocalMedia
     * returns the local media.
     */
    private void createChannel() throws Exception {
        a.rtc.createChannel(null);
        a.awaitEvent("onAddLocalStream");
        a.awaitEvent("onConnectChannel");
    }

    @Test
    public void mediaStreamsMuteRenderPauseAndAudioPath() throws Exception {
        createChannel();
        assertSame(a.local, a.rtc.getLocalMedia());
        TestPeer.connect(a, b);
        String aId = a.rtc.getPeerId();
        PlayRTCMedia local = a.rtc.getLocalMedia();
        assertSame(a.local, local);
        // An instance has no remote media under its own peer id, so this lookup gives null.
        assertNull(a.rtc.getRemoteMedia(aId));
        PlayRTCMedia fromA = b.rtc.getRemoteMedia(aId);
        PlayRTCMedia fromB = a.rtc.getRemoteMedia(b.rtc.getPeerId());
        assertSame(b.remote.get(aId), fromA);
        assertTrue(fromA.hasVideoStream() && fromA.hasAudioStream());
        assertTrue(fromB.hasAudioStream());
        assertFalse(fromB.hasVideoStream());

        // The view is 320x240, but the observer reports the incoming frame size, so seeing 640x480
        // shows B renders A's video.
        PlayRTCVideoView view = new PlayRTCVideoView(RuntimeEnvironment.getApplication(), new Point(320, 240));
        List<String> sizes = new CopyOnWriteArrayList<>();
        view.setVideoFrameObserver((v, w, h, rotation) -> sizes.add(w + "x" + h));
        fromA.setVideoRenderer(view.getVideoRenderer());
        TestPeer.await(() -> sizes.contains("640x480"));

        MediaStream stream = (MediaStream) TestPeer.field(local, "mediaStream");
        // Muting disables the underlying track and returns true; unmuting video enables its track
        // again.
        assertTrue(local.setVideoMute(true));
        assertTrue(local.setAudioMute(true));
        assertFalse(stream.videoTracks.get(0).enabled() || stream.audioTracks.get(0).enabled());
        assertTrue(local.setVideoMute(false));
        assertTrue(stream.videoTracks.get(0).enabled());
        // B has no local video track, so muting its video returns false.
        assertFalse(b.rtc.getLocalMedia().setVideoMute(true));

        a.rtc.pause();
        // Pause and resume toggle the stopped flag on the video source reached through connector
        // and rtcCore.
        assertEquals(true, TestPeer.field(a.rtc, "connector", "rtcCore", "videoSource", "stopped"));
        a.rtc.resume();
        assertEquals(false, TestPeer.field(a.rtc, "connector", "rtcCore", "videoSource", "stopped"));

        a.rtc.notificationAudioType(PlayRTC.PlayRTCAudioType.AudioSpeaker);
        // The audio path is stored as the enum's ordinal, so AudioSpeaker is compared by ordinal.
        assertEquals(PlayRTC.PlayRTCAudioType.AudioSpeaker.ordinal(),
                TestPeer.field(a.rtc, "connector", "rtcCore", "audioSource", "audioPath"));
    }

    @Test
    public void cameraInUseReportsMediaError() throws Exception {
        // The camera-in-use flag is static, so finally resets it to keep later tests unaffected.
        VideoCapturerAndroid.camerasInUse = true;
        try {
            a.rtc.createChannel(null);
            a.awaitEvent("onError");
        } finally {
            VideoCapturerAndroid.camerasInUse = false;
        }
        // Any onError is accepted; what matters is that no local stream was ever added.
        assertFalse(a.heard("onAddLocalStream"));
    }

    @Test
    public void audioOnlyClientStreamIsReady() {
        WebRTCClient client = new WebRTCClient();
        client.setMediaConstraints(new EnvMediaConstraints());
        client.setMediaConstraints(false, true);
        List<MediaStream> ready = new CopyOnWriteArrayList<>();
        client.createLocalMediaStream(new WebRTCClient.WebRTCLocalMediaObserver() {
            @Override
            public void onLocalMediaStreamFail(int whatFailer) {
            }

            @Override
            public void onReadyLocalMediaStream(MediaStream localStream) {
                ready.add(localStream);
            }
        }, WebRTCClient.CAMERA_ALL);
        // The callback is checked as soon as createLocalMediaStream returns, so for this setup the
        // stream arrives synchronously with one audio track.
        assertEquals(1, ready.size());
        assertEquals(1, ready.get(0).audioTracks.size());
    }

    @Test
    public void switchesCameraAndBackFlashOnlyWithPeer() throws Exception {
        createChannel();
        // Before any peer connects, switching camera and setting the flash both fail, and the
        // flash reads off.
        assertFalse(a.rtc.switchVideoCamera());
        assertFalse(a.rtc.setBackCameraFlash(true));
        assertFalse(a.rtc.isBackCameraFlashOn());

        TestPeer.connect(a, b);
        a.rtc.setBackCameraFlash(true);
        // On the front camera the flash request has no effect; after switching to the back camera
        // it turns on, and switching away turns it off again.
        assertFalse("front camera has no flash", a.rtc.isBackCameraFlashOn());
        assertTrue(a.rtc.switchVideoCamera());
        assertTrue(a.rtc.setBackCameraFlash(true));
        assertTrue(a.rtc.isBackCameraFlashOn());
        assertTrue(a.rtc.switchVideoCamera());
        assertFalse(a.rtc.isBackCameraFlashOn());
    }
}
