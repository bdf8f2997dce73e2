/*
 * Wraps one WebRTC PeerConnection for one remote peer, drives the offer/answer exchange and
 * reports each result to an IWebRTCPeerEvent listener. The caller sets the listener and local
 * stream and calls createPeerConnection. The offer side then calls createLocaleDescription, and
 * the answer side calls registrationRemoteSdp. From there SDPObserver chains creating, setting and
 * sending descriptions. Each locally created SDP is rewritten before it is applied: b=AS lines,
 * codec order on the m= line and fmtp bitrate parameters. Remote ICE candidates wait in a locked
 * queue until the descriptions are in place. Most listener and native calls are posted through
 * TaskSynchronizer, and the mirrored state fields back the getters.
 */
package com.weldano.playrtc.webrtc.peer;

import android.hardware.Camera;

import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.config.impl.PlayRTCBandWidthConfigImpl;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.webrtc.WebRTCFactory;
import com.weldano.playrtc.webrtc.peer.datachannel.WebRTCDataChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.IceTransportsType;
import org.webrtc.PeerConnection.Observer;
import org.webrtc.PeerConnection.RTCConfiguration;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.VideoCapturerAndroid;

/**
 * One instance serves one peerId; peerType decides whether this side creates the offer or waits
 * for one, and the bitrates come from the context's bandwidth config at construction.
 */
public class WebRTCPeer {
	/**
	 * OFFER creates the offer in createLocaleDescription; ANSWER adds its local stream when the
	 * remote SDP arrives and creates the answer from SDPObserver.onSetSuccess.
	 */
	public enum PeerType {
		OFFER, ANSWER
	}

	private static final String LOG_TAG = WebRTCPeer.class.getSimpleName();

	public static final String FIELD_TRIAL_VP9 = "WebRTC-SupportVP9/Enabled/";

	public static final String VIDEO_CODEC_VP8 = "VP8";
	public static final String VIDEO_CODEC_VP9 = "VP9";
	public static final String VIDEO_CODEC_H264 = "H264";

	public static final String AUDIO_CODEC_OPUS = "opus";
	public static final String AUDIO_CODEC_ISAC = "ISAC";

	/**
	 * Parameter names that setStartBitrate appends to or writes into a=fmtp lines; the audio one
	 * is written in bits per second, so 35 kbps becomes maxaveragebitrate=35000.
	 */
	private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
	private static final String VIDEO_CODEC_PARAM_MIN_BITRATE = "x-google-min-bitrate";
	private static final String VIDEO_CODEC_PARAM_MAX_BITRATE = "x-google-max-bitrate";
	private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";

	/**
	 * Constraint keys used by createPeerConnection and updateIce and, for the two OfferToReceive
	 * keys, by createOffer and createAnswer.
	 */
	private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
	private static final String RTP_DATA_CHANNELS = "RtpDataChannels";
	private static final String OFFER_TO_RECEIVE_AUDIO = "OfferToReceiveAudio";
	private static final String OFFER_TO_RECEIVE_VIDEO = "OfferToReceiveVideo";

	/**
	 * The default is overwritten in the constructor from the bandwidth config; the value is
	 * written as the b=AS line of the local video section.
	 */
	private int videoBitrateKbps = 2500;
	/**
	 * The start value goes into every x-google-start-bitrate parameter; the minimum goes only into
	 * fmtp lines that setStartBitrate creates from scratch.
	 */
	private static final int videoStartBitrateKbps = 1000;
	private static final int videoMinBitrateKbps = 600;
	/**
	 * Always equal to videoBitrateKbps after construction; used as x-google-max-bitrate in newly
	 * created video fmtp lines.
	 */
	private int videoMaxBitrateKbps = 2500;
	private static final int videoQuantization = 56;

	/**
	 * In kbps; multiplied by 1000 when written into the ISAC fmtp line, and skipped entirely when
	 * it is zero or negative.
	 */
	private int audioAveragebitrateKbps = 35;
	/**
	 * Static, so shared by all peers; written as the b=AS value of the local data section.
	 */
	private static int dataBitrateKbps = 1638400;

	/**
	 * Nothing in this class assigns these flags, so with these values ISAC is moved to the front
	 * of the audio m= line and no video codec is reordered.
	 */
	private boolean preferIsac = true;
	private boolean preferOpus = false;
	private boolean preferH264 = false;
	private boolean preferVP9 = false;

	private PlayRTCContext context = null;
	private MediaStream localStream = null;
	/**
	 * Holds the rewritten local SDP from onCreateSuccess; sendLocalDescription sends this copy, so
	 * it must be set before that method runs.
	 */
	private SessionDescription localSdp = null;

	private PeerConnection pc = null;
	/**
	 * Data channel wrappers keyed by label, filled both by createDataChannel and by remote
	 * channels arriving in onDataChannel.
	 */
	private HashMap<String, WebRTCDataChannel> dcList = null;

	private String peerId = null;
	private IWebRTCPeerEvent peerObserver = null;
	private PeerType peerType = PeerType.OFFER;

	// Remote candidates held until the remote description is set; null once drained.
	private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();
	/**
	 * Lock shared by registrationRemoteCandidate and drainRemoteCandidates so a candidate either
	 * enters the queue before the drain or sees the null list and goes straight to the
	 * PeerConnection.
	 */
	private Object queued = new Object();

