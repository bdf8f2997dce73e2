/*
 * Builds and runs one real-time session: it turns either a PlayRTCSettings or a PlayRTCConfig into
 * the internal config, sets up logging and the core library, then opens or joins a channel through
 * a lazily created service helper. When the channel reply is good, the server config is stored,
 * onConnectChannel is posted and connect() starts a TURN refresh timer and creates the
 * PlayRTCConnector. The connector reports back through the inner observer, which maps its numeric
 * status and error codes to PlayRTCStatus and PlayRTCCode and passes them to the user's
 * PlayRTCObserver, mostly through TaskSynchronizer. Progress is kept as a bitmask in rtcFlow,
 * which blocks repeat channel starts and gates commands until channeling has begun. close() stops
 * stats and audio, drops the observer and connector, and replaces the config.
 */
package com.weldano.playrtc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCSettings;
import com.weldano.playrtc.config.PlayRTCVideoConfig;
import com.weldano.playrtc.config.impl.PlayRTCAudioConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCICEServerConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCLogConfigImpl;
import com.weldano.playrtc.config.impl.PlayRTCVideoConfigImpl;
import com.weldano.playrtc.connector.IPlayRTCConnectorObserver;
import com.weldano.playrtc.connector.PlayRTCConnector;
import com.weldano.playrtc.connector.PlayRTCConnectorCode;
import com.weldano.playrtc.connector.PlayRTCConnectorStatus;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperAdapter;
import com.weldano.playrtc.connector.servicehelper.PlayRTCServiceHelperListener;
import com.weldano.playrtc.exception.RequiredConfigMissingException;
import com.weldano.playrtc.exception.RequiredParameterMissingException;
import com.weldano.playrtc.exception.UnsupportedPlatformVersionException;
import com.weldano.playrtc.observer.PlayRTCObserver;
import com.weldano.playrtc.observer.PlayRTCStatsReportObserver;
import com.weldano.playrtc.stream.PlayRTCData;
import com.weldano.playrtc.stream.PlayRTCMedia;
import com.weldano.playrtc.util.android.NetworkConnectivityChecker;
import com.weldano.playrtc.util.android.PlayRTCAudioManager;
import com.weldano.playrtc.util.android.TaskSynchronizer;
import com.weldano.playrtc.util.android.TimerUtil;
import com.weldano.playrtc.util.log.Logger;
import com.weldano.playrtc.util.log.P2PLogParameter;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Playrtc 클래스 (내부용 Interface)
 * @brief
 *   Playrtc 의 메인 클래스입니다. PlayRTCObserver를 이용해서 비동기적으로 상태변화의 정보가 전달됩니다.
 */
public final class PlayRTCImpl implements PlayRTC {

	/**
	 * Tag passed to every Logger call in this class.
	 */
	private static final String LOG_TAG = "PlayRTC";

	/**
	 * Holds the active config, the Android context, the network type and the SDK environment; the
	 * same object is handed to the connector in createPlayRTCConnector, and close() swaps its
	 * config for a fresh default one.
	 */
	private PlayRTCContext context = null;

    /**
     * Set from the server config in createChannel or from the argument in connectChannel; read by
     * getChannelId and by getLogParameter for the P2P log record.
     */
    private String channelId = "";
	/**
	 * "create" or "connect" while a channel is being opened, reset to "none" by disconnectChannel
	 * and deleteChannel; the createChannel path passes it to onConnectChannel.
	 */
	private String connectReason = "none";
	/**
	 * Set to "disconnect" or "delete" before the connector is asked to leave, reset to "none" at
	 * each channel start; the delayed onDisconnectChannel callback reads whatever value it holds
	 * when it runs.
	 */
	private String disconnectReason = "none";
    /**
     * Peer uid read from the "peer" object handed back in a channel reply; connect() turns an
     * empty value into "none".
     */
    private String userUid = "";

    /**
     * Wall-clock milliseconds of the latest createChannel or connectChannel call, used for the
     * dev-mode elapsed-time toast on PEER_SUCCESS.
     */
    private long elapsedStart = 0;

	/**
	 * Created only by startTurnUpdateTick when there is no user ICE setting; stopped at
	 * SGL_LOCAL_PEER, on any connector error and when the channel closes.
	 */
	private TimerUtil turnUpdateTick = null;

    /**
     * Created only by startAudioManager and closed by stopAudioManager, which runs from close(),
     * deleteChannel and disconnectChannel for this instance's own peer.
     */
    private PlayRTCAudioManager audioManager = null;
    /**
     * Built once by createServiceHelper and reused for channel requests, lookups and TURN
     * refreshes; it is also passed to the connector and registered as the Logger HTTP appender,
     * and close() does not reset it.
     */
    private PlayRTCServiceHelperAdapter serviceHelper = null;

    /**
     * The user's observer; close() sets it to null, so every posted runnable checks it again
     * before calling.
     */
    private PlayRTCObserver rtcObserver = null;

	/**
	 * Starts false for every new instance, so each constructor calls PlayRTCCore.initialize and
	 * keeps its result here.
	 */
	private boolean initialize = false;

    /**
     * Created in connect() once a channel reply succeeds and set to null by close(); most public
     * methods return false, null or do nothing while it is null.
     */
    private PlayRTCConnector connector = null;
	/**
	 * Callback object given to the connector; it is bound to this instance and updates rtcFlow and
	 * notifies rtcObserver.
	 */
	private PlayRTCConnectorObserver connectorObserver = null;

	/**
	 * Bitmask of PlayRTCStatus values reached so far; bits are added with OR and cleared only for
	 * ChannelStart on a failed channel request and for PeerDisconnected when PeerConnected
	 * arrives. For example, once ChannelStart and Channeling are set and ChannelDisconnected is
	 * not, a second createChannel is refused and userCommand is allowed.
	 */
	private int rtcFlow = PlayRTCStatus.None.value;

    /**
     * Playrtc 인스턴스 생성
     * @param PlayRTCSettings
     * @param PlayRTCObserver
     * @return Playrtc 객체
     */
    public static PlayRTC newInstance( PlayRTCSettings configs, PlayRTCObserver listener ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // Settings-based factory; it can throw for a null observer, a missing Android context or a
        // too-old platform.
        return new PlayRTCImpl( configs, listener );
    }

    /**
     * Playrtc 인스턴스 생성
     * @param PlayRTCConfig
     * @param PlayRTCObserver
     * @return Playrtc 객체
     */
    public static PlayRTC newInstance( PlayRTCConfig configs, PlayRTCObserver listener ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // Config-based factory; unlike the settings path it can also start the audio manager when
        // the audio config enables it.
        return new PlayRTCImpl( configs, listener );
    }

	/**
	 * Kept only by the settings-based constructor, so getSettings returns null for an instance
	 * built from a PlayRTCConfig.
	 */
	private PlayRTCSettings settings = null;

    /**
     * 생성자
     * @param PlayRTCSettings
     * @param PlayRTCObserver
     */
	private PlayRTCImpl( PlayRTCSettings configs, PlayRTCObserver listener ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // Every settings field is copied into a new config before the observer and context are
        // checked, so a number string that does not parse throws NumberFormatException from here
        // even when the observer is also missing.
        rtcFlow = PlayRTCStatus.None.value;

		this.context = new PlayRTCContext();

		this.settings = configs;

        // The factory result is cast to PlayRTCConfigImpl so its public video, audio, data,
        // bandwidth, log and iceServers parts can be filled directly.
        PlayRTCConfigImpl config = (PlayRTCConfigImpl)PlayRTCFactory.createConfig();
        config.setAndroidContext(configs.android.getContext());
        config.setProjectId(configs.getTDCProjectId());
        config.setHttpReferer(configs.getHttpReferer());
        config.setTDCLicense(configs.getTDCLicense());

        config.setRingEnable(configs.channel.isRing());

        config.video.setEnable(configs.isVideoEnable());
        // The front camera is the default; the back camera is chosen only when the settings enable
        // it.
        PlayRTCVideoConfig.CameraType camType = PlayRTCVideoConfig.CameraType.Front;
        if(configs.video.isBackCameraEnable())
            camType = PlayRTCVideoConfig.CameraType.Back;
        config.video.setCameraType(camType);
        // Size and rate limits arrive as strings and are parsed with Integer.parseInt; "640"
        // becomes 640, while an empty or non-numeric string throws NumberFormatException and
        // aborts construction.
        int mxWidth = Integer.parseInt(configs.constraints.getVideoMaxFrameWidth());
        int mxHeight =  Integer.parseInt(configs.constraints.getVideoMaxFrameHeight());
        int mnWidth =  Integer.parseInt(configs.constraints.getVideoMinFrameWidth());
        int mnHeight = Integer.parseInt(configs.constraints.getVideoMinFrameHeight());
        int mxRate =  Integer.parseInt(configs.constraints.getVideoMaxFrameRate());
        int mnRate = Integer.parseInt(configs.constraints.getVideoMinFrameRate());
        config.video.setMaxFrameSize(mxWidth, mxHeight);
        config.video.setMinFrameSize(mnWidth, mnHeight);
        config.video.setMaxFrameRate(mxRate);
        config.video.setMinFrameRate(mnRate);

        config.audio.setEnable(configs.isAudioEnable());
        // The settings path always turns the audio manager off, so this constructor never starts
        // one, unlike the config-based constructor.
        config.audio.setAudioManagerEnable(false);
        // Boolean.parseBoolean yields true only for "true" in any letter case; null or any other
        // text leaves the audio filter disabled.
        boolean isEcho = Boolean.parseBoolean(configs.constraints.getGoogEchoCancellation());
        boolean isAutoGain = Boolean.parseBoolean(configs.constraints.getGoogAutoGainControl());
        boolean isNoise = Boolean.parseBoolean(configs.constraints.getGoogNoiseSuppression());
        boolean isHighPass = Boolean.parseBoolean(configs.constraints.getGoogHighpassFilter());
        config.audio.setEchoCancellationEnable(isEcho);
        config.audio.setAutoGainControlEnable(isAutoGain);
        config.audio.setNoiseSuppressionEnable(isNoise);
        config.audio.setHighpassFilterEnable(isHighPass);

        config.data.setEnable(configs.isDataEnable());
        // The video bitrate is another string parsed as an int in kbps, with the same
        // NumberFormatException rule as the frame limits.
        config.bandwidth.setVideoBitrateKbps(Integer.parseInt(configs.constraints.getVideoBitrateKbps()));

        config.log.console.setLevel(configs.log.console.getLevel());
        config.log.file.setLevel(configs.log.file.getLevel());
        config.log.file.setLogPath(configs.log.file.getLogPath());
        config.log.file.setRolling(configs.log.file.getRolling());

        // ICE servers are copied in list order; an empty list adds none.
        LinkedList<PlayRTCICEServer> list = configs.iceServers.getList();
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            PlayRTCICEServer ice = list.get(i);
            config.iceServers.add(ice.getUrl(), ice.getUsername(), ice.getCredential());
        }
		context.setConfig(config);

