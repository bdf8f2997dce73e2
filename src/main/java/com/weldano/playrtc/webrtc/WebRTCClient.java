/*
 * Builds and releases local camera and microphone media for WebRTC through one
 * PeerConnectionFactory per instance. The static initialize sets up the library's Android globals.
 * Before createLocalMediaStream posts MediaRunnable to TaskSynchronizer, each client takes its
 * settings: the audio and video on/off flags, an EnvMediaConstraints object and ICE servers. That
 * runnable creates one stream with at most one video and one audio track, then reports readiness
 * or failure to a WebRTCLocalMediaObserver. dispose frees the stream, then the sources, then the
 * factory.
 */
package com.weldano.playrtc.webrtc;

import android.content.Context;

import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.log.Logger;

import java.util.EnumSet;
import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCClient
{

	private static final String	LOG_TAG	= WebRTCClient.class.getSimpleName();

	static public enum LogServerity
	{
		LOG_DEBUG, LOG_INFO, LOG_WARNING, LOG_ERROR
	}

	static public final String WEBRTC_SDK_VER		= "0.6.0";
	static public final int CAMERA_ALL					= 0;
	static public final int CAMERA_FRONT				= 1;
	static public final int CAMERA_BACK					= 2;
	static protected final int MEDIA_VIDEO				= 0;
	static protected final int MEDIA_AUDIO				= 1;
	static protected final String MEDIA_MANDATORY		= "mandatory";
	static protected final String MEDIA_OPTIONAL		= "optional";
	/**
	 * Shared by all instances; once true, initialize skips the native call, while a false result
	 * lets the next call try again.
	 */
	static protected boolean factoryStaticInitialized 	= false;

	protected PeerConnectionFactory factory;

	/**
	 * Whether MediaRunnable builds a video and an audio track at all; both are on by default.
	 */
	private boolean videoMediaConstraints = true;
	private boolean audioMediaConstraints = true;

	protected VideoSource videoSource	= null;
	protected AudioSource audioSource	= null;
	protected MediaStream localStream	= null;
	/**
	 * Set by stopVideoSource; restartVideoSource restarts only when this is set.
	 */
	protected boolean videoSourceStopped = false;
	
	protected WebRTCLocalMediaObserver mediaObserver	= null;

	/**
	 * Facing names tried in order by getVideoCapturer; createLocalMediaStream can narrow this to
	 * one.
	 */
	protected String[] cameraFacing	= { "front", "back" };
	/**
	 * Must be set before the stream is built, because the constraint builders read it without a
	 * null check.
	 */
	protected EnvMediaConstraints mediaConstraints	= null;

	public static boolean initialize(Context context)
	{
		if (factoryStaticInitialized == false)
		{
			factoryStaticInitialized = PeerConnectionFactory.initializeAndroidGlobals(context, true, true);
		}

		Logger.d(Logger.CF, LOG_TAG, "initializeAndroidGlobals[%s]", String.valueOf(factoryStaticInitialized));

		return factoryStaticInitialized;
	}

	public WebRTCClient()
	{
		factory	= new PeerConnectionFactory();
	}

	/**
	 * Webrtc native 엔진의 로그레벨을 설정한다.
	 * @param level android.util.Log.Level
	 */
	public void setConsoleLogLevel(int level)
	{
		// VERBOSE, WARN and ERROR map to the matching severities, DEBUG maps to LS_SENSITIVE, and
		// INFO or any other value falls back to LS_INFO.
		Logging.Severity logLevel	= Logging.Severity.LS_INFO;
		
		if (level == android.util.Log.VERBOSE)
		{
			logLevel	= Logging.Severity.LS_VERBOSE;
		}
		else if (level == android.util.Log.WARN)
		{
			logLevel	= Logging.Severity.LS_WARNING;
		}
		else if (level == android.util.Log.ERROR)
		{
			logLevel	= Logging.Severity.LS_ERROR;
		}
		else if (level == android.util.Log.DEBUG)
		{
			logLevel	= Logging.Severity.LS_SENSITIVE;
		}

		Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_ALL), logLevel);
	}
	
	public void setMediaConstraints(EnvMediaConstraints mediaConstraints)
	{
		this.mediaConstraints	= mediaConstraints;
	}
	
	public void stopVideoSource()
	{
		Logger.d(Logger.CF, LOG_TAG, "stopVideoSource...");

		if (videoSource != null)
		{
			videoSource.stop();
			videoSourceStopped = true;
		}
	}
	
	public void restartVideoSource()
	{
		Logger.d(Logger.CF, LOG_TAG, "restartVideoSource...");

		if (videoSource != null && videoSourceStopped)
		{
			videoSource.restart();
		}
	}

	/**
	 * Empty if no ICE server was ever set or added, since iceServers starts null.
	 */
	public LinkedList<PeerConnection.IceServer> getIceServers()
	{
		LinkedList<PeerConnection.IceServer> iceList	= new LinkedList<PeerConnection.IceServer>();

		int count = (iceServers == null) ? 0 : iceServers.size();
		ICEServer server	= null;

		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				server	= iceServers.get(i);

				String url	= server.getUrl();
				// Entries without a URL are skipped; username and credential pass through as
				// given, null included.
				if (url == null)	continue;

				String username	= server.getUsername();
				
				String password	= server.getCredential();

				iceList.add(new PeerConnection.IceServer(url, username, password));
			}

			return iceList;
		}

		return iceList;
	}

	/**
	 * Switches whole video and audio tracks on or off, separately from the EnvMediaConstraints
	 * values.
	 */
	public void setMediaConstraints(boolean videoMediaConstraints, boolean audioMediaConstraints)
	{
		this.videoMediaConstraints = videoMediaConstraints;
		this.audioMediaConstraints = audioMediaConstraints;
	}

	LinkedList<ICEServer> iceServers	= null;

	public void setIceServers(LinkedList<ICEServer> iceServers)
	{
		// While no list is held, the argument itself is stored, even null, so later addIceServer
		// calls append to the caller's list. Once a list exists, a null argument is ignored and
		// other entries are appended one by one, duplicates included.
		if (this.iceServers == null)
		{
			this.iceServers	= iceServers;
			return;
		}
		else if (iceServers == null)
		{
			return;
		}

		int cnt	= iceServers.size();

		for (int i = 0; i < cnt; i++)
		{
			ICEServer iceServer	= iceServers.get(i);
			addIceServer(iceServer);
		}
	}

	public void addIceServer(ICEServer iceServer)
	{
		if (iceServers == null)
		{
			iceServers	= new LinkedList<ICEServer>();
		}

		iceServers.add(iceServer);
	}

	public boolean createLocalMediaStream(WebRTCLocalMediaObserver mediaObserver, int whatCameraTYPE)
	{
		Logger.d(Logger.CF, LOG_TAG, "createLocalMediaStream...");

		// An existing stream short-circuits, and the camera choice and observer given here are
		// then ignored. The return value only means the build was posted or not needed; results
		// arrive through the observer.
		if (localStream != null)	return true;
		
		// The choice persists: after CAMERA_FRONT, a later call with CAMERA_ALL still tries only
		// front, because nothing restores both names.
		if (whatCameraTYPE == CAMERA_FRONT)
		{
			cameraFacing	= new String[] { "front" };
		}
		else if (whatCameraTYPE == CAMERA_BACK)
		{
			cameraFacing	= new String[] { "back" };
		}
		// CAMERA_ALL keeps the default "front", "back"

		if (mediaObserver != null)	this.mediaObserver	= mediaObserver;

		synchronized (this)
		{
			TaskSynchronizer.post(mediaRunaable);
		}

		return true;
	}

	public MediaStream getLocalMediaStream() {
		Logger.d(Logger.CF, LOG_TAG, "getLocalMediaStream..." + localStream);
		return localStream;
	}

	private MediaRunnable mediaRunaable	= new MediaRunnable();

	private class MediaRunnable implements Runnable
	{
		private JSONObject envConstraints;

		public void setConstraints(JSONObject envConstraints)
		{
			this.envConstraints = envConstraints;
		}

		@Override
		public void run()
		{
			Logger.d(Logger.CF, LOG_TAG, "factory.createLocalMediaStream(ARDAMS)...");

			MediaConstraints cnts;
			// A repeated post finds the stream the first one built and keeps it.
			if (localStream != null)	return;
			localStream	= factory.createLocalMediaStream("ARDAMS");

			if (getMediaConstraints(MEDIA_VIDEO))
			{
				Logger.d(Logger.CF, LOG_TAG, "factory.createLocalMediaStream MEDIA_VIDEO...");

				VideoCapturer capturer	= null;
				try
				{
					capturer	= getVideoCapturer();
					cnts		= getVideoConstraints();
					videoSource	= factory.createVideoSource(capturer, cnts);

					Logger.d(Logger.CF, LOG_TAG, "factory.createVideoTrack ARDAMSv0...");

					VideoTrack videoTrack	= factory.createVideoTrack("ARDAMSv0", videoSource);
					localStream.addTrack(videoTrack);
				}
				catch (RuntimeException e)
				{
					// On a capture or source failure, the partial stream is released and
					// localStream reset to null, so a later createLocalMediaStream can try again.
					// Audio is then not attempted, and the failure is reported through a separate
					// post.
					if (capturer != null)	capturer.dispose();
					localStream.dispose();
					localStream	= null;
					if (mediaObserver != null)
					{
						TaskSynchronizer.post(new Runnable() {
							@Override
							public void run() {
								mediaObserver.onLocalMediaStreamFail(WebRTCLocalMediaObserver.UNSUPPORTED_MEDIA);
							}
						});
					}
					return;
				}
			}

			if (getMediaConstraints(MEDIA_AUDIO))
			{
				Logger.d(Logger.CF, LOG_TAG, "factory.createLocalMediaStream MEDIA_AUDIO...");

				cnts		= getAudioConstraints();
				audioSource	= factory.createAudioSource(cnts);

				Logger.d(Logger.CF, LOG_TAG, "factory.createAudioTrack ARDAMSa0...");

				AudioTrack audioTrack	= factory.createAudioTrack("ARDAMSa0", audioSource);
				localStream.addTrack(audioTrack);
			}
			
			// Readiness is reported when the stream holds a video or an audio track.
			if ((localStream.videoTracks.isEmpty() == false || localStream.audioTracks.isEmpty() == false) && mediaObserver != null)
			{
				// The ready callback runs directly on this task's thread, while the failure
				// callback is posted. With both flags off, the empty stream stays in localStream
				// and no callback comes, so later createLocalMediaStream calls return at once.
				mediaObserver.onReadyLocalMediaStream(localStream);
			}
		}
	}

	/**
	 * Any type other than MEDIA_VIDEO or MEDIA_AUDIO counts as off.
	 */
	private boolean getMediaConstraints(int type)
	{
		if (type == MEDIA_VIDEO)
		{
			return this.videoMediaConstraints;
		}
		else if (type == MEDIA_AUDIO)
		{
			return this.audioMediaConstraints;
		}

		return false;
	}

	public void dispose(boolean localMediaRefPeer)
	{
		Logger.d(Logger.CF, LOG_TAG, "dispose localMediaRefPeerCount[" + localMediaRefPeer + "]");

		// When the flag is true, the stream is kept in localStream, but the sources and factory
		// are still released. The factory is then null, so this client cannot build media again.
		if (localMediaRefPeer == false && localStream != null)
		{
			Logger.d(Logger.CF, LOG_TAG, "localStream.dispose()...");
			
			localStream.dispose();
			localStream	= null;
		}

		if (audioSource != null)
		{
			Logger.d(Logger.CF, LOG_TAG, "audioSource.dispose()...");
			audioSource.dispose();
			audioSource	= null;
		}

		if (videoSource != null)
		{
			Logger.d(Logger.CF, LOG_TAG, "videoSource.dispose()...");
			videoSource.dispose();
			videoSource	= null;
		}
		
		if (factory != null)
		{
			Logger.d(Logger.CF, LOG_TAG, "factory.dispose()...");
			
			factory.dispose();
			factory	= null;
		}
	}

	public interface WebRTCLocalMediaObserver
	{
		/**
		 * UNSUPPORTED_MEDIA is what MediaRunnable reports when no camera opens or the video source
		 * fails.
		 */
		public final int UNSUPPORTED_MEDIA = 1;
		public final int CREATION_FAIL = 2;

		public void onLocalMediaStreamFail(int whatFailer);
		public void onReadyLocalMediaStream(MediaStream localStream);
	}
	
	private VideoCapturer getVideoCapturer()
	{
		Logger.d(Logger.CF, LOG_TAG, "getVideoCapturer...");

		// Tries each facing, then camera index 0 and 1, then the four orientations, and takes the
		// first name VideoCapturer.create accepts. With both facings that is up to 16 names,
		// starting with Camera 0, Facing front, Orientation 0.
		int[] cameraIndex = {0, 1};
		String[] curCameraFacing	= cameraFacing;

		int[] cameraOrientation = {0, 90, 180, 270};
		String cameraIndexStr	= null;

		for (String facing: curCameraFacing)
		{
			for (int index: cameraIndex)
			{
				for (int orientation: cameraOrientation)
				{
					cameraIndexStr	= "Camera " + index + ", " + "Facing " + facing + ", Orientation " + orientation;
					Logger.d(Logger.CF, LOG_TAG, "VideoCapturer create[%s]...", cameraIndexStr);
					
					VideoCapturer capturer	= VideoCapturer.create(cameraIndexStr);
					if (capturer != null)
					{
						Logger.d(Logger.CF, LOG_TAG, "Using camera[%s]...", cameraIndexStr);
						return capturer;
					}
				}
			}
		}

		throw new RuntimeException("Failed to open capturer");
	}

	private MediaConstraints getAudioConstraints()
	{
		// Each audio processing setting is added as optional only when its value is non-null;
		// otherwise it is omitted.
		MediaConstraints cnts	= new MediaConstraints();

		// Optional key constraints
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googEchoCancellation", mediaConstraints.getGoogEchoCancellation());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googEchoCancellation2", mediaConstraints.getGoogEchoCancellation2());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googAutoGainControl", mediaConstraints.getGoogAutoGainControl());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googAutoGainControl2", mediaConstraints.getGoogAutoGainControl2());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googNoiseSuppression", mediaConstraints.getGoogNoiseSuppression());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googNoiseSuppression2", mediaConstraints.getGoogNoiseSuppression2());
		createMediaConstraints(cnts, MEDIA_OPTIONAL, "googHighpassFilter", mediaConstraints.getGoogHighpassFilter());

		return cnts;
	}

	private MediaConstraints getVideoConstraints()
	{
		// Size and frame-rate bounds are passed as strings, as optional constraints only.
		MediaConstraints cnts	= new MediaConstraints();

		// Optional key constraints
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "minWidth", mediaConstraints.getVideoMinFrameWidth());
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "minHeight", mediaConstraints.getVideoMinFrameHeight());
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "maxWidth", mediaConstraints.getVideoMaxFrameWidth());
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "maxHeight", mediaConstraints.getVideoMaxFrameHeight());
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "minFrameRate", mediaConstraints.getVideoMinFrameRate());
		 createMediaConstraints(cnts, MEDIA_OPTIONAL, "maxFrameRate", mediaConstraints.getVideoMaxFrameRate());

		return cnts;
	}

	private void createMediaConstraints(MediaConstraints cnts, String CMFlag, String key, String value)
	{
		// Puts the pair in the mandatory or optional list according to the flag; a null key or
		// value, or any other flag, adds nothing.
		if (CMFlag != null && CMFlag.equals(MEDIA_MANDATORY))
		{
			if (key != null && value != null)
			{
				cnts.mandatory.add(new MediaConstraints.KeyValuePair(key, value));
			}
		}
		else if (CMFlag != null && CMFlag.equals(MEDIA_OPTIONAL))
		{
			if (key != null && value != null)
			{
				cnts.optional.add(new MediaConstraints.KeyValuePair(key, value));
			}
		}
	}
}
