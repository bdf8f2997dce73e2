/*
 * Builds and holds the WebRTC objects a PlayRTC session needs. These are a one-time global
 * initialization, one PeerConnectionFactory per instance, the ICE server list turned into
 * PeerConnection.IceServer entries, and a local media stream of camera video and microphone audio.
 * createLocalMediaStream only queues a MediaRunnable through TaskSynchronizer. That runnable reads
 * the enable flags, the audio type and the video and audio configs from the PlayRTCContext, builds
 * the tracks, and reports either the stream or a failure code to the WebRTCLocalMediaObserver.
 * dispose releases the stream, the sources and the factory in that order and nulls each reference.
 */
package com.weldano.playrtc.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.weldano.playrtc.PlayRTC;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.webrtc.peer.WebRTCPeer;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCFactory {

	private final static String LOG_TAG = WebRTCFactory.class.getSimpleName();

	public static enum LogServerity {
		LOG_DEBUG, LOG_INFO, LOG_WARNING, LOG_ERROR
	}

	protected static final int MEDIA_VIDEO	= 0;
	protected static final int MEDIA_AUDIO  = 1;

	protected static final String MEDIA_MANDATORY           	= "mandatory";
	protected static final String MEDIA_OPTIONAL            	= "optional";

	private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT      = "googEchoCancellation";
	private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT      = "googAutoGainControl";
	private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT    	= "googHighpassFilter";
	private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT      = "googNoiseSuppression";

	private static final String MAX_VIDEO_WIDTH_CONSTRAINT 			    = "maxWidth";
	private static final String MIN_VIDEO_WIDTH_CONSTRAINT 				= "minWidth";
	private static final String MAX_VIDEO_HEIGHT_CONSTRAINT 			= "maxHeight";
	private static final String MIN_VIDEO_HEIGHT_CONSTRAINT 			= "minHeight";
	private static final String MAX_VIDEO_FPS_CONSTRAINT    			= "maxFrameRate";
	private static final String MIN_VIDEO_FPS_CONSTRAINT    			= "minFrameRate";
	private static final String MAX_VIDEO_ASPECTRATIO_CONSTRAINT    	= "maxAspectRatio";
	private static final String MIN_VIDEO_ASPECTRATIO_CONSTRAINT    	= "minAspectRatio";

	/**
	 * Static and shared by every instance. Once true, initialize skips the native global setup;
	 * while false, each call tries it again.
	 */
	protected static boolean factoryStaticInitialized = false;
	protected PeerConnectionFactory factory = null;

	/**
	 * Null until a list is set or a server is added. setIceServers and resetIceServers keep the
	 * caller's list by reference rather than copying it.
	 */
	LinkedList<ICEServer> iceServers = null;
	private boolean videoEnable		= true;
	private boolean audioEnable		= true;

    private PlayRTCContext context = null;

	protected VideoCapturerAndroid videoCapturer = null;
	protected VideoSource videoSource = null;
	protected AudioSource audioSource = null;
	protected MediaStream localStream = null;
	/**
	 * Set by stopVideoSource so that restartVideoSource only acts on a source that was actually
	 * stopped.
	 */
	protected boolean videoSourceStopped = false;
	protected WebRTCLocalMediaObserver mediaObserver = null;
	/**
	 * Its ordinal is passed to the audio source as the current audio path, both when the source is
	 * built and on each notificationAudioType call.
	 */
	private PlayRTC.PlayRTCAudioType audioType = PlayRTC.PlayRTCAudioType.AudioNone;


	/**
	 * Returns whether the global setup has succeeded, in this call or an earlier one.
	 */
	public static boolean initialize(Context context) {

		boolean hw_aec_enabled = false;
		boolean vp8_hw_acceleration = true;

		if(!factoryStaticInitialized) {
			// Turns on audio and video initialization and VP8 hardware acceleration, and passes
			// the renderer's EGL context so decoded video can be drawn through VideoRendererGui.
			factoryStaticInitialized = PeerConnectionFactory.initializeAndroidGlobals(context,
																					  true,
																					  true,
																					  vp8_hw_acceleration,
																					  VideoRendererGui.getEGLContext());
		}
        Logger.d(Logger.CF, LOG_TAG, "initializeAndroidGlobals AcousticEchoCanceler[%s] [%s]", hw_aec_enabled+"", factoryStaticInitialized+"");
		return factoryStaticInitialized;
	}

	public WebRTCFactory(PlayRTCContext context) {
	    this.context = context;
		this.factory = new PeerConnectionFactory();
	}

	/**
	 * Maps an android.util.Log level to a WebRTC severity: VERBOSE, WARN and ERROR map to their
	 * namesakes, and DEBUG maps to LS_SENSITIVE. Any other value, INFO or ASSERT for example,
	 * falls back to LS_INFO.
	 */
	public void setConsoleLogLevel(int serverity) {

		Logging.Severity logSeverity = Logging.Severity.LS_INFO;
		if(serverity == Log.VERBOSE) {
			logSeverity = Logging.Severity.LS_VERBOSE;
		} else if(serverity == Log.WARN) {
			logSeverity = Logging.Severity.LS_WARNING;
		} else if(serverity == Log.ERROR) {
			logSeverity = Logging.Severity.LS_ERROR;
		} else if(serverity == Log.DEBUG) {
			logSeverity = Logging.Severity.LS_SENSITIVE;
		}
		Logging.TraceLevel logTraceLevel = Logging.TraceLevel.TRACE_DEFAULT;

		// Sends native WebRTC tracing to logcat at the default trace level.
		Logging.enableTracing("logcat:", EnumSet.of(logTraceLevel), logSeverity);
	}

	/**
	 * Does nothing until MediaRunnable has created a video source.
	 */
	public void stopVideoSource() {
		Logger.d(Logger.CF, LOG_TAG, "stopVideoSource...");
		if(videoSource != null) {
			videoSource.stop();
			videoSourceStopped = true;
		}
	}

	public void restartVideoSource() {
		Logger.d(Logger.CF, LOG_TAG, "restartVideoSource...");
		// Before any stop this is a no-op, so a source that is already running is not restarted.
		if(videoSource != null && videoSourceStopped) {
			videoSource.restart();
		}
	}

	/**
	 * MediaRunnable reads these flags when it runs, so a change made after the stream is built
	 * does not alter it.
	 */
	public void setMediaEnable(boolean videoEnable, boolean audioEnable) {
		this.videoEnable = videoEnable;
		this.audioEnable = audioEnable;
	}

	/**
	 * Clears the old list in place before replacing it, so any other holder of that list sees it
	 * empty. Passing null leaves no servers.
	 */
	public void resetIceServers(LinkedList<ICEServer> iceServers) {
		if(this.iceServers != null) {
			this.iceServers.clear();
		}
		this.iceServers = iceServers;
	}

	public void setIceServers(LinkedList<ICEServer> iceServers) {

		// The first call adopts the given list itself, and later calls append its elements one by
		// one. For example, an existing list [A] with input [B, C] becomes [A, B, C]. A null input
		// is ignored once a list exists.
		if(this.iceServers == null) {
			this.iceServers = iceServers;
		} else if(iceServers != null) {
			int cnt = iceServers.size();
			for(int i = 0; i < cnt; i++) {
				ICEServer iceServer = iceServers.get(i);
				addIceServer(iceServer);
			}
		}
	}

	public void addIceServer(ICEServer iceServer) {
		if(iceServers == null) {
			iceServers = new LinkedList<ICEServer>();
		}
		iceServers.add(iceServer);
	}

	/**
	 * The peer is built from the shared context only and uses none of this factory's fields.
	 */
	public WebRTCPeer createPeer(String peerId, WebRTCPeer.PeerType peerType) {

		return new WebRTCPeer(context, peerId, peerType);
	}

	/**
	 * Returns true right away, before the stream exists and even if building it later fails, so
	 * callers must wait for the observer callback. A null observer keeps any observer set earlier.
	 */
	public boolean createLocalMediaStream(WebRTCLocalMediaObserver mediaObserver, String deviceName) {

		Logger.d(Logger.CF, LOG_TAG, "createLocalMediaStream...");
		// Once a stream exists, later calls neither rebuild it nor notify the observer again.
		if(localStream != null) {
			return true;
		}

		if(mediaObserver != null) {
			this.mediaObserver = mediaObserver;
		}

		// The lock covers only the posting; the runnable itself runs without it.
		synchronized(this) {
			TaskSynchronizer.post(new MediaRunnable(deviceName));
		}

		return true;
	}

	public VideoCapturerAndroid getVideoCapturer() {
		return this.videoCapturer;
	}

	public MediaStream getLocalMediaStream() {
		return this.localStream;
	}

	public LinkedList<PeerConnection.IceServer> getIceServers() {
		LinkedList<PeerConnection.IceServer> iceList = new LinkedList<PeerConnection.IceServer>();
		// Empty if no ICE servers were ever set; servers with a null URL are skipped.
		int count = (iceServers == null) ? 0 : iceServers.size();

		if(count > 0) {
			String url = null;
			String username = null;
			String password = null;

			for(int i = 0; i < count; i++) {
				ICEServer server = iceServers.get(i);
				url = server.getUrl();
				if(url != null) {
					username = server.getUsername();
					password = server.getCredential();
					iceList.add(new PeerConnection.IceServer(url, username, password));
				}
			}
		}
		return iceList;
	}

	public void notificationAudioType(PlayRTC.PlayRTCAudioType audioType) {
		this.audioType = audioType;
		if(audioSource != null) {
			audioSource.setCurrentAudioPath(audioType.ordinal());
		}
	}

	public void dispose() {
		Logger.d(Logger.CF, LOG_TAG, "dispose....");

		if(localStream != null) {
			Logger.d(Logger.CF, LOG_TAG, "localStream.dispose()...");
			localStream.dispose();
			localStream = null;
		}

		if(audioSource != null) {
			Logger.d(Logger.CF, LOG_TAG, "audioSource.dispose()...");
			audioSource.dispose();
			audioSource = null;
		}

		if(videoSource != null) {
			Logger.d(Logger.CF, LOG_TAG, "videoSource.dispose()...");
			videoSource.dispose();
			videoSource = null;
		}

		if(factory != null) {
			Logger.d(Logger.CF, LOG_TAG, "factory.dispose()...");
			factory.dispose();
			factory = null;
		}

	}




	/**
	 * Builds the local stream and its tracks from the config and reports the result. Failures are
	 * posted through TaskSynchronizer, while success is reported from inside run.
	 */
	private class MediaRunnable implements Runnable {

		private String deviceName = null;

		public MediaRunnable(String deviceName) {
			this.deviceName = deviceName;
		}

		@Override
		public void run() {

			// Start time for the build duration shown in dev mode.
			long elapsedStart = System.currentTimeMillis();

			// A second task queued before this one ran finds the stream already built and keeps it.
			if(localStream != null) return;
			// The stream label is "ARDAMS", and the track ids below add v0 for video and a0 for
			// audio.
			localStream = factory.createLocalMediaStream("ARDAMS");

			if(isMediaEnable(MEDIA_VIDEO)) {
				// With no camera, the run reports UNSUPPORTED_MEDIA and returns before the audio
				// step, so no audio track is added either.
				int cameraCount = Camera.getNumberOfCameras();
				if(cameraCount == 0) {
					if(mediaObserver != null) {
						TaskSynchronizer.post(new Runnable() {
							@Override
							public void run() {
								mediaObserver.onLocalMediaStreamFail(WebRTCLocalMediaObserver.UNSUPPORTED_MEDIA);
							}
						});
					}
					return;
				}

				// A null device name skips video without any callback, and audio is still built.
				if(deviceName != null) {
					videoCapturer = getVideoCapturer(deviceName);
					if (videoCapturer == null) {
						if(mediaObserver != null) {
							TaskSynchronizer.post(new Runnable() {
								@Override
								public void run() {
									mediaObserver.onLocalMediaStreamFail(WebRTCLocalMediaObserver.CREATION_FAIL);
								}
							});
						}
						return;
					}

					// The camera must offer exactly the configured maximum width and height, or
					// the capturer is dropped and UNSUPPORTED_RESOLUTION is reported.
					PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl) context.getConfig().video;
					int width = videoConfig.getMaxFrameWidth();
					int height = videoConfig.getMaxFrameHeight();
					if(!checkSupportedFormats(videoCapturer, width, height)) {
						if(videoCapturer != null) {
							videoCapturer.dispose();
							videoCapturer = null;
						}
						if(mediaObserver != null) {
							TaskSynchronizer.post(new Runnable() {
								@Override
								public void run() {
									mediaObserver.onLocalMediaStreamFail(WebRTCLocalMediaObserver.UNSUPPORTED_RESOLUTION);
								}
							});
						}
						return;
					}

					// These constraints pin the capture size to the same width and height that
					// checkSupportedFormats just matched.
					MediaConstraints videoConstraints = getVideoConstraints();

					videoSource = factory.createVideoSource(videoCapturer, videoConstraints);
					VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);

				    localStream.addTrack(videoTrack);
				}
			}

			if(isMediaEnable(MEDIA_AUDIO)) {
            	MediaConstraints audioConstraints = getAudioConstraints();
				audioSource = factory.createAudioSource(audioConstraints);
				AudioTrack audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
				localStream.addTrack(audioTrack);
            	// Applies the audio type set before this run; notificationAudioType updates it
            	// afterwards.
            	audioSource.setCurrentAudioPath(audioType.ordinal());
			}

			// The toast shows how many milliseconds the build took, counted from elapsedStart.
			if(context.isDevMode()) {
				final long elapsedTime = System.currentTimeMillis() - elapsedStart;

				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						Toast logToast = Toast.makeText(context.getContext(), "media elasedTime = " + elapsedTime, Toast.LENGTH_LONG);
						logToast.show();
					}
				});
			}

			// Success is reported only when the stream holds at least one track. If both flags are
			// off, the stream stays empty and the observer hears nothing.
			if(mediaObserver != null
					&& (!localStream.audioTracks.isEmpty() || !localStream.videoTracks.isEmpty())) {
				mediaObserver.onReadyLocalMediaStream(localStream);
			}
		}
	}

	/**
	 * Failure codes passed to onLocalMediaStreamFail: 1 means no camera, 2 means the capturer
	 * could not be created, and 3 means the configured resolution is not offered.
	 */
	public interface WebRTCLocalMediaObserver {

		public final static int UNSUPPORTED_MEDIA = 1;
		public final static int CREATION_FAIL = 2;
		public final static int UNSUPPORTED_RESOLUTION = 3;

		public void onReadyLocalMediaStream(MediaStream localStream);
		public void onLocalMediaStreamFail(int failedType);

	}

	/**
	 * Looks for an exact width and height match among the capturer's formats. For a 640x480
	 * config, formats {1280x720, 640x480} give true, while {640x360} alone gives false.
	 */
	private boolean checkSupportedFormats(VideoCapturerAndroid capturer, int width, int height) {
		boolean result = false;

		List<VideoCapturerAndroid.CaptureFormat> list = capturer.getSupportedFormats();
		for (VideoCapturerAndroid.CaptureFormat format : list) {
			if(format.width == width && format.height == height) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Any type other than MEDIA_VIDEO or MEDIA_AUDIO counts as disabled.
	 */
	private boolean isMediaEnable(int type) {

		if(type == MEDIA_VIDEO)	return this.videoEnable;
		else if(type == MEDIA_AUDIO) return this.audioEnable;

		return false;
	}

	private VideoCapturerAndroid getVideoCapturer(String deviceName) {

		String cameraDeviceName = null;

		// A device name ending in "front" selects the front-facing camera, anything else the back one.
		if(deviceName.endsWith("front")) {
			cameraDeviceName = VideoCapturerAndroid.getNameOfFrontFacingDevice();
		} else {
			cameraDeviceName = VideoCapturerAndroid.getNameOfBackFacingDevice();
		}

		VideoCapturerAndroid capturer =
				VideoCapturerAndroid.create(cameraDeviceName, new VideoCapturerAndroid.CameraErrorHandler() {
					@Override
					public void onCameraError(String errorDescription) {
						Logger.e(Logger.CF, LOG_TAG, "VideoCapturerAndroid error " + errorDescription);
					}
				});

		// VideoCapturerAndroid.create returns null when the camera cannot be opened; the call
		// site reports that to the observer as CREATION_FAIL.
		return capturer;
	}

	/**
	 * Each audio processing switch becomes a mandatory constraint whose value is the string "true"
	 * or "false", as produced by String.valueOf.
	 */
	private MediaConstraints getAudioConstraints() {

        PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl) context.getConfig().audio;

		MediaConstraints constraints = new MediaConstraints();

        createMediaConstraints(constraints, MEDIA_MANDATORY, AUDIO_ECHO_CANCELLATION_CONSTRAINT, String.valueOf(audioConfig.isEchoCancellationEnable()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(audioConfig.isAutoGainControlEnable()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(audioConfig.isNoiseSuppressionEnable()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(audioConfig.isHighpassFilterEnable()));

		return constraints;
	}


    /**
     * Min and max width both come from getMaxFrameWidth, and the same holds for height. A 640x480
     * config therefore gives minWidth=maxWidth=640 and minHeight=maxHeight=480, while aspect ratio
     * and frame rate keep separate bounds.
     */
    private MediaConstraints getVideoConstraints() {

        PlayRTCVideoConfigImpl videoConfig = (PlayRTCVideoConfigImpl) context.getConfig().video;

		MediaConstraints constraints = new MediaConstraints();

        createMediaConstraints(constraints, MEDIA_MANDATORY, MIN_VIDEO_WIDTH_CONSTRAINT, String.valueOf(videoConfig.getMaxFrameWidth()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, MAX_VIDEO_WIDTH_CONSTRAINT, String.valueOf(videoConfig.getMaxFrameWidth()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, MIN_VIDEO_HEIGHT_CONSTRAINT, String.valueOf(videoConfig.getMaxFrameHeight()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, MAX_VIDEO_HEIGHT_CONSTRAINT, String.valueOf(videoConfig.getMaxFrameHeight()));

        createMediaConstraints(constraints, MEDIA_MANDATORY, MIN_VIDEO_ASPECTRATIO_CONSTRAINT, String.valueOf(videoConfig.getMinAspectRatio()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, MAX_VIDEO_ASPECTRATIO_CONSTRAINT, String.valueOf(videoConfig.getMaxAspectRatio()));

        createMediaConstraints(constraints, MEDIA_MANDATORY, MIN_VIDEO_FPS_CONSTRAINT, String.valueOf(videoConfig.getMinFrameRate()));
        createMediaConstraints(constraints, MEDIA_MANDATORY, MAX_VIDEO_FPS_CONSTRAINT, String.valueOf(videoConfig.getMaxFrameRate()));

        return constraints;
    }

	/**
	 * Adds the pair to the mandatory or optional list. A null key or value, or a type that is
	 * neither name, adds nothing.
	 */
	private void createMediaConstraints(MediaConstraints constraints, String type, String key, String value) {
		if(type != null && type.equals(MEDIA_MANDATORY)) {
			if(key != null && value != null) {
				constraints.mandatory.add(new MediaConstraints.KeyValuePair(key, value));
			}
		} else if(type != null && type.equals(MEDIA_OPTIONAL)) {
			if(key != null && value != null) {
				constraints.optional.add(new MediaConstraints.KeyValuePair(key, value));
			}
		}
	}
}