		// listener 에 아무것도 없으면 에러처리.
		if(listener == null) {
			// A null observer is refused after the config has already been attached to the
			// context.
			throw new RequiredParameterMissingException("Missing a required input parameters. PlayRTCObserver is null.");
		}

		if ( context.getContext() == null ) {
			Logger.e(Logger.CF, LOG_TAG, "the required parameter \"Context\" does not exist.");
			throw new RequiredParameterMissingException("the required parameter \"Context\" does not exist.");
		}

		// 안드로이드 OS Version 에 따라 에러처리.
		int osVersion = context.getOsBuildVersion();
		// Platforms below PlayRTCContext.MIN_SDK_VERSION are refused with
		// UnsupportedPlatformVersionException.
		if (osVersion < PlayRTCContext.MIN_SDK_VERSION) {
			String errMsg = "PlayRTC is required platform minimum-version 11, but current android version is " + osVersion;
			throw new UnsupportedPlatformVersionException(errMsg);
		}

		// Logging is configured from the copied log settings here, so the error log written for a
		// missing context above runs before Logger.initialize.
		Logger.initialize( (PlayRTCLogConfigImpl)context.getConfig().log );
        Logger.d(Logger.CF, LOG_TAG, "\n\n=================== PlayRTC Start... ===================\n\n");

