/*
 * Concrete configuration behind PlayRTCConfig: newInstance is the only way to create one, and the
 * constructor fills the inherited audio, video, data, bandwidth, log and iceServers fields with
 * this package's Impl classes. The base class's setters store app values such as the Android
 * Context, project id and ring flag. setServerConfig then merges the server's channel JSON,
 * keeping channel id, name, token and URL here and passing signal, TURN and nag details to the ICE
 * server config. toPrintString and the parse helpers cast the inherited fields back to those Impl
 * classes, so swapping one for another subclass makes them throw ClassCastException.
 */
package com.weldano.playrtc.config.impl;

import android.content.Context;

import com.weldano.playrtc.FractionLost;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.SDKEnvInfo;
import com.weldano.playrtc.config.PlayRTCConfig;
import com.weldano.playrtc.config.PlayRTCVideoConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCConfigImpl extends PlayRTCConfig {

    /**
     * Holds the Context exactly as passed; it stays null until setAndroidContext is called.
     */
    private Context context = null;

	private String projectId = "";
	private String TDCLicense = "1";
	private String TDCHttpReferer = "";

    private boolean ringEnable = false;
	private String channelUrl = "";
	private String channelId = "";
	private String channelName = "";
	private String token = null;

	/**
	 * Returns the base type, so callers see only PlayRTCConfig's members; the getters here need a
	 * cast to this class.
	 */
	public static PlayRTCConfig newInstance() {
		return new PlayRTCConfigImpl();
	}

    /**
     * Private, so every instance is built here with the Impl sub-configs that this class's casts
     * rely on.
     */
    private PlayRTCConfigImpl() {
		this.audio = new PlayRTCAudioConfigImpl();
		this.video = new PlayRTCVideoConfigImpl();
		this.data = new PlayRTCDataConfigImpl();
        this.bandwidth = new PlayRTCBandWidthConfigImpl();
        this.log = new PlayRTCLogConfigImpl();
        this.iceServers = new PlayRTCICEServerConfigImpl();
	}

    public Context getContext() {
        return context;
    }

	@Override
    public void setAndroidContext(Context context) {
        this.context = context;
    }

	public String getProjectId() {
		return projectId;
	}

	@Override
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getHttpReferer() {
		return TDCHttpReferer;
	}

	@Override
	public void setHttpReferer(String httpReferer) {
		this.TDCHttpReferer = httpReferer;
	}

	public String getTDCLicense() {
		return TDCLicense;
	}

	@Override
	public void setTDCLicense(String license) {
		this.TDCLicense = license;
	}

    public boolean isRingEnable() {
        return this.ringEnable;
    }

    @Override
    public void setRingEnable(boolean enable) {
        this.ringEnable = enable;
    }

	/**
	 * Throws JSONException when "channelUrl" is absent or not a string, leaving the previous URL
	 * in place.
	 */
	public void setChannelInfo(JSONObject oConfigInfo) throws JSONException {
		this.channelUrl = oConfigInfo.getString("channelUrl");
	}

	public String getChannelUrl() {
		return this.channelUrl;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() { return channelName; }

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getChannelToken() { return token; }

	public void setChannelToken(String token) {
		this.token = token;
	}

	/**
	 * Same layout as PlayRTCSettings.toPrintString, but the values come from the Impl sub-configs,
	 * and sdkEnv must be non-null. The camera lines compare getCameraType with Front and with
	 * Back, so at most one of them reads true.
	 */
	public String toPrintString(SDKEnvInfo sdkEnv) {
		StringBuilder sb = new StringBuilder();

		sb.append("PlatformType = " + sdkEnv.getPlatformType());
		sb.append("\nBrowserType = " + sdkEnv.getBrowserType());
		sb.append("\nBrowserVersion = " + sdkEnv.getBrowserVersion());
		sb.append("\nNetworkType = " + sdkEnv.getNetworkType());
		sb.append("\nSdkType = " + sdkEnv.getSdkType());
		sb.append("\nSdkVersion = " + sdkEnv.getSdkVersion());

		sb.append("\nVideoEnable = " + ((PlayRTCVideoConfigImpl)video).isEnable());
		sb.append("\nAudioEnable = " + ((PlayRTCAudioConfigImpl)audio).isEnable());
		sb.append("\nDataEnable = " + ((PlayRTCDataConfigImpl)data).isEnable());

		sb.append("\nFrontCameraEnable = " + (((PlayRTCVideoConfigImpl) video).getCameraType() == PlayRTCVideoConfig.CameraType.Front));
		sb.append("\nBackCameraEnable = " + (((PlayRTCVideoConfigImpl) video).getCameraType() == PlayRTCVideoConfig.CameraType.Back));

		sb.append("\nChannel[url] = " + getChannelUrl());
		sb.append("\nChannel[ring] = " + isRingEnable());

		sb.append("\nNagRestUrl = " + ((PlayRTCICEServerConfigImpl)iceServers).getNagRestUrl());
		sb.append("\nICEServers = " + ((PlayRTCICEServerConfigImpl)iceServers).toPrintString());
		// log.console and log.file are cast to the nested Impl types because the base console and
		// file config classes declare no getLevel or getLogPath.
		PlayRTCLogConfigImpl logImpl = ((PlayRTCLogConfigImpl)log);
		PlayRTCLogConfigImpl.ConsoleLogConfigImpl logConsoleImpl = ((PlayRTCLogConfigImpl.ConsoleLogConfigImpl)logImpl.console);
		PlayRTCLogConfigImpl.FileLogConfigImpl logFileImpl = ((PlayRTCLogConfigImpl.FileLogConfigImpl)logImpl.file);
		sb.append("\nLOG.Console[LOGLEVEL] = " + logImpl.getLogLevel(logConsoleImpl.getLevel()));
		sb.append("\nLOG.File[LOGLEVEL] = " + logImpl.getLogLevel(logFileImpl.getLevel()));
		sb.append("\nLOG.File[LOGPATH] = " + logFileImpl.getLogPath());

		return sb.toString();
	}

	/**
	 * Unlike PlayRTCSettings, this method reads no "expiredTime". "channelId", "token" and
	 * "configuration" are required, and a missing one returns false, keeping any fields set before
	 * it. Example: {"channelId":"c1","token":{"tokenId":"t"},"configuration":{}} sets channelId
	 * and token. setChannelInfo then throws inside parseServerSettings, whose false result is not
	 * read, so this method returns true with channelUrl unchanged.
	 */
	public boolean setServerConfig(JSONObject oData) {
		try {
			this.channelId = oData.getString("channelId");
			if (oData.has("channelName")) {
				this.channelName = oData.getString("channelName");
			}
			JSONObject oToken = oData.getJSONObject("token");
			if (oToken.has("tokenId")) {
				this.token = oToken.getString("tokenId");
			}
			JSONObject oConfigInfo = oData.getJSONObject("configuration");
			parseServerSettings(oConfigInfo);

			if (oData.has("turn")) {
				JSONObject oIceServer = oData.getJSONObject("turn");
				parseIceServerSettings(oIceServer);
			}

			if(oData.has("nag")) {
				JSONObject oNagInfo = oData.getJSONObject("nag");
				parseNagServerSettings(oNagInfo);
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Order matters: if setChannelInfo throws, no signal info and no fraction-loss table is
	 * applied. Otherwise the audio and video tables come from the "fractionLost" arrays, each
	 * entry needing integer "rating", "fromFractionLost" and "toFractionLost". A kind that is
	 * missing gets its table from setDefaultFractionLost.
	 */
	private boolean parseServerSettings(JSONObject oConfigInfo) {
		try {
			setChannelInfo(oConfigInfo);
			((PlayRTCICEServerConfigImpl)iceServers).setSignalInfo(oConfigInfo);
			if (oConfigInfo.has("fractionLost")) {
				JSONObject oFractionLost = oConfigInfo.getJSONObject("fractionLost");
				if (oFractionLost.has("audio")) {
					ArrayList<FractionLost> aflosts = new ArrayList<FractionLost>();
					JSONArray oAudio = oFractionLost.getJSONArray("audio");
					int cnt = oAudio.length();
					for (int i = 0; i < cnt; i++) {
						JSONObject flost = oAudio.getJSONObject(i);
						int rating = flost.getInt("rating");
						float from = flost.getInt("fromFractionLost");
						float to = flost.getInt("toFractionLost");
						aflosts.add(new FractionLost(rating, from, to));
					}
					PlayRTCContext.setAudioFractionLost(aflosts);
				} else {
					// 1: audio 기본값만 설정
					setDefaultFractionLost(1);
				}
				if (oFractionLost.has("video")) {
					ArrayList<FractionLost> vflosts = new ArrayList<FractionLost>();
					JSONArray oVideo = oFractionLost.getJSONArray("video");
					int cnt = oVideo.length();
					for (int i = 0; i < cnt; i++) {
						JSONObject flost = oVideo.getJSONObject(i);
						int rating = flost.getInt("rating");
						float from = flost.getInt("fromFractionLost");
						float to = flost.getInt("toFractionLost");
						vflosts.add(new FractionLost(rating, from, to));
					}
					PlayRTCContext.setVideoFractionLost(vflosts);
				} else {
					// 2: video 기본값만 설정
					setDefaultFractionLost(2);
				}
			} else {
				// 0 installs both default tables when "fractionLost" is absent.
				setDefaultFractionLost(0);
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * 0 sets audio and video, 1 only audio, 2 only video. Audio ratings 1 to 5 cover 0–50, 51–150,
	 * 151–200, 201–250, and 251 up to Float.MAX_VALUE; video uses 0–40, 41–55, 56–70, 71–90, and
	 * 91 upward.
	 */
	private void setDefaultFractionLost(int type) {
		if (type < 2) {
			ArrayList<FractionLost> aflosts = new ArrayList<FractionLost>(5);
			aflosts.add(new FractionLost(1, 0, 50));
			aflosts.add(new FractionLost(2, 51, 150));
			aflosts.add(new FractionLost(3, 151, 200));
			aflosts.add(new FractionLost(4, 201, 250));
			aflosts.add(new FractionLost(5, 251, Float.MAX_VALUE));
			PlayRTCContext.setAudioFractionLost(aflosts);
		}
		if (type != 1) {
			ArrayList<FractionLost> vflosts = new ArrayList<FractionLost>(5);
			vflosts.add(new FractionLost(1, 0, 40));
			vflosts.add(new FractionLost(2, 41, 55));
			vflosts.add(new FractionLost(3, 56, 70));
			vflosts.add(new FractionLost(4, 71, 90));
			vflosts.add(new FractionLost(5, 91, Float.MAX_VALUE));
			PlayRTCContext.setVideoFractionLost(vflosts);
		}
	}

	/**
	 * This helper and parseNagServerSettings both forward their object to the ICE server config
	 * and turn its JSONException into false.
	 */
	private boolean parseIceServerSettings(JSONObject oServers) {
		try {
			((PlayRTCICEServerConfigImpl)iceServers).setIceInfo(oServers);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	private boolean parseNagServerSettings(JSONObject oNagInfo) {
		try {
			((PlayRTCICEServerConfigImpl)iceServers).setNagInfo(oNagInfo);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
}