	/**
	 * Mirrors of the native states, NONE until the first callback; the callbacks update them only
	 * while a listener is set.
	 */
	private PeerIceConnectionState pcState = PeerIceConnectionState.NONE;
	private PeerSignalingState sigState = PeerSignalingState.NONE;
	private PeerIceGatheringState iceGathState = PeerIceGatheringState.NONE;

    private boolean hasRemoteStream = false;

	/**
	 * One observer serves createOffer, createAnswer and both set calls; dispose clears it, and the
	 * posted setLocalDescription step checks for null before using it.
	 */
	private SDPObserver sdpObserver = new SDPObserver();

	/**
	 * NONE is only the initial value; makePeerIceConnectionState never produces it.
	 */
	public enum PeerIceConnectionState {
		NONE, NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	/**
	 * NONE is only the initial value; makePeerSignalingState never produces it.
	 */
	public enum PeerSignalingState {
		NONE, STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public enum PeerIceGatheringState {
		NONE, NEW, GATHERING, COMPLETE
	}

	/**
	 * Callbacks through which the peer reports state, SDP, candidates, streams and channels; this
	 * class raises only ERROR_SDP_CREATION and ERROR_SDP_REGISTRATION.
	 */
	public interface IWebRTCPeerEvent {
		public static final int ERROR_PEER_INTERNAL = 1;
		public static final int ERROR_SDP_CREATION = 2;
		public static final int ERROR_SDP_REGISTRATION = 3;
		public static final int ERROR_VIDEO_CHANGE = 4;

		public void onPeerError(String peerId, int errorcode, String errmsg);

		public void onSignalingChange(String peerId, PeerSignalingState state);

		public void onPeerConnectionChange(String peerId, PeerIceConnectionState state);

		public void onIceGatheringChange(String peerId, PeerIceGatheringState state);

		public void onNeedToAddMediaStream(String peerId, MediaStream remoteStream);

		public void onRemovedMediaStream(String peerId);

		/**
		 * sdpType is the canonical description type, "offer" or "answer"; sdp carries the keys
		 * "type" and "sdp", the same keys registrationRemoteSdp reads.
		 */
		public void onNeedToSendSdp(String peerId, String sdpType, JSONObject sdp);

		/**
		 * candidate carries type, sdpMLineIndex, sdpMid and candidate, and sdpType follows this
		 * peer's role rather than the current description.
		 */
		public void onNeedToSendCandidate(String peerId, String sdpType, JSONObject candidate);

		public void onDataChannelReady(String peerId, WebRTCDataChannel dc);

		public void onLocalMediaChange(String peerId);
	}

	/**
	 * The bandwidth config is cast to PlayRTCBandWidthConfigImpl, so any other config type throws
	 * ClassCastException here; video max bitrate is tied to the configured video bitrate.
	 */
	public WebRTCPeer(PlayRTCContext ctx, String peerId, PeerType peerType) {
		Logger.d(Logger.CF, LOG_TAG, "Constructor peerId[%s] peerType[%s]...", peerId, peerType);

		this.context = ctx;

		this.peerId = peerId;
		this.peerType = peerType;

		this.dcList = new HashMap<String, WebRTCDataChannel>();

        PlayRTCBandWidthConfigImpl bitrateConfig = (PlayRTCBandWidthConfigImpl) ctx.getConfig().bandwidth;

        this.videoBitrateKbps = bitrateConfig.getVideoBitrateKbps();
		this.videoMaxBitrateKbps = videoBitrateKbps;
        this.audioAveragebitrateKbps = bitrateConfig.getAudioBitrateKbps();
	}

	public PeerConnection getPeerConnection() {
		return this.pc;
	}

	public String getPeerId() {
		return this.peerId;
	}

	public PeerType getPeerType() {
		return this.peerType;
	}

	public Observer getPeerConnectionObserver() {
		return this.peerConnectionObserver;
	}

	/**
	 * Set this before createPeerConnection if the default "datachannel" should be reported through
	 * onDataChannelReady; while it is null, the state callbacks leave the mirrored fields
	 * unchanged.
	 */
	public void setPeerListener(IWebRTCPeerEvent listener) {
		this.peerObserver = listener;
	}

	/**
	 * Must be set before createLocaleDescription on the offer side or registrationRemoteSdp on the
	 * answer side, since each of them adds it to the PeerConnection.
	 */
	public void setLocalMediaStream(MediaStream localStream) {
		this.localStream = localStream;
	}

	public void closeDataChannel(String label) {
		Logger.d(Logger.CF, LOG_TAG, "closeDataChannel label[%s]...", label);

		WebRTCDataChannel dc = this.dcList.remove(label);
		// The channel is released whatever its state, also while still connecting or closing.
		if (dc != null) {
			Logger.d(Logger.CF, LOG_TAG, "dc.dispose...");
			dc.dispose();
		}
	}