		rtcObserver = listener;
		// The Initialize bit is set before the core library is started, so it stays set even when
		// that start fails.
		setRtcFlow(PlayRTCStatus.Initialize);
		if(!initialize){
            // A core start failure does not throw: the error is handed to TaskSynchronizer for the
            // observer and the constructor returns, so newInstance still returns an object but the
            // network type is not computed.
            initialize = PlayRTCCore.initialize(context.getContext());
            if(!initialize){
                Logger.e(Logger.CF, LOG_TAG, "status[INITIALIZE] PlayRTCCore initialize failed....");
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                        if (rtcObserver != null) {
                            rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.Initialize, PlayRTCCode.InitializeFail, "PlayRTCCore initialize failed");
                        }
                    }
                });
                return;
            }
        }
        // The network type is computed once here and later sent in the channel env and the SDK
        // env.
        checkNetworkConnectType();
	}

    /**
     * 생성자
     * @param PlayRTCConfig
     * @param PlayRTCObserver
     */
    private PlayRTCImpl( PlayRTCConfig configs, PlayRTCObserver listener ) throws UnsupportedPlatformVersionException, RequiredParameterMissingException {
        // Same sequence as the settings constructor, except the given config is used as-is; it is
        // cast to PlayRTCConfigImpl, which throws ClassCastException for any other implementation.
        rtcFlow = PlayRTCStatus.None.value;

        this.context = new PlayRTCContext();

        context.setConfig((PlayRTCConfigImpl) configs);

        // listener 에 아무것도 없으면 에러처리.
        if(listener == null) {
            throw new RequiredParameterMissingException("Missing a required input parameters. PlayRTCObserver is null.");
        }

        if ( context.getContext() == null ) {
            Logger.e(Logger.CF, LOG_TAG, "the required parameter \"Context\" does not exist.");
            throw new RequiredParameterMissingException("the required parameter \"Context\" does not exist.");
        }

        // 안드로이드 OS Version 에 따라 에러처리.
        int osVersion = context.getOsBuildVersion();
        if (osVersion < PlayRTCContext.MIN_SDK_VERSION) {
            String errMsg = "PlayRTC is required platform minimum-version 11, but current android version is " + osVersion;
            throw new UnsupportedPlatformVersionException(errMsg);
        }

        Logger.initialize( (PlayRTCLogConfigImpl)context.getConfig().log );
        Logger.d(Logger.CF, LOG_TAG, "\n\n=================== PlayRTC Start... ===================\n\n");

        rtcObserver = listener;
        setRtcFlow(PlayRTCStatus.Initialize);
        if(!initialize){
            initialize = PlayRTCCore.initialize(context.getContext());
            if(!initialize){
                Logger.e(Logger.CF, LOG_TAG, "status[INITIALIZE] PlayRTCCore initialize failed....");
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                        if (rtcObserver != null) {
                            rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.Initialize, PlayRTCCode.InitializeFail, "PlayRTCCore initialize failed");
                        }
                    }
                });
                // Returning here also skips the audio manager start at the end of this
                // constructor.
                return;
            }
        }
        checkNetworkConnectType();

        // The audio manager starts last, only when the core started and the audio config enables
        // it.
        PlayRTCAudioConfigImpl audioConfig = (PlayRTCAudioConfigImpl)configs.audio;
        if(audioConfig.isAudioManagerEnable())
            startAudioManager();
    }

	/**
	 * Returns the SDK version constant, not a runtime value.
	 */
	public String getVersion() {
		return PlayRTCContext.SDK_VERSION;
	}

	/**
	 * Null when the instance was built from a PlayRTCConfig.
	 */
	public PlayRTCSettings getSettings() {
		return settings;
	}

    /**
     * 모니터링 파일을 생성하고 주기적으로 접속된 peer의 정보를 기록합니다
     * @param statPath 모니터링 파일 path
     * @param interval 체크 주기 (millisecond)
     * @return 모니터링 시작 결과
     */
    public boolean startStatMonitor(String statPath, long interval){
        // Monitoring needs a connector, so it returns false before the first successful channel
        // reply and after close().
        if(connector == null)
            return false;
        return connector.startStatMonitor(statPath, interval);
    }

    /**
     * Returns false when there is no connector.
     */
    public boolean stopStatMonitor(){
        if(connector == null)
            return false;
        return connector.stopStatMonitor();
    }

    /**
     * 생성된 모니터링 파일의 경로를 전달한다
     * @return 파일의 full path
     */
    public String getMonitorFileName(){
        // Null when there is no connector.
        if(connector == null)
            return null;
        return connector.getMonitorFileName();
    }

    /**
     * Playrtc 채널을 생성함.
     * @param parameters
     */
    @Override
    public void createChannel( final JSONObject oChannelInfo ) throws RequiredConfigMissingException {
		// A null argument is replaced by an empty object; a given object is changed in place
		// because "env" is put into it.
		final JSONObject parameters = (oChannelInfo != null) ? oChannelInfo : new JSONObject();
		// Without an Android context this throws RequiredConfigMissingException before any state
		// changes.
		if ( context.getContext() == null ) {
			Logger.e(Logger.CF, LOG_TAG, "the required parameter \"Context\" does not exist.");
			throw new RequiredConfigMissingException("the required parameter \"Context\" does not exist.");
		}

        // Timing starts here, before the duplicate check, so a refused call still moves
        // elapsedStart.
        elapsedStart = System.currentTimeMillis();

        // The service helper is created before the duplicate check, so a refused call still builds
        // it on first use.
        createServiceHelper();

		// checkChannelConnected posts a ConnectAlready error and returns true while ChannelStart
		// is set and ChannelDisconnected is not.
		if(checkChannelConnected())
			return;

		// ChannelStart is set before the request; each error branch below clears it so a later
		// call can try again.
		setRtcFlow(PlayRTCStatus.ChannelStart);
		// The env block carries device model, "android", OS version as a string, carrier, network
		// type and locale country; a JSONException is only printed and the request is still sent.
		JSONObject oEnv = new JSONObject();
		try {
			oEnv.put("device", context.getDeviceModel());
			oEnv.put("os", "android");
			oEnv.put("version", context.getOsBuildVersion() + "");
			String carrier = NetworkConnectivityChecker.getNetworkOperatorName(context.getContext());
            oEnv.put("carrier", carrier);
			oEnv.put("networkType", context.getNetworkType());
			Locale locale = context.getContext().getResources().getConfiguration().locale;
			String country = locale.getCountry();
            oEnv.put("country", country);
            parameters.put("env", oEnv);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Reasons are set before the request so onConnectChannel and a later disconnect see the
		// current values.
		connectReason = "create";
		disconnectReason = "none";
		// The same parameters object is sent as the request body and as the extra object; the
		// response callback reads the peer uid from that extra object.
		serviceHelper.createChannel(parameters, parameters, new PlayRTCServiceHelperListener() {
			@Override
			public void onServiceHelperResponse(int statusCode, String statusMsg, Object obj, JSONObject oJson) {
                // The uid is taken only when "peer" and its "uid" both exist; otherwise userUid
                // keeps its earlier value.
                JSONObject parameters = (JSONObject)obj;
                try {
                    if(parameters.has("peer")) {
                        JSONObject peerItems = parameters.getJSONObject("peer");
                        if (peerItems.has("uid"))
                            userUid = peerItems.getString("uid");
                    }
                }catch(JSONException e) {
                    e.printStackTrace();
                }

				try {
					// An "error" key in the reply is a server-side refusal: ChannelStart is
					// cleared and a ConnectionFail error is posted with a "callee" log record
					// whose result code is "300".
					if(oJson.has("error")) {
						rtcFlow &= ~PlayRTCStatus.ChannelStart.value;
						JSONObject obj2 = oJson.getJSONObject("error");
						final String errMsg = obj2.getString("message");
                        if (rtcObserver != null) {
                            Logger.e(Logger.CF, LOG_TAG, "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);
                            TaskSynchronizer.post( new Runnable() {
                                @Override
                                public void run() {
                                    if (rtcObserver != null)
                                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);

                                    P2PLogParameter logParam = getLogParameter("", "callee", "300", "", 0);
                                    Logger.s(logParam.getPayloadData());
                                }
                            });
                        }
						return;
					}
					// The server config must be stored first, because the channel id and token
					// below are read back from it.
					context.getConfig().setServerConfig(oJson);
                    channelId = context.getConfig().getChannelId();
					String token = context.getConfig().getChannelToken();

                    // onConnectChannel is posted before connect() runs, so the user hears of the
                    // channel before the connector exists.
                    if (rtcObserver != null) {
                        Logger.d(Logger.CF, LOG_TAG, "createChannel success channelId[%s]", channelId);
                        TaskSynchronizer.post( new Runnable() {
                            @Override
                            public void run() {
                                if ( rtcObserver != null )
                                    rtcObserver.onConnectChannel(PlayRTCImpl.this, channelId, connectReason);
                            }
                        });
                    }
					// connect() may still refuse if the ChannelConnect bit is already set.
					connect(channelId, token, userUid);
				} catch (JSONException e) {
					// Reached when the reply lacks a field that is read, such as the error
					// "message"; ChannelStart is cleared and ConnectionFail is reported like the
					// server error case.
					e.printStackTrace();

                    rtcFlow &= ~PlayRTCStatus.ChannelStart.value;

                    if(rtcObserver != null){
                        final String errMsg = e.getLocalizedMessage();
                        if (rtcObserver != null) {
                            Logger.e(Logger.CF, LOG_TAG, "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);
                            TaskSynchronizer.post( new Runnable() {
                                @Override
                                public void run() {
                                    if (rtcObserver != null)
                                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);

                                    P2PLogParameter logParam = getLogParameter("", "callee", "300", "", 0);
                                    Logger.s(logParam.getPayloadData());
                                }
                            });
                        }
                    }
				}
			}

			@Override
			public void onServiceHelperFail(int statusCode, String statusMsg, Object obj) {
                // On a failed request ChannelStart is cleared and SendRequestFail reported, both
                // only while an observer is registered.
                if(rtcObserver != null){
                    rtcFlow &= ~PlayRTCStatus.ChannelStart.value;
                    final String errMsg = new String(statusMsg);
                    Logger.e(Logger.CF, LOG_TAG, "createChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.SendRequestFail, errMsg);
                    TaskSynchronizer.post( new Runnable() {
                        @Override
                        public void run() {
                            if (rtcObserver != null) {
                                rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.SendRequestFail, errMsg);
                            }
                            P2PLogParameter logParam = getLogParameter("", "callee", "300", "", 0);
                            Logger.s(logParam.getPayloadData());
                        }
                    });
                }
			}
		});
	}

    @Override
    public void connectChannel( final String channelId, final JSONObject oChannelInfo) throws RequiredConfigMissingException {
		// Joins an existing channel by id; apart from the id source it follows createChannel, but
		// its log records use call type "caller".
		final JSONObject parameters = (oChannelInfo != null) ? oChannelInfo : new JSONObject();
		if ( context.getContext() == null ) {
			Logger.e(Logger.CF, LOG_TAG, "the required parameter \"Context\" does not exist.");
			throw new RequiredConfigMissingException("the required parameter \"Context\" does not exist.");
		}

        elapsedStart = System.currentTimeMillis();

        createServiceHelper();

		if(checkChannelConnected())
			return;

		setRtcFlow(PlayRTCStatus.ChannelStart);
		JSONObject oEnv = new JSONObject();
		try {
			oEnv.put("device", context.getDeviceModel());
			oEnv.put("os", "android");
			oEnv.put("version", context.getOsBuildVersion() + "");
			String carrier = NetworkConnectivityChecker.getNetworkOperatorName(context.getContext());
            oEnv.put("carrier", carrier);
            oEnv.put("networkType", context.getNetworkType());
			Locale locale = context.getContext().getResources().getConfiguration().locale;
			String country = locale.getCountry();
            oEnv.put("country", country);
            parameters.put("env", oEnv);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The reasons, the channel id field and the config's channel id are all set before the
		// request is sent.
		connectReason = "connect";
		disconnectReason = "none";
		this.channelId = channelId;
        context.getConfig().setChannelId(channelId);
		serviceHelper.connectChannel(channelId, parameters, parameters, new PlayRTCServiceHelperListener() {
			@Override
			public void onServiceHelperResponse(int statusCode, String statusMsg, Object obj, JSONObject oJson) {
                // Here "peer" is read without a has() check, so a missing peer object throws a
                // JSONException that is printed, and userUid keeps its earlier value.
                JSONObject parameters = (JSONObject)obj;
                try {
                    JSONObject peerItems = parameters.getJSONObject("peer");
                    if(peerItems.has("uid"))
                        userUid = peerItems.getString("uid");
                }catch(JSONException e) {
                    e.printStackTrace();
                }

				try {
					// A server error clears ChannelStart and posts ConnectionFail with a "caller"
					// log record.
					if(oJson.has("error")) {
						JSONObject obj2 = oJson.getJSONObject("error");
                        final String errMsg = obj2.getString("message");
                        rtcFlow &= ~PlayRTCStatus.ChannelStart.value;
                        if (rtcObserver != null) {
                            Logger.e(Logger.CF, LOG_TAG, "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);
                            TaskSynchronizer.post( new Runnable() {
                                @Override
                                public void run() {
                                    if(rtcObserver != null)
                                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);

                                    P2PLogParameter logParam = getLogParameter("", "caller", "300", "", 0);
                                    Logger.s(logParam.getPayloadData());
                                }
                            });
                        }
						return;
					}
					// Only the token is read back from the stored server config; the channel id
					// stays the one passed in.
					context.getConfig().setServerConfig(oJson);
					String token = context.getConfig().getChannelToken();

                    // The reason passed to onConnectChannel is the literal "connect", not the
                    // connectReason field.
                    if(rtcObserver != null) {
                        TaskSynchronizer.post( new Runnable() {
                            @Override
                            public void run() {
                                if(rtcObserver != null)
                                    rtcObserver.onConnectChannel(PlayRTCImpl.this, PlayRTCImpl.this.channelId,"connect");
                            }
                        });
                    }
					// Uses the field, which already holds the channelId argument.
					connect(PlayRTCImpl.this.channelId, token, userUid);
				} catch (JSONException e) {
					e.printStackTrace();
                    rtcFlow &= ~PlayRTCStatus.ChannelStart.value;

					if(rtcObserver != null) {
                        final String errMsg = e.getLocalizedMessage();
                        if (rtcObserver != null) {
                            Logger.e(Logger.CF, LOG_TAG, "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);
                            TaskSynchronizer.post( new Runnable() {
                                @Override
                                public void run() {
                                    if(rtcObserver != null)
                                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectionFail, errMsg);

                                    P2PLogParameter logParam = getLogParameter("", "caller", "300", "", 0);
                                    Logger.s(logParam.getPayloadData());
                                }
                            });
                        }
					}
				}
			}

			@Override
			public void onServiceHelperFail(int statusCode, String statusMsg, Object obj) {
                // On this path ChannelStart is cleared and SendRequestFail posted whether or not
                // an observer is registered.
                final String errMsg = new String(statusMsg);
                rtcFlow &= ~PlayRTCStatus.ChannelStart.value;
                Logger.e(Logger.CF, LOG_TAG,  "connectChannel staus[%s] code[%s] [%s]", PlayRTCStatus.ChannelStart, PlayRTCCode.SendRequestFail, errMsg);
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                        if(rtcObserver != null)
                            rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.SendRequestFail, errMsg);

                        P2PLogParameter logParam = getLogParameter("", "caller", "300", "", 0);
                        Logger.s(logParam.getPayloadData());
                    }
                });
			}
		});
    }

	/**
	 * Playrtc 채널 접속을 종료한다. (peerId 를 지정하면 해당 peer 접속만 종료 가능)
	 * @param peerId 종료하고자 하는 peerId
	 */
	@Override
	public void disconnectChannel( String peerId ) {
        // Without a connector a NotConnect error is posted and nothing else changes.
        if(connector == null){
            sendErrorMessage("", PlayRTCStatus.ChannelDisconnected, PlayRTCCode.NotConnect, "playrtc channel does not connected....");
            return;
        }

        // A null or empty peer id means this instance's own peer.
        String targetPeerId = peerId;
        if (TextUtils.isEmpty(targetPeerId))
            targetPeerId = getPeerId();

        // Reasons are set before the connector call so the delayed disconnect notice reads
        // "disconnect".
        disconnectReason = "disconnect";
        connectReason = "none";

        Logger.d(Logger.CF, LOG_TAG, "disconnectChannel channelId[%s] peerId[%s]", this.channelId, targetPeerId);

		if(connector != null){

            // getPeerId() is null until the channel has given this peer its id, so the ids are
            // compared null-safely. The connector is non-null at this point because of the check
            // above.
            if(TextUtils.equals(getPeerId(), targetPeerId)) {
                // Audio routing is released only when this instance's own peer leaves;
                // disconnecting another peer leaves it running.
                stopAudioManager();
            }
            // The connector does the actual leave; the closing notice later arrives through
            // onCloseChannel.
            connector.disconnectChannel(targetPeerId);
        }
	}

	/**
	 * Playrtc 채널 접속을 종료하고, 채널 서버에서는 자원을 해제한다.
	 */
	@Override
	public void deleteChannel() {
        // Without a connector a NotConnect error is posted and nothing else changes.
        if(connector == null){
            sendErrorMessage("", PlayRTCStatus.ChannelDisconnected, PlayRTCCode.NotConnect, "playrtc channel does not connected....");
            return;
        }

        // Set before the connector call so the delayed disconnect notice reports "delete".
        disconnectReason = "delete";
        connectReason = "none";

        Logger.d(Logger.CF, LOG_TAG, "closeChannel channelId[%s]", this.channelId);

		if(connector != null){

            // Audio routing is released before the connector deletes the channel.
            stopAudioManager();
			connector.deleteChannel();
		}
	}

    /**
     * 사용자 정의 명령을 전송한다.
     * @param peerId 전송 받고자 하는 peier ID
     * @param message Command Message
     */
    @Override
    public void userCommand(String peerId, String message){
       // Allowed only after channeling has begun and before the channel is marked disconnected;
       // otherwise a NotConnect error with status UserCommand is posted.
       Logger.i(Logger.CF, LOG_TAG, "userCommand peerId[%s] data[%s]", peerId, message);
        if(checkNotConnectedChannel(PlayRTCStatus.UserCommand))
            return;

        // Marks UserCommand in rtcFlow, then passes the peer id and message to the connector
        // unchanged.
        setRtcFlow(PlayRTCStatus.UserCommand);
        connector.command(peerId, message);
    }

    /**
     * PlayRTC 채널링 단계에서 상대 peer에게 연결 수락 의사를 전송한다.
     * @param peerId 전송 받고자 하는 peier ID
     */
    @Override
    public void accept(String peerId){
        // Same gate as userCommand, reporting status Ring when refused.
        Logger.i(Logger.CF, LOG_TAG, "accept peerId[%s]", peerId);
        if(checkNotConnectedChannel(PlayRTCStatus.Ring))
            return;

        // Marks Ring in rtcFlow before sending the acceptance.
        setRtcFlow(PlayRTCStatus.Ring);
        connector.accept(peerId);
    }

    /**
     * PlayRTC 채널링 단계에서 상대 peer에게 연결 거부 의사를 전송한다.
     * @param peerId 전송 받고자 하는 peier ID
     */
    @Override
    public void reject(String peerId){
        // Same gate as accept; when refused a NotConnect error with status Ring is posted.
        Logger.i(Logger.CF, LOG_TAG, "reject peerId[%s]", peerId);
        if(checkNotConnectedChannel(PlayRTCStatus.Ring))
            return;
        // Marks Ring in rtcFlow before sending the rejection.
        setRtcFlow(PlayRTCStatus.Ring);
        connector.reject(peerId);
    }

    /**
     * Activity 사용자 시나리오 중 resume 시 호출한다.
     */
    public void resume(){
        // Forwarded to the connector only when one exists.
        Logger.i(Logger.CF, LOG_TAG, "resume...");
        if(connector != null)
            connector.onResume();
    }

    /**
     * Activity 사용자 시나리오 중 pause 시 호출한다.
     */
    public void pause(){
        // Forwarded to the connector only when one exists.
        if(connector != null)
            connector.onPause();
    }

	/**
	 * Playrtc 를 종료한다.
	 */
	@Override
	public void close() {
        // Stats and audio are stopped while the connector still exists; the observer is then
        // cleared before the connector closes, so callbacks raised during closing reach no user
        // code.
        stopStatsReport();
        stopAudioManager();

		rtcObserver = null;

		if(connector != null) {
			connector.close();
			// After this, every connector-backed getter returns null or false until a new channel
			// connects.
			connector = null;
		}

        // The context gets a fresh default config, so the values given at construction are no
        // longer in it.
        context.setConfig((PlayRTCConfigImpl) PlayRTCConfigImpl.newInstance());
		// Closed is OR-ed in; the other bits in rtcFlow are left as they were.
		setRtcFlow(PlayRTCStatus.Closed);

		// logger release.
        Logger.release();
	}

	/**
	 * Local 스트림 public 함수 (SDK 외부 공개용)
	 * @return Local 스트림
	 */
	@Override
	public PlayRTCMedia getLocalMedia() {
		// Delegates to the internal getter, which returns null without a connector.
		return getInternalLocalMedia();
	}

	/**
	 * Null before connect() and after close().
	 */
	private PlayRTCMedia getInternalLocalMedia() {
		if(connector == null)
			return null;
		return connector.getLocalMedia();
	}

	/**
	 * Remote 스트림 public 함수 (SDK 외부 공개용)
	 * @return Remote 스트림
	 */
	@Override
	public PlayRTCMedia getRemoteMedia( String peerId ) {
		// Delegates to the internal getter, which returns null without a connector.
		return getInternalRemoteMedia(peerId);
	}

	/**
	 * Asks the connector for the media of the given peer id; null without a connector.
	 */
	private PlayRTCMedia getInternalRemoteMedia( String peerId ) {
        if(connector == null)
            return null;
		return connector.getMedia(peerId);
	}

	/**
	 * PlayRTCData 스트림 획득 public 함수 (SDK 외부 공개용)
	 * @return PlayRTCData 스트림
	 */
	@Override
	public PlayRTCData getData( String peerId ) {
		// Delegates to the internal getter, which returns null without a connector.
		return getInternalData(peerId);
	}

	/**
	 * Asks the connector for the data channel of the given peer id; null without a connector.
	 */
	private PlayRTCData getInternalData( String peerId ) {
        if(connector == null)
            return null;
		return connector.getData(peerId);
	}

	/**
	 * 본인의 peer id 획득 public 함수 (SDK 외부 공개용)
	 * @return peer id
	 */
	@Override
	public String getPeerId() {
		// Delegates to the internal getter, which returns null without a connector.
		return getInternalPeerId();
	}

	/**
	 * The peer id comes from the connector's user pid, so it is null until connect() has created a
	 * connector and after close().
	 */
	private String getInternalPeerId() {
        if(connector != null) {
            return connector.getUserPid();
        }
        return null;
	}

	/**
	 * 본인의 user id 획득 public 함수 (SDK 외부 공개용)
	 * @return user id
	 */
	@Override
	public String getPeerUid() {
		// Delegates to the internal getter, which returns null without a connector.
		return getInternalPeerUid();
	}

	/**
	 * Reads the uid from the connector, not the userUid field; null without a connector.
	 */
	private String getInternalPeerUid() {
        if(connector != null) {
            return connector.getUserUid();
        }
        return null;
	}

	/**
	 * 채널 ID 획득
	 * @return 채널 ID
	 */
	@Override
	public String getChannelId() {
		// Returns the field as last set, which is still "" before any channel call.
		return channelId;
	}

	// ///////////////////////////////////////////////
	// ~~ IPlayRTCService API ~~
	// ///////////////////////////////////////////////

	/**
	 * Channel 목록 획득 요청
	 * @param listener
	 */
	@Override
	public boolean getChannelList( PlayRTCServiceHelperListener listener ) {
        // Lookup calls build the service helper on demand and need no connector or open channel;
        // they return the helper's result and pass null as the extra object.
        createServiceHelper();

		Logger.d(Logger.CF, LOG_TAG, "getChannelList");
        return serviceHelper.getChannelList(null, listener);
    }

	/**
	 * Channel 정보 획득 요청
	 * @param channelId
	 * @param listener
	 */
	@Override
	public boolean getChannel( String channelId, PlayRTCServiceHelperListener listener ) {
        // Builds the service helper if needed, then asks it for one channel by id.
        createServiceHelper();

		Logger.d(Logger.CF, LOG_TAG, "getChannel channelId[%s]", channelId);
        return serviceHelper.getChannel(channelId, null, listener);
	}

    /**
     * Channel 정보 검색 요청
     * @param name
     * @param listener
     */
    @Override
    public boolean searchChannelByName( String name, PlayRTCServiceHelperListener listener ) {
        // Builds the service helper if needed and searches channels by name.
        createServiceHelper();

        Logger.d(Logger.CF, LOG_TAG, "getChannel channelId[%s]", channelId);
        return serviceHelper.searchChannelByName(name, null, listener);
    }

	/**
	 * Channel 정보 획득 요청
	 * @param channelId
	 * @param listener
	 */
    @Override
    public boolean searchChannelById( String channelId, PlayRTCServiceHelperListener listener ) {
        // Builds the service helper if needed and searches channels by id.
        createServiceHelper();

        Logger.d(Logger.CF, LOG_TAG, "getChannel channelId[%s]", channelId);
        return serviceHelper.searchChannelById(channelId, null, listener);
    }

	/**
	 * Peer 목록 획득 요청
	 * @param channelId
	 * @param listener
	 */
	@Override
	public boolean getPeerList( String channelId, PlayRTCServiceHelperListener listener ) {
        // Builds the service helper if needed and lists peers of the given channel.
        createServiceHelper();

		Logger.d(Logger.CF, LOG_TAG, "getPeerList channelId[%s]", channelId);
        return serviceHelper.getPeerList(channelId, null, listener);
	}

	/**
	 * Peer 정보 획득 요청
	 * @param channelId
	 * @param peerId
	 * @param listener
	 */
	@Override
	public boolean getPeer( String channelId, String peerId, PlayRTCServiceHelperListener listener ) {
        // Builds the service helper if needed and asks for one peer of the given channel.
        createServiceHelper();

		Logger.d(Logger.CF, LOG_TAG, "getPeer channelId[%s] peerId[%s]", channelId, peerId);
        return serviceHelper.getPeer(channelId, peerId, null, listener);
	}

	/**
	 * 비디오 카메라 (Front/Back) 전환
	 * @return 카메라 전환 성공 여부
	 */
	@Override
	public boolean switchVideoCamera() {
        // Returns false without a connector; otherwise the connector's result.
        if(connector == null)
            return false;
		return connector.switchVideoCamera();
	}

	/**
	 * 후방 카메라 플래쉬 온/오프
	 * @param isOn 온/오프 여부
	 * @return 플래쉬 적용 성공 여부
	 */
	@Override
	public boolean setBackCameraFlash( boolean isOn ) {
        // Returns false without a connector; otherwise the connector's result.
        if(connector == null)
            return false;
		return connector.setBackCameraFlash(isOn);
	}

	/**
	 * 후방 카메라 플래쉬 온/오프 상태
	 * @return 온/오프 여부
	 */
	@Override
	public boolean isBackCameraFlashOn() {
        // Reports off (false) when there is no connector.
        if(connector == null)
            return false;
		return connector.isBackCameraFlashOn();
	}

    @Override
    public void notificationAudioType(final PlayRTCAudioType audioType) {
        // Ignored without a connector; the audio manager callback calls this when the audio device
        // changes.
        if(connector != null)
            connector.notificationAudioType(audioType);
    }

	/**
	 * RTC 통계 스냅샷 정보 획득 시작 (등록된 Listener 로 콜백)
	 * @param interval
	 * @param listener
	 */
	@Override
	public void startStatsReport( long interval, PlayRTCStatsReportObserver listener ) {
        // Starts only after PeerSuccess has been recorded in rtcFlow; otherwise the call does
        // nothing. The interval has a floor of 2000 ms: 500 becomes 2000, while 5000 is kept.
        if(connector != null) {
            if((rtcFlow&PlayRTCStatus.PeerSuccess.value) == PlayRTCStatus.PeerSuccess.value) {
                if (interval < 2000) {
                    interval = 2000;
                }
                connector.startStatsReport(interval, listener);
            }
        }
	}

	/**
	 * RTC 통계 스냅샷 정보 획득 중지
	 */
	@Override
	public void stopStatsReport() {
        // Does nothing without a connector; close() calls this first.
        if(connector != null) {
            connector.stopStatsReport();
        }
	}

    /**
     * Creates at most one audio manager; further calls do nothing while one exists.
     */
    public void startAudioManager(){

        if(audioManager == null) {

            // The callback maps the selected device: wired headset to AudioReceiver, speaker phone
            // to AudioSpeaker, earpiece to AudioEarphone, bluetooth to AudioBluetooth; any other
            // device sends no notice.
            audioManager = PlayRTCAudioManager.create( context.getContext(), new Runnable() {
                @Override
                public void run() {
                    // Reads the audioManager field when the callback runs.
                    PlayRTCAudioManager.AudioDevice audioDevice = audioManager.getSelectedAudioDevice();
                    if ( audioDevice == PlayRTCAudioManager.AudioDevice.WIRED_HEADSET) {
                        notificationAudioType(PlayRTCAudioType.AudioReceiver);
                        Logger.i(Logger.CF, LOG_TAG, "AudioDevice audioDivece = AudioReceiver");
                    } else if (audioDevice == PlayRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                        notificationAudioType(PlayRTCAudioType.AudioSpeaker);
                        Logger.i(Logger.CF, LOG_TAG, "AudioDevice audioDivece = AudioSpeaker");
                    } else if (audioDevice == PlayRTCAudioManager.AudioDevice.EARPIECE) {
                        notificationAudioType(PlayRTCAudioType.AudioEarphone);
                        Logger.i(Logger.CF, LOG_TAG, "AudioDevice audioDivece = AudioEarphone");
                    } else if (audioDevice == PlayRTCAudioManager.AudioDevice.BLUETOOTH) {
                        notificationAudioType(PlayRTCAudioType.AudioBluetooth);
                        Logger.i(Logger.CF, LOG_TAG, "AudioDevice audioDivece = AudioBluetooth");
                    }
                }
            });
            // init() runs after the field is assigned, so the callback can reach the manager
            // through the field.
            audioManager.init();
        }
    }

    @Override
    public void stopAudioManager(){

        // Returns early when no manager exists, so repeated calls are harmless.
        if(audioManager == null)
            return;

        audioManager.close();
        audioManager = null;
    }

    private void createServiceHelper(){
        // Built only once; the project id, license, referer and service host are read at the first
        // call and later changes to them are not picked up.
        if(serviceHelper == null){
            String projectId = context.getConfig().getProjectId();
            String license =context.getConfig().getTDCLicense();
            String referer = context.getConfig().getHttpReferer();
            String serverUrl = context.getServiceHost();
            serviceHelper = new PlayRTCServiceHelperAdapter(serverUrl, projectId, license, referer);
            // The same helper also carries HTTP log output.
            Logger.initializeHttpAppender(serviceHelper);
        }
    }

	private void connect( String channelId, String token, String userId ) {

		// A null or empty user id is sent as "none".
		if(TextUtils.isEmpty(userId))
			userId = "none";

		Logger.i(Logger.CF, LOG_TAG, "connect channel channelId[%s] token[%s] userId[%s]", channelId, token, userId);
		// Guards against connecting twice. The bit is set just before connector.connect, so a
		// second response for the same instance is rejected with ConnectAlready. The check comes
		// before the TURN refresh timer and the connector are created, so a rejected call leaves
		// neither behind.
		if((rtcFlow&PlayRTCStatus.ChannelConnect.value) == PlayRTCStatus.ChannelConnect.value) {
			Logger.w(Logger.CF, LOG_TAG, "playrtc channel has started already....");
			TaskSynchronizer.post(  new Runnable() {
                @Override
                public void run() {
                    if(rtcObserver != null)
                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelConnect, PlayRTCCode.ConnectAlready, "playrtc channel does not started....");
                }
            });
			return;
		}
		// The TURN timer starts before the connector exists; it only starts when there is no user
		// ICE setting and no timer yet.
		startTurnUpdateTick();

		// Builds a new connector whenever connect() gets past the guard; the returned true is not
		// checked.
		createPlayRTCConnector();

		// The ChannelConnect bit is set before the connector is asked to connect.
		rtcFlow |= PlayRTCStatus.ChannelConnect.value;
		connector.connect(channelId, token, userId);
	}

	private void checkNetworkConnectType() {
		// Classification runs only when no type is set yet and an Android context exists: Wi-Fi
		// gives "wf", WiMAX "4g", other mobile "3g", none "". Any other case, including a type
		// already set, stores "".
		if((context.getNetworkType() == null) && (context.getContext() != null)){
			if(NetworkConnectivityChecker.isWifiConnected(context.getContext()))
				context.setNetworkType("wf");
			else if(NetworkConnectivityChecker.isMobileWimaxConnected(context.getContext()))
				context.setNetworkType("4g");
			else if(NetworkConnectivityChecker.isMobileConnected(context.getContext()))
				context.setNetworkType("3g");
            else
                context.setNetworkType("");
		}else {
            context.setNetworkType("");
        }
	}

	private boolean createPlayRTCConnector() {

		// The SDK env is stored in the shared context before the connector is created with that
		// context.
		SDKEnvInfo sdkEnv = new SDKEnvInfo();
		sdkEnv.setPlatformType(PlayRTCContext.PLATFORM_TYPE);
		sdkEnv.setBrowserType(PlayRTCContext.BROWSER_TYPE);
		sdkEnv.setBrowserVersion(PlayRTCContext.BROWSER_VERSION);
		sdkEnv.setNetworkType(context.getNetworkType());
		sdkEnv.setSdkType(PlayRTCContext.SDK_TYPE);
		sdkEnv.setSdkVersion(PlayRTCContext.SDK_VERSION);
		context.setSdkEnv(sdkEnv);

		// Logs the full settings together with the SDK env.
		Logger.d(Logger.CF, LOG_TAG, "=================== PlayRTC Settings ===================\n%s", context.getConfig().toPrintString(sdkEnv));

		// The connector receives the shared context, the service helper and this instance's
		// observer.
		connectorObserver = new PlayRTCConnectorObserver(PlayRTCImpl.this);
		connector = new PlayRTCConnector(context, serviceHelper, connectorObserver);

		return true;
	}

	private void sendErrorMessage(String peerId, final PlayRTCStatus stat, final PlayRTCCode code, final String msg){
		// Nothing is posted when no observer is registered, and the posted runnable checks again
		// in case close() ran in between.
		if(rtcObserver == null)
            return;

        TaskSynchronizer.post( new Runnable() {
            @Override
            public void run() {
                if (rtcObserver != null) {
                    rtcObserver.onError(PlayRTCImpl.this, stat, code, msg);
                }
            }
        });
	}

	private P2PLogParameter getLogParameter(String tokenId, String callType, String resultCode, String candidate, long connectTime){
		// Fills the log record returned by Logger.getP2PLogParameter with the channel id, network
		// type and the audio/video flags from the config.
		P2PLogParameter parameters = Logger.getP2PLogParameter();

		PlayRTCVideoConfigImpl vconfig = (PlayRTCVideoConfigImpl)context.getConfig().video;
		PlayRTCAudioConfigImpl aconfig = (PlayRTCAudioConfigImpl)context.getConfig().audio;

		parameters.setTokenId(tokenId);
        parameters.setChannelId(channelId);
		parameters.setNetworkType(context.getNetworkType());
		parameters.setResultCode(resultCode);
		parameters.setCallType(callType);
		// Audio and video flags are "Y" when enabled in the config and "N" otherwise.
		parameters.setAudioYn( aconfig.isEnable() ? "Y" : "N");
		parameters.setVideoYn( vconfig.isEnable() ? "Y" : "N");
		parameters.setConnectTime(connectTime);
		parameters.setCandidate("");

		return parameters;
	}

	private void setRtcFlow(PlayRTCStatus stat){
		// Only adds bits; clearing is done directly on rtcFlow elsewhere.
		rtcFlow |= stat.value;
	}

	private boolean checkNotConnectedChannel(final PlayRTCStatus checkStat){

		// Returns false (go ahead) only when Channeling is set and ChannelDisconnected is not. For
		// example, after onCloseChannel sets ChannelDisconnected, accept is refused and a
		// NotConnect error carrying the given status is posted.
		if(((rtcFlow&PlayRTCStatus.Channeling.value) == PlayRTCStatus.Channeling.value) && ((rtcFlow&PlayRTCStatus.ChannelDisconnected.value) != PlayRTCStatus.ChannelDisconnected.value))
			return false;
		Logger.w(Logger.CF, LOG_TAG, "playrtc channel does not started....");
        TaskSynchronizer.post( new Runnable() {
            @Override
            public void run() {
                if(rtcObserver != null)
                    rtcObserver.onError(PlayRTCImpl.this, checkStat, PlayRTCCode.NotConnect, "playrtc channel does not started....");
            }
        });
		return true;
	}

	private boolean checkChannelConnected(){
		// Returns true (refuse) while ChannelStart is set and ChannelDisconnected is not, and
		// posts a ConnectAlready error.
		if(((rtcFlow&PlayRTCStatus.ChannelStart.value) == PlayRTCStatus.ChannelStart.value) && ((rtcFlow&PlayRTCStatus.ChannelDisconnected.value) != PlayRTCStatus.ChannelDisconnected.value)) {
			Logger.w(Logger.CF, LOG_TAG, "playrtc channel has started already....");
            TaskSynchronizer.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcObserver != null)
                        rtcObserver.onError(PlayRTCImpl.this, PlayRTCStatus.ChannelStart, PlayRTCCode.ConnectAlready, "playrtc channel has started already....");
                }
            });
            return true;
		}
		return false;
	}

	/**
	 * 내부 상태 코드를 PlayRTCStatus 와 설명 문자열로 변환한다.
	 */
	private Object[] getPlayRTCNotificationStatus(String peerId, int value){
		// Maps a connector status code to a PlayRTCStatus and a description; an unmatched code
		// stays None, which onStatusChange drops.
		PlayRTCStatus stat = PlayRTCStatus.None;
		String desc = "상태 없음";

		if(value == PlayRTCConnectorStatus.INITIALIZE){
			stat = PlayRTCStatus.Initialize;
			desc = "라이브러리 초기화 작업 수행";
		}else if(value == PlayRTCConnectorStatus.LOCAL_MEDIA){
			stat = PlayRTCStatus.LocalMedia;
			desc = "Local Media 개체 생성";
		}else if(value == PlayRTCConnectorStatus.CHL_OPEN || value == PlayRTCConnectorStatus.CHL_CONNECT){
			stat = PlayRTCStatus.ChannelConnect;
			desc = "채널 연결 준비(open) 단계";
		}else if(value == PlayRTCConnectorStatus.CHL_ONCONNECT || (peerId != null && value == PlayRTCConnectorStatus.CHL_ONCONNECT_PEER) || value == PlayRTCConnectorStatus.CHL_BEGIN){
			stat = PlayRTCStatus.Channeling;
			desc = "채널에 입장, 채널링 시작";
		}else if(value == PlayRTCConnectorStatus.CHL_RUREADY){
			stat = PlayRTCStatus.Ring;
			desc = "[CHL_RUREADY] 채널에 입장 후 상호 연결 수락과정 진행";
        }else if(value == PlayRTCConnectorStatus.CHL_ONRUREADY){
            stat = PlayRTCStatus.Ring;
            desc = "[CHL_ONRUREADY] 채널에 입장 후 상대방의 연결 수락과정 진행";
		}else if(value == PlayRTCConnectorStatus.CHL_PARTNER_ACCEPTED){
			stat = PlayRTCStatus.Ring;
			desc = "[CHL_PARTNER_ACCEPTED] 상호 연결 수락과정에서 상호 연결 수락";
        }else if(value == PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT){
            stat = PlayRTCStatus.Ring;
            desc = "[CHL_ONRUREADY_ACCEPT] 상호 연결 수락과정에서 상대방의 상호 연결 수락";
		}else if(value == PlayRTCConnectorStatus.CHL_PARTNER_REJECTED){
			stat = PlayRTCStatus.Ring;
			desc = "[CHL_PARTNER_REJECTED] 상호 연결 수락과정에서 상호 연결 거부";
        }else if(value == PlayRTCConnectorStatus.CHL_ONRUREADY_REJECT){
            stat = PlayRTCStatus.Ring;
            desc = "[CHL_ONRUREADY_REJECT] 상호 연결 수락과정에서 상대방의 상호 연결 거부";
		}else if(value == PlayRTCConnectorStatus.CHL_USERDEFINED){
			stat = PlayRTCStatus.UserCommand;
			desc = "사용자 정의 Command";
		}else if(value == PlayRTCConnectorStatus.SGL_LOCAL_PEER){
			stat = PlayRTCStatus.PeerCreation;
			desc = "[SGL_LOCAL_PEER] Peer 객체 생성";
		}else if(value == PlayRTCConnectorStatus.SGL_SDP_SEND){
			stat = PlayRTCStatus.Signaling;
			desc = "[SGL_SDP_RECEV] 시그널링 Session Description 전송";
		}else if(value == PlayRTCConnectorStatus.SGL_SDP_RECEV){
			stat = PlayRTCStatus.Signaling;
			desc = "[SGL_SDP_RECEV] 시그널링 Remote Session Description 수신";
		}else if(value == PlayRTCConnectorStatus.PEER_LOCAL_OFFER){
			stat = PlayRTCStatus.Signaling;
			desc = "[PEER_LOCAL_OFFER] Peer 객체 Session Description 생성";
		}else if(value == PlayRTCConnectorStatus.PEER_REMOTE_OFFER){
			stat = PlayRTCStatus.Signaling;
			desc = "[PEER_REMOTE_OFFER] Peer 객체 Remote Session Description 등록";
		}else if(value == PlayRTCConnectorStatus.PEER_CHECKING){
			stat = PlayRTCStatus.PeerConnecting;
			desc = "[PEER_CHECKING] Peer 객체 Peer 연결 Checking";
		}else if(value == PlayRTCConnectorStatus.PEER_SUCCESS){
            stat = PlayRTCStatus.PeerSuccess;
            desc = "[PEER_SUCCESS] Peer 객체 Peer 연결 성공";
        }else if(value == PlayRTCConnectorStatus.PEER_CONNECTED){
			stat = PlayRTCStatus.PeerConnected;
			desc = "[PEER_CONNECTED] Peer 객체 Peer 연결 수립";
		}else if(value == PlayRTCConnectorStatus.PEER_DISCONNECTED){
			stat = PlayRTCStatus.PeerDisconnected;
			desc = "[PEER_DISCONNECTED] Peer 객체 Peer 연결 해제";
		}else if(value == PlayRTCConnectorStatus.PEER_CLOSED){
			stat = PlayRTCStatus.PeerClosed;
			desc = "[PEER_CLOSED] Peer 객체 종료";
		}else if(value == PlayRTCConnectorStatus.CLOSED){
			stat = PlayRTCStatus.Closed;
			desc = "[CLOSED] PlayRTC 종료";
        }else if(value == PlayRTCConnectorStatus.NETWORK_CONNECT){
            stat = PlayRTCStatus.NetworkConnected;
            desc = "[NETWORK_CONNECT] Network ConnectivityStatus ";
        }else if(value == PlayRTCConnectorStatus.NETWORK_DISCONNECT){
            stat = PlayRTCStatus.NetworkDisconnected;
            desc = "[NETWORK_DISCONNECT] Network ConnectivityStatus ";
        }
		return new Object[]{ stat, desc };
	}

	/**
	 * 내부 에러 코드를 PlayRTCStatus, PlayRTCCode 와 설명 문자열로 변환한다.
	 */
	private Object[] getPlayRTCErrorCode(int stat, int value){

		// Maps a connector error code and the status in which it occurred to a PlayRTCStatus, a
		// PlayRTCCode and a description; unmatched codes stay None, which onError drops.
		PlayRTCStatus status = PlayRTCStatus.None;
		PlayRTCCode code = PlayRTCCode.None;
		String desc = "";

		if(value == PlayRTCConnectorCode.NOT_INITIALIZE){
			status = PlayRTCStatus.Initialize;
			code = PlayRTCCode.InitializeFail;
			desc = "라이브러리 초기화 작업 실패";
		}else if(value == PlayRTCConnectorCode.MEDIA_UNSUPPORTED){
			status = PlayRTCStatus.LocalMedia;
			code = PlayRTCCode.MediaUnsupported;
			desc = "Local Media Device 미지원";
		}else if(value == PlayRTCConnectorCode.MEDIA_RESOLUTION){
			status = PlayRTCStatus.LocalMedia;
			code = PlayRTCCode.MediaResolution;
			desc = "Local Media Device 해상도 미지원";
		}else if(value == PlayRTCConnectorCode.MEDIA_CREATION_FAIL){
			status = PlayRTCStatus.LocalMedia;
			code = PlayRTCCode.MediaCreationFail;
			desc = "Local Media 생성 실패";
		}else if(value == PlayRTCConnectorCode.CHL_PARAM_INVALID || value == PlayRTCConnectorCode.CHL_NOT_CONNECTED){
			status = PlayRTCStatus.ChannelConnect;
			code = PlayRTCCode.ConnectionFail;
			desc = "채널 서버 연결 실패";
		}else if(value == PlayRTCConnectorCode.CHL_SEND_FAIL){
			// Channeling and signaling errors take their status from the step they happened in,
			// through getStatusOnError.
			status = getStatusOnError(stat);
			code = PlayRTCCode.SendRequestFail;
			desc = "채널링 데이터 전송 실패";
		}else if(value == PlayRTCConnectorCode.CHL_MESSAGE_SYNTAX){
			status = getStatusOnError(stat);
			code = PlayRTCCode.MessageSyntax;
			desc = "채널링 데이터 문법 오류";
		}else if(value == PlayRTCConnectorCode.CHL_PROJECTID_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.ProjectIdInvalid;
			desc = "채널링 과정에서 프로젝트 아이디 오류";
		}else if(value == PlayRTCConnectorCode.CHL_CHANNELID_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.ChannelIdInvalid;
			desc = "채널링 과정에서 채널 아이디 오류";
		}else if(value == PlayRTCConnectorCode.CHL_TOKEN_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.TokenInavlid;
			desc = "채널링 과정에서 사용자 토큰 오류";
		}else if(value == PlayRTCConnectorCode.CHL_TOKEN_EXPIRED){
			status = getStatusOnError(stat);
			code = PlayRTCCode.TokenExpired;
			desc = "채널링 과정에서 사용자 토큰 기간 만료";
		}else if(value == PlayRTCConnectorCode.CHL_PEER_MAX_COUNT){
			status = getStatusOnError(stat);
			code = PlayRTCCode.PeerMaxCount;
			desc = "채널링 과정에서 Peer 접속 인원 허용 초과";
		}else if(value == PlayRTCConnectorCode.CHL_PEERID_INVALID || value == PlayRTCConnectorCode.CHL_PEERID_UNKNOWN){
			status = getStatusOnError(stat);
			code = PlayRTCCode.PeerIdInvalid;
			desc = "채널링 과정에서 Peer 아이디 오류";
		}else if(value == PlayRTCConnectorCode.CHL_PEERID_ALREADY){
			status = getStatusOnError(stat);
			code = PlayRTCCode.PeerIdAlready;
			desc = "채널링 과정에서 Peer 아이디 중복 사용 오류";
		}else if(value == PlayRTCConnectorCode.SGL_NOT_CONNECTED){
			status = getStatusOnError(stat);
			code = PlayRTCCode.ConnectionFail;
			desc = "시그널 서버 연결 실패";
		}else if(value == PlayRTCConnectorCode.SGL_SEND_FAIL || value == PlayRTCConnectorCode.SGL_REQUEST_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.SendRequestFail;
			desc = "시그널링 데이터 전송 실패";
		}else if(value == PlayRTCConnectorCode.SGL_MESSAGE_SYNTAX){
			status = getStatusOnError(stat);
			code = PlayRTCCode.MessageSyntax;
			desc = "시그널링 데이터 문법 오류";
		}else if(value == PlayRTCConnectorCode.SGL_TOKEN_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.TokenInavlid;
			desc = "시그널링 과정에서 사용자 토큰 오류";
		}else if(value == PlayRTCConnectorCode.SGL_TOKEN_EXPIRED){
			status = getStatusOnError(stat);
			code = PlayRTCCode.TokenExpired;
			desc = "시그널링 과정에서 사용자 토큰 기간 만료";
		}else if(value == PlayRTCConnectorCode.SGL_USER_INVALID){
			status = getStatusOnError(stat);
			code = PlayRTCCode.PeerIdInvalid;
			desc = "시그널링 과정에서 Peer 아이디 오류";
		}else if(value == PlayRTCConnectorCode.SGL_REQUEST_INVALID || value == PlayRTCConnectorCode.SGL_INPUT_INVALID || value == PlayRTCConnectorCode.SGL_SERVICE_ERROR){
			status = getStatusOnError(stat);
			code = PlayRTCCode.ServiceError;
			desc = "시그널링 과정에서 서비스 오류";
		}else if(value == PlayRTCConnectorCode.SGL_SDP_CREATION_ERROR){
			// SDP errors have a fixed Signaling status whatever step was reported.
			status = PlayRTCStatus.Signaling;
			code = PlayRTCCode.SdpCreationFail;
			desc = "Peer 객체 Session Description 생성 실패";
		}else if(value == PlayRTCConnectorCode.SGL_SDP_REGIST_ERROR){
			status = PlayRTCStatus.Signaling;
			code = PlayRTCCode.SdpRegistrationFail;
			desc = "Peer 객체 Session Description 등록 실패";
		}else if(value == PlayRTCConnectorCode.P2P_FAIL){
			// A P2P failure is always reported under PeerConnecting.
			status = PlayRTCStatus.PeerConnecting;
			code = PlayRTCCode.PeerConnectionFail;
			desc = "Peer 객체 P2P 연결 실패";
		}else if(value == PlayRTCConnectorCode.PEER_DATACHL_CREATION_FAIL){
			code = PlayRTCCode.DataChannelCreationFail;
			status = PlayRTCStatus.PeerDataChannel;
			desc = "Peer 객체 DataChannel 생성 실패";
		}
		return new Object[]{ status, code, desc };
	}

	private PlayRTCStatus getStatusOnError(int stat){
		// Uses two chains: the first sets ChannelConnect for the open and connect steps, and the
		// second replaces the result only when it matches. For example, a CHL_SEND_FAIL during
		// CHL_RUREADY maps to Ring with SendRequestFail; an unmatched step gives None.
		PlayRTCStatus status = PlayRTCStatus.None;
		if(stat == PlayRTCConnectorStatus.CHL_OPEN)
			status = PlayRTCStatus.ChannelConnect;
		else if(stat == PlayRTCConnectorStatus.CHL_CONNECT)
			status = PlayRTCStatus.ChannelConnect;

		if(stat == PlayRTCConnectorStatus.CHL_ONCONNECT || stat == PlayRTCConnectorStatus.CHL_ONCONNECT_PEER || stat == PlayRTCConnectorStatus.CHL_BEGIN)
			status = PlayRTCStatus.Channeling;
		else if(stat == PlayRTCConnectorStatus.CHL_RUREADY || stat == PlayRTCConnectorStatus.CHL_ONRUREADY)
			status = PlayRTCStatus.Ring;
		else if(stat == PlayRTCConnectorStatus.CHL_PARTNER_ACCEPTED || stat == PlayRTCConnectorStatus.CHL_ONRUREADY_ACCEPT)
			status = PlayRTCStatus.Ring;
		else if(stat == PlayRTCConnectorStatus.CHL_PARTNER_REJECTED || stat == PlayRTCConnectorStatus.CHL_ONRUREADY_REJECT)
			status = PlayRTCStatus.Ring;
		else if(stat == PlayRTCConnectorStatus.CHL_USERDEFINED)
			status = PlayRTCStatus.UserCommand;
		else if(stat == PlayRTCConnectorStatus.SGL_BEGIN)
			status = PlayRTCStatus.Signaling;
		else if(stat == PlayRTCConnectorStatus.SGL_LOCAL_PEER)
			status = PlayRTCStatus.PeerCreation;
		else if(stat == PlayRTCConnectorStatus.SGL_SDP_SEND)
			status = PlayRTCStatus.Signaling;
		else if(stat == PlayRTCConnectorStatus.SGL_SDP_RECEV)
			status = PlayRTCStatus.Signaling;
		else if(stat == PlayRTCConnectorStatus.PEER_REMOTE_OFFER)
			status = PlayRTCStatus.Signaling;

		return status;
	}

	/**
	 * 사용자 ICE 설정이 없으면 주기적으로 TURN 서버 정보를 갱신한다.
	 */
	private void startTurnUpdateTick(){
		// Keeps TURN server details fresh on a timer until a peer is created or the channel ends.
		Logger.i(Logger.CF, LOG_TAG, "PlayRTCConnector startTurnUpdateTick...");

		final PlayRTCICEServerConfigImpl iceServers = (PlayRTCICEServerConfigImpl)context.getConfig().iceServers;
		// A user-supplied ICE setting turns refreshing off entirely.
		if(iceServers.isUserIceSetting())
			return;

        // Host, user name and auth token are read once here and reused on every tick.
        final String serviceHost = iceServers.getNagRestUrl();
		final String apiVersion = "v1";
		final String userName = iceServers.getUserName();
		final String authToken = iceServers.getAuthToken();

		// Only one timer is created; a later call while it exists changes nothing.
		if(turnUpdateTick == null){
            turnUpdateTick = new TimerUtil();
            // The timer fires every PlayRTCContext.TURN_INTERVAL and does nothing while the
            // service helper is null.
            turnUpdateTick.setInterval(PlayRTCContext.TURN_INTERVAL, new TimerUtil.TimerHandler() {
				@Override
				public void onTimer(long ev) {

					if(serviceHelper != null) {
                        Logger.i(Logger.CF, LOG_TAG, "PlayRTCConnector send updateNagTurn");
                        // The refresh request is posted to the main looper's Handler instead of
                        // being sent from the timer callback.
                        Handler mHandler = new Handler(Looper.getMainLooper());

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                serviceHelper.updateNagTurn(serviceHost, apiVersion, userName, authToken, null, new PlayRTCServiceHelperListener() {
                                    @Override
                                    public void onServiceHelperResponse(int statusCode, String statusMsg, Object obj, JSONObject oJson) {
                                        // The reply must hold data.turnserver with turnIp and
                                        // turnPort; turnId and turnPw default to "". For example,
                                        // turnIp "h" and turnPort "3478" produce "turn:h:3478".
                                        if(oJson.has("data")){
                                            try {
                                                Logger.d(Logger.CF, LOG_TAG, "PlayRTCConnector onupdateNagTurn[%s]", oJson.toString());
                                                // A missing "data" or "turnserver" object throws a
                                                // JSONException, which the empty catch below
                                                // swallows, so that tick changes nothing.
                                                JSONObject oData = oJson.getJSONObject("data");
                                                JSONObject oTurnServer = oData.getJSONObject("turnserver");
                                                if(oTurnServer.has("turnIp") && oTurnServer.has("turnPort")){
                                                    String tIp = oTurnServer.getString("turnIp");
                                                    String tPort = oTurnServer.getString("turnPort");
                                                    String tID = "";
                                                    String tPW = "";
                                                    if(oTurnServer.has("turnId"))
                                                        tID = oTurnServer.getString("turnId");
                                                    if(oTurnServer.has("turnPw"))
                                                        tPW = oTurnServer.getString("turnPw");
                                                    if(tIp != null) {
                                                        String url = String.format("turn:%s:%s", tIp, tPort);
                                                        Logger.d(Logger.CF, LOG_TAG, "PlayRTCConnector onupdateNagTurn reset[%s]", url);
                                                        // The ICE list is cleared and refilled with the
                                                        // single TURN entry before the connector re-reads
                                                        // the whole config.
                                                        iceServers.reset();
                                                        iceServers.resetAdd(url, tID, tPW);
                                                        connector.resetIceServers(context.getConfig());
                                                    }
                                                }
                                             }catch(JSONException e){}
                                        }
                                    }

                                    @Override
                                    public void onServiceHelperFail(int statusCode, String statusMsg, Object obj) {
                                        // A failed refresh is only logged; the current ICE servers
                                        // stay and the timer keeps running.
                                        Logger.e(Logger.CF, LOG_TAG, "PlayRTCConnector onupdateNagTurn Fail[%d][%s]", statusCode, statusMsg);
                                    }
                                });
                            }
                        });
					}
				}
			});
        }
	}

	private void stopTurnUpdateTick(){
		// Safe to call repeatedly; it stops and drops the timer only when one exists.
		Logger.i(Logger.CF, LOG_TAG, "PlayRTCConnector stopTurnUpdateTick...");
		if(turnUpdateTick != null){
			turnUpdateTick.stop();
			turnUpdateTick = null;
		}
	}

    /**
     * Inner class, so it reads and changes the outer rtcFlow, rtcObserver and connector directly;
     * playrtc is the outer instance and is what user callbacks receive.
     */
    private class PlayRTCConnectorObserver implements IPlayRTCConnectorObserver {
        private PlayRTCImpl playrtc = null;

        public PlayRTCConnectorObserver( PlayRTCImpl playrtc ) {
            this.playrtc = playrtc;
        }

        @Override
        public void onReadyLocalStream() {
            // Only logs; the local stream itself reaches the user through onMediaStream.
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onReadyLocalStream...");
        }

        @Override
        public void onMediaStream( final String peerId, final PlayRTCMedia media ) {
            // A local source maps to LocalMedia and any other source to PeerMedia; the bit is set
            // even when no observer is registered.
            final PlayRTCStatus stat = media.getSourceType() == PlayRTCMedia.MediaSource.Local ? PlayRTCStatus.LocalMedia : PlayRTCStatus.PeerMedia;
            rtcFlow |= stat.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onStream userId[%s] media[%s]", peerId, media.getSourceType());
            if(rtcObserver != null) {

                if (stat == PlayRTCStatus.LocalMedia) {
                    TaskSynchronizer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rtcObserver != null)
                                rtcObserver.onAddLocalStream(playrtc, media);
                        }
                    });
                }else{
                    // The peer uid is looked up before posting, so the runnable does not touch the
                    // connector.
                    final String peerUid = connector.getPeerUid(peerId);
                    TaskSynchronizer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rtcObserver != null)
                                rtcObserver.onAddRemoteStream(playrtc, peerId, peerUid,media);
                        }
                    });
                }
            }
        }

        @Override
        public void onRing ( final String peerId ) {
            // Unlike the media callbacks, ring, reject, accept, user data and other-peer close
            // call the observer directly on the connector's calling thread instead of posting.
            rtcFlow |= PlayRTCStatus.Ring.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onRing peerId[%s]", peerId);
            if(rtcObserver != null){
                final String peerUid = playrtc.connector.getPeerUid(peerId);

                if(rtcObserver != null){
                    rtcObserver.onRing(playrtc, peerId, peerUid);
                }
            }
        }

        @Override
        public void onReject ( final String peerId ) {
            // Marks Ring and passes the rejection straight to the observer.
            rtcFlow |= PlayRTCStatus.Ring.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onReject peerId[%s]", peerId);
            if(rtcObserver != null){
                final String peerUid = playrtc.connector.getPeerUid(peerId);

                if(rtcObserver != null){
                    rtcObserver.onReject(playrtc, peerId, peerUid);
                }
            }
        }

        @Override
        public void onAccept ( final String peerId ) {
            // Marks Ring and passes the acceptance straight to the observer.
            rtcFlow |= PlayRTCStatus.Ring.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onAccept peerId[%s]", peerId);
            if(rtcObserver != null){
                final String peerUid = playrtc.connector.getPeerUid(peerId);

                if(rtcObserver != null){
                    rtcObserver.onAccept(playrtc, peerId, peerUid);
                }
            }
        }

        @Override
        public void onUserData(final String peerId, final String data) {
            // A received user command marks UserCommand in rtcFlow.
            rtcFlow |= PlayRTCStatus.UserCommand.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onUserData peerId[%s] data[%s]", peerId, data);
            if(rtcObserver != null){
                final String peerUid = playrtc.connector.getPeerUid(peerId);
                if(rtcObserver != null){
                    rtcObserver.onUserCommand(playrtc, peerId, peerUid, data);
                }
            }
        }

        @Override
        public void onData( final String peerId, final PlayRTCData data ) {
            // Marks PeerDataChannel; the data stream notice is posted with the peer uid looked up
            // now.
            rtcFlow |= PlayRTCStatus.PeerDataChannel.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onData peerUid[%s] PlayRTCData....", peerId);
            if(rtcObserver != null){
                final String peerUid = playrtc.connector.getPeerUid(peerId);
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                        if (rtcObserver != null) {
                            rtcObserver.onAddDataStream(playrtc, peerId, peerUid, data);
                        }
                    }
                });
            }
        }

        @Override
        public void onClose() {
            // Only records Closed; the user is not notified from here.
            rtcFlow |= PlayRTCStatus.Closed.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onClose");
        }

        @Override
        public void onCloseChannel() {
            // The TURN timer stops and ChannelDisconnected is set even without an observer;
            // close() runs only while an observer is still registered, so it does not run a second
            // time after a user close().
            stopTurnUpdateTick();
            rtcFlow |= PlayRTCStatus.ChannelDisconnected.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onCloseChannel");
            if (rtcObserver != null) {
                // The observer is captured first because close() sets rtcObserver to null.
                final PlayRTCObserver observer = rtcObserver;
                close();
                if (observer != null) {
                    // The disconnect notice is delayed 300 ms, so it is delivered after close()
                    // has torn down the connector and logger. It reads disconnectReason when it
                    // runs, not when it is posted.
                    TaskSynchronizer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            observer.onDisconnectChannel(playrtc, disconnectReason);
                        }
                    }, 300);
                }
            }
        }

        @Override
        public void onOtherCloseChannel( final String peerId ) {
            // Marks PeerClosed and notifies the observer directly with the departing peer's id and
            // uid.
            rtcFlow |= PlayRTCStatus.PeerClosed.value;
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onOtherCloseChannel peerId[%s]", peerId);
            if (rtcObserver != null) {
                final String peerUid = playrtc.connector.getPeerUid(peerId);
                if (rtcObserver != null) {
                    rtcObserver.onOtherDisconnectChannel(playrtc, peerId, peerUid);
                }

            }
        }

        @Override
        public void onStatusChange( final String peerId, int value, String description ) {

            // SGL_CANDIDATE_RECEV is ignored before it is mapped, so it never changes rtcFlow and never
            // reaches the observer.
            if(value == PlayRTCConnectorStatus.SGL_CANDIDATE_RECEV)
                return;

            // SGL_LOCAL_PEER maps to PeerCreation in getPlayRTCNotificationStatus. Once peer creation
            // starts, TURN refreshes stop, so the ICE servers no longer change under a live peer.
            if(value == PlayRTCConnectorStatus.SGL_LOCAL_PEER)
                stopTurnUpdateTick();

            // PEER_SUCCESS maps to PeerSuccess. In dev mode a toast shows the milliseconds since the
            // last createChannel/connectChannel call. For example, a start at 1000 and success at
            // 3500 shows 2500.
            if(value == PlayRTCConnectorStatus.PEER_SUCCESS && context.isDevMode()){
                final long elapsedTime = System.currentTimeMillis() - elapsedStart;
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                            Toast logToast = Toast.makeText(context.getContext(), "elasedTime = " + elapsedTime, Toast.LENGTH_LONG);
                            logToast.show();
                    }
                });
            }

            // Codes that map to None or to a status already in rtcFlow are dropped below, so most
            // statuses reach the user at most once per instance.
            Object[] obj = getPlayRTCNotificationStatus(peerId, value);
            final PlayRTCStatus stat =(PlayRTCStatus) obj[0];
            final String desc = (String)obj[1];
            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onStatusChange peerId[%s] status[%s] desc[%s]", peerId, stat, desc);

            // Network connected and disconnected and peer connected and disconnected pass every
            // time; other statuses pass only once. For example, a second PEER_CHECKING finds
            // PeerConnecting already set and is dropped.
            if((stat != PlayRTCStatus.NetworkConnected
                    && stat != PlayRTCStatus.NetworkDisconnected
                    && stat != PlayRTCStatus.PeerConnected
                    && stat != PlayRTCStatus.PeerDisconnected)
                    && (stat == PlayRTCStatus.None ||(stat.value & rtcFlow) == stat.value))
                return;

            rtcFlow |= stat.value;
            // Clearing PeerDisconnected on reconnect keeps the two peer states from both being
            // set.
            if(stat == PlayRTCStatus.PeerConnected)
                rtcFlow &= ~PlayRTCStatus.PeerDisconnected.value;

            if (rtcObserver != null) {
                // The peer uid is looked up now and carried in the posted state change.
                final String peerUid = playrtc.connector.getPeerUid(peerId);
                TaskSynchronizer.post( new Runnable() {
                    @Override
                    public void run() {
                        if(rtcObserver != null)
                            rtcObserver.onStateChange(playrtc, peerId, peerUid, stat, desc);
                    }
                });
            }
        }

        @Override
        public void onError( final String peerId, int stat, int code, String msg ) {

            // The step and code are mapped first; the TURN timer is then stopped for every error,
            // including ones that map to None.
            Object[] obj = getPlayRTCErrorCode(stat, code);
            final PlayRTCStatus status =(PlayRTCStatus) obj[0];
            final PlayRTCCode pcode = (PlayRTCCode)obj[1];
            final String desc = (String)obj[2];
            stopTurnUpdateTick();

            Logger.i(Logger.CF, LOG_TAG, "IPlayRTCConnectorObserver onError peerId[%s] status[%s] code{%s], desc[%s]", peerId, stat, pcode, desc);

            // Only fully mapped errors are recorded in rtcFlow and posted to the observer.
            if(status != PlayRTCStatus.None && pcode != PlayRTCCode.None) {
                rtcFlow |= status.value;
                if (rtcObserver != null) {
                    TaskSynchronizer.post( new Runnable() {
                        @Override
                        public void run() {
                            if(rtcObserver != null)
                            rtcObserver.onError(playrtc, status, pcode, desc);
                        }
                    });
                }
            }
        }
    }
}