	/**
	 * All teardown runs in a posted task. The listener hears CLOSED and is then cleared, so
	 * callbacks posted later find no listener and drop their events.
	 */
	public void dispose() {
		Logger.d(Logger.CF, LOG_TAG, "dispose...");

		TaskSynchronizer.post(new Runnable() {
			@Override
			public void run() {
				// A peer disposed without a listener, or a second time, has none to tell.
				if (peerObserver != null) {
					peerObserver.onPeerConnectionChange(peerId, PeerIceConnectionState.CLOSED);
				}
				peerObserver = null;

				String label;
				WebRTCDataChannel dc;

				// Removing through the iterator keeps the key-set walk valid while the map is
				// emptied.
				Iterator<String> iter = dcList.keySet().iterator();
				while (iter.hasNext()) {
					label = iter.next();

					Logger.d(Logger.CF, LOG_TAG, "dc.dispos[%s]...", label);

					dc = dcList.get(label);
					iter.remove();
					dc.dispose();
					dc = null;
				}


				if (pc != null) {
					Logger.d(Logger.CF, LOG_TAG, "pc[%s].dispose...", peerId);

					// pcState is set by hand because the listener is already gone, so the native
					// CLOSED callback would not update it.
					pcState = PeerIceConnectionState.CLOSED;

					pc.dispose();
					pc = null;
					localStream = null;
					sdpObserver = null;
				}
			}
		});
	}

	/**
	 * Returns false without a PeerConnection, that is before createPeerConnection or after dispose
	 * has run; otherwise it passes on the native result.
	 */
	public boolean getStats(StatsObserver observer) {
		boolean result = false;
		if (pc != null) {
			result = pc.getStats(observer, null);

		}
		return result;
	}

	public WebRTCDataChannel getDataChannel(String label) {
		return this.dcList.get(label);
	}

	public PeerSignalingState getPeerSignalingState() {
		return this.sigState;
	}

	public PeerIceConnectionState getPeerIceConnectionState() {
		return this.pcState;
	}

	public PeerIceGatheringState getPeerIceGatheringState() {
		return this.iceGathState;
	}

	/**
	 * Requires DTLS-SRTP, disables TCP candidates, bundles all media on one transport and requires
	 * RTCP mux. With datachannel true, a channel labelled "datachannel" is created at once.
	 */
	public PeerConnection createPeerConnection(PeerConnectionFactory factory, LinkedList<IceServer> iceServers, boolean datachannel,
			boolean rtpDataChannels) {
		Logger.d(Logger.CF, LOG_TAG, "createPeerConnection peerId[%s]  peerType[%s]...", peerId, peerType);

		MediaConstraints pcConstraints = new MediaConstraints();

		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
		// String concatenation yields "true" or "false" as the constraint value.
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair(RTP_DATA_CHANNELS, "" + rtpDataChannels));
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googImprovedWifiBwe", "true"));

		RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
		rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
		rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
		rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.iceTransportsType = IceTransportsType.ALL;

		// peerConnectionObserver is an instance field set at construction, so it is already
		// non-null when handed over here.
		this.pc = factory.createPeerConnection(rtcConfig, pcConstraints, this.peerConnectionObserver);
		if (datachannel) {
			createDataChannel("datachannel", rtpDataChannels);
		}
		return this.pc;
	}

	/**
	 * Requires a created PeerConnection; a channel with an existing label replaces the map entry,
	 * and the listener is told synchronously when one is set.
	 */
	public WebRTCDataChannel createDataChannel(String label, boolean rtpdata) {
		Logger.d(Logger.CF, LOG_TAG, "createDataChannel[%s] rtpdata[%s]...", label, rtpdata);

		WebRTCDataChannel dc = new WebRTCDataChannel(this.context, this.pc, peerType, this.peerId, label, rtpdata);
		this.dcList.put(label, dc);

		if (this.peerObserver != null) {
			this.peerObserver.onDataChannelReady(this.peerId, dc);
		}
		return dc;
	}

	/**
	 * Requires createPeerConnection to have run; it builds the same mandatory and RTP data
	 * constraints but leaves out googImprovedWifiBwe.
	 */
	public void updateIce(LinkedList<IceServer> iceList, boolean rtpDataChannels) {
		MediaConstraints pcConstraints = new MediaConstraints();

		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair(RTP_DATA_CHANNELS, "" + rtpDataChannels));

		this.pc.updateIce(iceList, pcConstraints);
	}

	/**
	 * The switch is posted and happens only when the device reports exactly two cameras; with one
	 * or three it does nothing.
	 */
	public void switchVideoCamera(WebRTCFactory refFactory) {
		final VideoCapturerAndroid videoCapturer = refFactory.getVideoCapturer();

		if (videoCapturer == null) {
			return;
		}

		TaskSynchronizer.post(new Runnable() {
			@Override
			public void run() {
				int numberOfCameras = VideoCapturerAndroid.getDeviceCount();
				if ((videoCapturer == null) || (numberOfCameras != 2)) {
					return;
				}

				Logger.i(Logger.CN, LOG_TAG, "Switch camera");
				videoCapturer.switchCamera(null);
			}
		});
	}

	/**
	 * Returns true once the toggle is posted, not once the flash has changed; false when there is
	 * no capturer or the current camera is not back-facing.
	 */
	public boolean setBackCameraFlash(WebRTCFactory refFactory, final boolean on) {
		final VideoCapturerAndroid videoCapturer = refFactory.getVideoCapturer();

		if (videoCapturer == null) {
			return false;
		}

		int cameraFacing = videoCapturer.getCameraFacing();
		if (cameraFacing == -1 || cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
			return false;
		}

		TaskSynchronizer.post(new Runnable() {
			@Override
			public void run() {
				videoCapturer.switchCameraFlash(on);
			}
		});
		return true;
	}

	/**
	 * Reads the capturer state at once, so right after setBackCameraFlash it may not yet show the
	 * posted change.
	 */
	public boolean isBackCameraFlashOn(WebRTCFactory refFactory) {
		final VideoCapturerAndroid videoCapturer = refFactory.getVideoCapturer();

		if (videoCapturer == null) {
			return false;
		}

		return videoCapturer.isCameraFlashOn();
	}

	/**
	 * Adds the local stream on both sides, but only the OFFER side starts createOffer; the result
	 * arrives in SDPObserver.onCreateSuccess, which rewrites and applies it.
	 */
	public void createLocaleDescription() {
		Logger.d(Logger.CF, LOG_TAG, "createLocaleDescription peerId[%s] peerType[%s]...", peerId, peerType);

		this.pc.addStream(this.localStream);

		MediaConstraints sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(OFFER_TO_RECEIVE_AUDIO, "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(OFFER_TO_RECEIVE_VIDEO, "true"));

		if (peerType == PeerType.OFFER) {
			this.pc.createOffer(this.sdpObserver, sdpMediaConstraints);
		}
	}

	/**
	 * Expects {"type": ..., "sdp": ...}; the ANSWER side adds its local stream first so the answer
	 * created later includes it. The posted setRemoteDescription continues in
	 * SDPObserver.onSetSuccess.
	 */
	public void registrationRemoteSdp(JSONObject data) {
		Logger.d(Logger.CF, LOG_TAG, "registrationRemoteSdp peerId[%s] localStream[%s]...", peerId, this.localStream);

		try {
			if (peerType == PeerType.ANSWER) {
				this.pc.addStream(this.localStream);
			}

			// A missing key throws JSONException, which is only printed, so no remote description
			// is set.
			String sdp = data.getString("sdp");
			String type = data.getString("type");

			String newSdp = adjustRemoteSdpR9720(sdp);

			final SessionDescription oSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), newSdp);

			TaskSynchronizer.post(new Runnable() {
				@Override
				public void run() {
					pc.setRemoteDescription(sdpObserver, oSdp);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mid comes from "id", else "sdpMid", else empty; the line index from "label", else
	 * "sdpMLineIndex". A message lacking both index keys throws JSONException and the candidate is
	 * dropped.
	 */
	public void registrationRemoteCandidate(JSONObject data) {
		Logger.d(Logger.CF, LOG_TAG, "registrationRemoteCandidate peerId[%s]...", peerId);

		try {
			String candidate = data.getString("candidate");
			String id = "";
			int label = -1;
			if (data.has("id")) {
				id = data.getString("id");
			} else if (data.has("sdpMid")) {
				id = data.getString("sdpMid");
			}

			if (data.has("label")) {
				label = data.getInt("label");
			} else {
				label = data.getInt("sdpMLineIndex");
			}

			final IceCandidate iceCandidate = new IceCandidate(id, label, candidate);

			synchronized (this.queued) {
				// A non-null list means drainRemoteCandidates has not run yet, so the candidate
				// waits; after the drain it is added directly in a posted task.
				if (this.queuedRemoteCandidates != null) {
					Logger.d(Logger.CN, LOG_TAG, "queuedRemoteCandidates append-candidate count[%d]", queuedRemoteCandidates.size() + 1);
					this.queuedRemoteCandidates.add(iceCandidate);
				} else {
					TaskSynchronizer.post(new Runnable() {
						@Override
						public void run() {
							Logger.d(Logger.CF, LOG_TAG, "pc.addIceCandidate...");
							pc.addIceCandidate(iceCandidate);
						}
					});
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The callbacks keep the outer state fields, which the getters on WebRTCPeer return.
	 */
	private PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
		// Wraps channels opened by the remote side; a label already in dcList, such as the one
		// createPeerConnection made, is left as it is. The wrapper is stored and reported in a
		// posted task.
		@Override
		public void onDataChannel(final DataChannel dc) {
			final String label = dc.label();
			Logger.d(Logger.CF, LOG_TAG, "PeerConnection.Observer onDataChannel label[%s]...", label);

			if (!dcList.containsKey(label)) {
				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						WebRTCDataChannel dataChannel;
						dataChannel = new WebRTCDataChannel(context, peerType, peerId, dc, label);
						dcList.put(label, dataChannel);
						if (peerObserver != null) {
							peerObserver.onDataChannelReady(peerId, dataChannel);
						}
					}
				});
			}
		}

		// Builds the message with sdpMid, sdpMLineIndex and candidate, names that
		// registrationRemoteCandidate on the other side accepts as fallbacks for id and label.
		public void onIceCandidate(final IceCandidate candidate) {
			final JSONObject json = new JSONObject();
			jsonPut(json, "type", "candidate");
			jsonPut(json, "sdpMLineIndex", candidate.sdpMLineIndex);
			jsonPut(json, "sdpMid", candidate.sdpMid);
			jsonPut(json, "candidate", candidate.sdp);

			// The listener is checked before posting and again inside the task, because dispose
			// can clear it in between.
			if (peerObserver != null) {
				final String peerId = WebRTCPeer.this.peerId;
				TaskSynchronizer.post(new Runnable() {
					public void run() {
						if (peerObserver != null) {
							peerObserver.onNeedToSendCandidate(peerId, peerType == PeerType.OFFER ? "offer" : "answer", json);
						}
					}
				});
			}
		}

		// The mapped state is copied to a final local so the posted task reports the value of this
		// callback, even if pcState changes again before the task runs.
		public void onIceConnectionChange(final IceConnectionState newState) {
			if (peerObserver != null) {
				pcState = makePeerIceConnectionState(newState);
				final PeerIceConnectionState state = pcState;
				TaskSynchronizer.post(new Runnable() {
					public void run() {
						if (peerObserver != null) {
							peerObserver.onPeerConnectionChange(peerId, state);
						}
					}
				});
			}
		}

		public void onIceConnectionReceivingChange(boolean receiving) {
			Logger.d(Logger.CF, LOG_TAG, "IceConnectionReceiving changed to " + receiving);
		}

		// Each native value is compared in turn; any value not listed leaves iceGathState at NONE.
		public void onIceGatheringChange(IceGatheringState newState) {
			if (peerObserver != null) {
				final String peerId = WebRTCPeer.this.peerId;
				iceGathState = PeerIceGatheringState.NONE;

				if (newState == IceGatheringState.NEW) {
					iceGathState = PeerIceGatheringState.NEW;
				}
				if (newState == IceGatheringState.GATHERING) {
					iceGathState = PeerIceGatheringState.GATHERING;
				}
				if (newState == IceGatheringState.COMPLETE) {
					iceGathState = PeerIceGatheringState.COMPLETE;
				}

				final PeerIceGatheringState state = iceGathState;
				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						if (peerObserver != null) {
							peerObserver.onIceGatheringChange(peerId, state);
						}
					}
				});
			}
		}

		// Unlike the other callbacks, the listener is called directly on the callback thread, not
		// through TaskSynchronizer.
		public void onSignalingChange(final SignalingState newState) {
			if (peerObserver != null) {
				final String peerId = WebRTCPeer.this.peerId;
				sigState = makePeerSignalingState(newState);
				peerObserver.onSignalingChange(peerId, sigState);
			}
		}

		public void onAddStream(final MediaStream mediaStream) {
			final String peerId = WebRTCPeer.this.peerId;

			Logger.d(Logger.CF, LOG_TAG, "pc.onAddStream..." + mediaStream);

			if (peerObserver != null) {
				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						if (peerObserver != null) {
							peerObserver.onNeedToAddMediaStream(peerId, mediaStream);
						}
					}
				});
			}
		}

		// The stream is disposed in the posted task before the listener is told, and the listener
		// gets only the peerId.
		public void onRemoveStream(final MediaStream mediaStream) {
			Logger.d(Logger.CF, LOG_TAG, "PeerConnection.Observer onRemoveStream  peerId[%s] [%s]", peerId, mediaStream);

			if (peerObserver != null) {
				final String peerId = WebRTCPeer.this.peerId;
				TaskSynchronizer.post(new Runnable() {
					@Override
					public void run() {
						mediaStream.dispose();
						if (peerObserver != null) {
							peerObserver.onRemovedMediaStream(peerId);
						}
					}
				});
			}
		}

		// Nothing is renegotiated here; offers come only from createLocaleDescription and answers
		// only from onSetSuccess.
		public void onRenegotiationNeeded() {
		}
	};

	/**
	 * The callbacks carry no step id, so the step is inferred from peerType and from which
	 * descriptions the PeerConnection already holds.
	 */
	private class SDPObserver implements SdpObserver {
		/**
		 * The created SDP is rewritten by adjustLocalSdpR9720 and kept in localSdp before being
		 * applied; the set result returns to onSetSuccess, which sends it.
		 */
		public void onCreateSuccess(final SessionDescription origSdp) {
			Logger.d(Logger.CF, LOG_TAG, "SDPObserver onCreateSuccess peerId[%s]...", peerId);

			String newSdp = adjustLocalSdpR9720(origSdp.description);
			final SessionDescription sdp = new SessionDescription(origSdp.type, newSdp);
			localSdp = sdp;

			TaskSynchronizer.post(new Runnable() {
				@Override
				public void run() {
					if (sdpObserver != null) {
						pc.setLocalDescription(sdpObserver, sdp);
					}
				}
			});

		}

		/**
		 * Sends localSdp, the rewritten copy, to the listener in a posted task; the type string
		 * doubles as the sdpType argument.
		 */
		private void sendLocalDescription() {
			final JSONObject json = new JSONObject();
			jsonPut(json, "type", localSdp.type.canonicalForm());
			jsonPut(json, "sdp", localSdp.description);

			final String sdpType = localSdp.type.canonicalForm();
			final String calleeId = WebRTCPeer.this.peerId;

			Logger.d(Logger.CF, LOG_TAG, "SDPObserver sendLocalDescription...");

			TaskSynchronizer.post(new Runnable() {
				@Override
				public void run() {
					if (peerObserver != null) {
						peerObserver.onNeedToSendSdp(calleeId, sdpType, json);
					}
				}
			});

		}

		public void onCreateFailure(String error) {
			Logger.e(Logger.CF, LOG_TAG, "SDPObserver onCreateFailure[%s]...", error);
			if (peerObserver != null) {
				peerObserver.onPeerError(WebRTCPeer.this.peerId, IWebRTCPeerEvent.ERROR_SDP_CREATION, error);
			}
		}

		/**
		 * Offer side: applying the local offer finds no remote SDP, so the offer is sent; applying
		 * the answer later finds one and drains candidates. Answer side: applying the remote offer
		 * finds no local SDP, so createAnswer runs; applying that answer sends it and drains
		 * candidates.
		 */
		public void onSetSuccess() {
			Logger.d(Logger.CF, LOG_TAG, "SDPObserver onSetSuccess...");
			if (peerType == PeerType.OFFER) {
				Logger.d(Logger.CF, LOG_TAG, "peerType[OFFER]...");
				if (pc.getRemoteDescription() != null) {
					SessionDescription sdp = pc.getRemoteDescription();
					String sdpType = sdp.type.canonicalForm();
					Logger.d(Logger.CF, LOG_TAG, "Has Remote SDP[%s]...", sdpType);
					drainRemoteCandidates();
				} else {
					SessionDescription sdp = pc.getLocalDescription();
					String sdpType = sdp.type.canonicalForm();
					Logger.d(Logger.CF, LOG_TAG, "sendLocalDescription SDP[%s]...", sdpType);

					if (peerObserver != null) {
						sendLocalDescription();
					}
				}
			} else {
				Logger.d(Logger.CF, LOG_TAG, "peerType[ANSWER]...");
				if (pc.getLocalDescription() == null) {
					MediaConstraints sdpMediaConstraints = new MediaConstraints();
					sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(OFFER_TO_RECEIVE_AUDIO, "true"));
					sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(OFFER_TO_RECEIVE_VIDEO, "true"));

					Logger.d(Logger.CF, LOG_TAG, "pc.createAnswer...");
					// Passing this observer routes the answer through onCreateSuccess, so it gets
					// the same SDP rewriting as an offer.
					pc.createAnswer(this, sdpMediaConstraints);
				} else {
					Logger.d(Logger.CF, LOG_TAG, "sendLocalDescription SDP[answer]...");
					sendLocalDescription();
					drainRemoteCandidates();
				}
			}
		}

		public void onSetFailure(String error) {
			Logger.d(Logger.CF, LOG_TAG, "SDPObserver onSetFailure[%s]...", error);
			if (peerObserver != null) {
				peerObserver.onPeerError(WebRTCPeer.this.peerId, IWebRTCPeerEvent.ERROR_SDP_REGISTRATION, error);
			}
		}

		/**
		 * Adds every queued candidate and sets the list to null in both branches, so later
		 * candidates, even after an empty queue, go straight to the PeerConnection. This runs on
		 * the SDP callback thread.
		 */
		private void drainRemoteCandidates() {
			synchronized (WebRTCPeer.this.queued) {
				if ((queuedRemoteCandidates != null) && (!queuedRemoteCandidates.isEmpty())) {
					for (IceCandidate candidate : queuedRemoteCandidates) {
						pc.addIceCandidate(candidate);
					}
					queuedRemoteCandidates = null;
				} else {
					queuedRemoteCandidates = null;
				}
			}
		}
	}

	/**
	 * Removes each b=AS line that directly follows a=mid:audio in the remote SDP;
	 * "a=mid:audio\r\nb=AS:32\r\n" becomes "a=mid:audio\r\n". find only guards the replaceAll.
	 */
	private String adjustRemoteSdpR9720(String sdpDescription) {
		String newSdp = sdpDescription;

		Pattern pattern = Pattern.compile("a=mid:audio\r\nb=AS:(\\d+)");
		Matcher m = pattern.matcher(newSdp);
		if (m.find()) {
			newSdp = m.replaceAll("a=mid:audio");
		}
		return newSdp;
	}

	/**
	 * Steps run in this order: b=AS for video, b=AS for data, codec order, then fmtp bitrates.
	 * With videoBitrateKbps 2500, "a=mid:video\r\n" gains "b=AS:2500\r\n" only when no b=AS line
	 * already follows it.
	 */
	private String adjustLocalSdpR9720(String sdpDescription) {
		String newSdp = sdpDescription;

		if (newSdp.indexOf("a=mid:video\r\nb=AS:") == -1) {
			newSdp = newSdp.replace("a=mid:video\r\n", "a=mid:video\r\nb=AS:" + this.videoBitrateKbps + "\r\n");
		}

		// Every "b=AS:30" line anywhere is replaced with the data bitrate, giving "b=AS:1638400"
		// with the default. Only when none exists is one inserted after a=mid:data, and only if
		// that section has none.
		if (newSdp.indexOf("b=AS:30\r\n") != -1) {
			newSdp = newSdp.replace("b=AS:30\r\n", "b=AS:" + dataBitrateKbps + "\r\n");

		} else {
			if (newSdp.indexOf("a=mid:data\r\nb=AS:") == -1) {
				newSdp = newSdp.replace("a=mid:data\r\n", "a=mid:data\r\nb=AS:" + dataBitrateKbps + "\r\n");
			}
		}

		if (preferIsac) {
			newSdp = this.preferCodec(newSdp, AUDIO_CODEC_ISAC, true);
		} else if (this.preferOpus) {
			newSdp = this.preferCodec(newSdp, AUDIO_CODEC_OPUS, true);
		}

		if (preferVP9) {
			newSdp = this.preferCodec(newSdp, VIDEO_CODEC_VP9, false);
		} else if (this.preferH264) {
			newSdp = this.preferCodec(newSdp, VIDEO_CODEC_H264, false);
		}

		// VP8 always gets a start bitrate, 1000 kbps with these fields; VP9 and H264 get one only
		// when their flag is set.
		newSdp = setStartBitrate(VIDEO_CODEC_VP8, true, newSdp, videoStartBitrateKbps);
		if (preferVP9) {
			newSdp = setStartBitrate(VIDEO_CODEC_VP9, true, newSdp, videoStartBitrateKbps);
		}
		if (this.preferH264) {
			newSdp = setStartBitrate(VIDEO_CODEC_H264, true, newSdp, videoStartBitrateKbps);
		}

		if (audioAveragebitrateKbps > 0) {
			if (this.preferIsac) {
				newSdp = setStartBitrate(AUDIO_CODEC_ISAC, false, newSdp, audioAveragebitrateKbps);
			}
		}

		return newSdp;
	}

	/**
	 * Moves the codec's payload type to the first format slot of the first m=audio or m=video
	 * line. The loop ends once both the m= line and a matching rtpmap are known. With rtpmap 103
	 * for ISAC, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104" becomes "m=audio 9 UDP/TLS/RTP/SAVPF 103
	 * 111 104".
	 */
	private String preferCodec(String sdpDescription, String codec, boolean isAudio) {
		String[] lines = sdpDescription.split("\r\n");

		int mLineIndex = -1;
		String codecRtpMap = null;

		// The codec name is matched case-sensitively, followed by one or more "/digits" groups, so
		// "a=rtpmap:111 opus/48000/2" and "a=rtpmap:103 ISAC/16000" both match and group 1 is the
		// payload type.
		String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		Pattern codecPattern = Pattern.compile(regex);

		String mediaDescription = "m=video ";
		if (isAudio) {
			mediaDescription = "m=audio ";
		}
		for (int i = 0; (i < lines.length) && ((mLineIndex == -1) || (codecRtpMap == null)); i++) {
			if (lines[i].startsWith(mediaDescription)) {
				mLineIndex = i;
			} else {
				Matcher codecMatcher = codecPattern.matcher(lines[i]);
				if (codecMatcher.matches()) {
					codecRtpMap = codecMatcher.group(1);
				}
			}
		}
		// Without an m= line or a matching rtpmap, the input string is returned untouched and
		// keeps its original line endings.
		if (mLineIndex == -1) {
			Logger.w(Logger.CF, LOG_TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
			return sdpDescription;
		}
		if (codecRtpMap == null) {
			Logger.w(Logger.CF, LOG_TAG, "No rtpmap for " + codec);
			return sdpDescription;
		}
		Logger.d(Logger.CF, LOG_TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);

		String[] origMLineParts = lines[mLineIndex].split(" ");
		// The first three fields are "m=<media>", port and protocol; payload types start at the
		// fourth, so a line with three or fewer fields is logged and left as it is.
		if (origMLineParts.length > 3) {
			StringBuilder newMLine = new StringBuilder();
			int origPartIndex = 0;

			newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
			newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
			newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
			newMLine.append(codecRtpMap);
			for (; origPartIndex < origMLineParts.length; origPartIndex++) {
				if (!origMLineParts[origPartIndex].equals(codecRtpMap)) {
					newMLine.append(" ").append(origMLineParts[origPartIndex]);
				}
			}
			lines[mLineIndex] = newMLine.toString();
			Logger.d(Logger.CF, LOG_TAG, "Change media description: " + lines[mLineIndex]);
		} else {
			Logger.e(Logger.CF, LOG_TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
		}
		// Every line, the last one included, is re-joined with a trailing CRLF.
		StringBuilder newSdpDescription = new StringBuilder();
		for (String line : lines) {
			newSdpDescription.append(line).append("\r\n");
		}
		return newSdpDescription.toString();
	}

	/**
	 * Uses the first rtpmap line for the codec. If its fmtp line exists, one parameter is
	 * appended; otherwise a new fmtp line is inserted right after the rtpmap. For VP8 payload 100
	 * with defaults, that gives "a=fmtp:100 x-google-start-bitrate=1000; x-google-min-bitrate=600;
	 * x-google-max-bitrate=2500".
	 */
	private String setStartBitrate(String codec, boolean isVideoCodec, String sdpDescription, int bitrateKbps) {
		String[] lines = sdpDescription.split("\r\n");

		int rtpmapLineIndex = -1;
		boolean sdpFormatUpdated = false;
		String codecRtpMap = null;

		String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		Pattern codecPattern = Pattern.compile(regex);
		for (int i = 0; i < lines.length; i++) {
			Matcher codecMatcher = codecPattern.matcher(lines[i]);
			if (codecMatcher.matches()) {
				codecRtpMap = codecMatcher.group(1);
				rtpmapLineIndex = i;
				break;
			}
		}
		if (codecRtpMap == null) {
			Logger.w(Logger.CF, LOG_TAG, "No rtpmap for " + codec + " codec");
			return sdpDescription;
		}
		Logger.d(Logger.CF, LOG_TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

		// Only fmtp lines whose first parameter is key=number match, such as "a=fmtp:111
		// minptime=10;useinbandfec=1"; a line starting with a non-numeric value is not found, and
		// a new line is added instead.
		regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
		codecPattern = Pattern.compile(regex);
		for (int i = 0; i < lines.length; i++) {
			Matcher codecMatcher = codecPattern.matcher(lines[i]);
			if (codecMatcher.matches()) {
				Logger.d(Logger.CF, LOG_TAG, "Found " + codec + " " + lines[i]);
				if (isVideoCodec) {
					// An existing line gets only the start or average value; min and max are
					// written only when the whole fmtp line is created below.
					lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
				} else {
					lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
				}
				Logger.d(Logger.CF, LOG_TAG, "Update remote SDP line: " + lines[i]);
				sdpFormatUpdated = true;
				break;
			}
		}
		StringBuilder newSdpDescription = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			newSdpDescription.append(lines[i]).append("\r\n");
			// Insertion happens right after the rtpmap line so the new fmtp line stays inside the
			// same media section.
			if ((!sdpFormatUpdated) && (i == rtpmapLineIndex)) {
				String bitrateSet;
				if (isVideoCodec) {
					bitrateSet = "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps + "; "
							+ VIDEO_CODEC_PARAM_MIN_BITRATE + "=" + WebRTCPeer.videoMinBitrateKbps + "; " + VIDEO_CODEC_PARAM_MAX_BITRATE
							+ "=" + videoMaxBitrateKbps;
				} else {
					bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "=" + (bitrateKbps * 1000);
				}
				Logger.d(Logger.CF, LOG_TAG, "Add remote SDP line: " + bitrateSet);
				newSdpDescription.append(bitrateSet).append("\r\n");
			}
		}
		return newSdpDescription.toString();
	}

	private String preferISAC(String sdpDescription, String pattern) {
		String[] lines = sdpDescription.split("\n");

		int mLineIndex = -1;
		String matchRtpMap = null;

		Pattern audioCodecPattern = Pattern.compile(pattern);
		for (int i = 0; (i < lines.length) && ((mLineIndex == -1) || (matchRtpMap == null)); i++) {
			if (lines[i].startsWith("m=audio ")) {
				mLineIndex = i;
			} else {
				Matcher codecMatcher = audioCodecPattern.matcher(lines[i]);
				if (codecMatcher.matches()) {
					matchRtpMap = codecMatcher.group(1);
				}
			}
		}
		if (mLineIndex == -1) {
			return sdpDescription;
		}
		if (matchRtpMap == null) {
			return sdpDescription;
		}
		String[] origMLineParts = lines[mLineIndex].split(" ");

		StringBuilder newMLine = new StringBuilder();
		int origPartIndex = 0;

		newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
		newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
		newMLine.append(origMLineParts[(origPartIndex++)]).append(" ");
		newMLine.append(matchRtpMap).append(" ");
		for (; origPartIndex < origMLineParts.length; origPartIndex++) {
			if (!origMLineParts[origPartIndex].equals(matchRtpMap)) {
				newMLine.append(origMLineParts[origPartIndex]).append(" ");
			}
		}
		lines[mLineIndex] = newMLine.toString();

		StringBuilder newSdpDescription = new StringBuilder();
		for (String line : lines) {
			newSdpDescription.append(line).append("\n");
		}
		return newSdpDescription.toString();
	}

	/**
	 * A JSONException becomes an unchecked RuntimeException, so the callbacks that build candidate
	 * and SDP messages need no try block.
	 */
	private void jsonPut(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts from NEW, so NEW and any unlisted native value map to NEW; each later match
	 * overwrites it.
	 */
	private PeerIceConnectionState makePeerIceConnectionState(IceConnectionState origin) {
		PeerIceConnectionState newStat = PeerIceConnectionState.NEW;

		if (origin == IceConnectionState.CHECKING) {
			newStat = PeerIceConnectionState.CHECKING;
		}
		if (origin == IceConnectionState.CONNECTED) {
			newStat = PeerIceConnectionState.CONNECTED;

		}

		if (origin == IceConnectionState.COMPLETED) {
			newStat = PeerIceConnectionState.COMPLETED;
		}

		if (origin == IceConnectionState.FAILED) {
			newStat = PeerIceConnectionState.FAILED;
		}

		if (origin == IceConnectionState.DISCONNECTED) {
			newStat = PeerIceConnectionState.DISCONNECTED;
		}

		if (origin == IceConnectionState.CLOSED) {
			newStat = PeerIceConnectionState.CLOSED;
		}

		return newStat;
	}

	/**
	 * Starts from STABLE, so STABLE and any unlisted native value map to STABLE.
	 */
	private PeerSignalingState makePeerSignalingState(SignalingState origin) {
		PeerSignalingState newState = PeerSignalingState.STABLE;
		if (origin == SignalingState.HAVE_LOCAL_OFFER) {
			newState = PeerSignalingState.HAVE_LOCAL_OFFER;
		}
		if (origin == SignalingState.HAVE_LOCAL_PRANSWER) {
			newState = PeerSignalingState.HAVE_LOCAL_PRANSWER;
		}
		if (origin == SignalingState.HAVE_REMOTE_OFFER) {
			newState = PeerSignalingState.HAVE_REMOTE_OFFER;
		}
		if (origin == SignalingState.HAVE_REMOTE_PRANSWER) {
			newState = PeerSignalingState.HAVE_REMOTE_PRANSWER;
		}
		if (origin == SignalingState.CLOSED) {
			newState = PeerSignalingState.CLOSED;
		}
		return newState;
	}
}
