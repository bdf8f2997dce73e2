/*
 * Holds the session settings that the rest of the SDK reads: identifiers and media flags set by
 * the app, a group of sub-setting objects, and values filled in from the server's channel
 * response. setServerConfig takes that JSON response and copies the channel id, name and token
 * fields here. It then hands the "configuration", "turn" and "nag" objects to the sub-settings
 * through private parse helpers. Packet-loss rating tables built from "fractionLost", or the
 * built-in defaults, are not kept here but passed to PlayRTCContext's static setters.
 * toPrintString reads all of this back into one text block.
 */
package com.weldano.playrtc.config;

import com.weldano.playrtc.FractionLost;
import com.weldano.playrtc.PlayRTCContext;
import com.weldano.playrtc.SDKEnvInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayRTCSettings {

	/**
	 * Same numbers as android.util.Log's VERBOSE through ERROR priorities.
	 */
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;

	private String TDCProjectId = "";
	private String TDCLicense = "1"; 
	private String TDCHttpReferer = "";

	private String channelId = "";
	private String channelName = "";
	/**
	 * Starts as null rather than empty, so readers of getChannelToken must allow null when the
	 * server response carried no "tokenId".
	 */
	private String token = null;
	/**
	 * Kept as a string, the form it is read in from the token JSON; this default stays if the
	 * response has no "expiredTime".
	 */
	private String expiredTime = "86400";
	
	private boolean videoEnable = true;
	private boolean audioEnable = true;
	private boolean dataEnable = true;
	
	public LogSetting log;
	public ChannelSetting channel;
	public ICEServerSetting iceServers;
	public NagSetting nagInfo;
	public ConstraintSetting constraints;
	public AndroidSetting android;
	public VideoSetting video;

	/**
	 * Creates every sub-setting up front so toPrintString and the parse helpers can dereference
	 * them; the fields are public, so setting one to null makes those calls throw
	 * NullPointerException.
	 */
	public PlayRTCSettings() {
		log = new LogSetting();
		channel = new ChannelSetting();
		iceServers = new ICEServerSetting();
		nagInfo = new NagSetting();
		constraints = new ConstraintSetting();
		android = new AndroidSetting();
		video = new VideoSetting();
	}
	
	public String getTDCProjectId() {
		return TDCProjectId;
	}
	
	public void setTDCProjectId(String projectId) {
		this.TDCProjectId = projectId;
	}

	public String getTDCLicense() {
		return TDCLicense;
	}
	
	public void setTDCLicense(String license) {
		this.TDCLicense = license;
	}

	public String getHttpReferer() {
		return TDCHttpReferer;
	}
	
	public void setHttpReferer(String httpReferer) {
		this.TDCHttpReferer = httpReferer;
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

	public String getExpiredTime() {
		return expiredTime;
	}
	
	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}
	
	public boolean isVideoEnable() {
		return videoEnable;
	}
	
	public void setVideoEnable(boolean enable) {
		this.videoEnable = enable;
	}
	
	public boolean isAudioEnable() {
		return audioEnable;
	}
	
	public void setAudioEnable(boolean enable) {
		this.audioEnable = enable;
	}
	
	public boolean isDataEnable() {
		return dataEnable;
	}
	
	public void setDataEnable(boolean enable) {
		this.dataEnable = enable;
	}
	
	/**
	 * "channelId", the "token" object and the "configuration" object are required, while
	 * "channelName", "tokenId", "expiredTime", "turn" and "nag" are optional. A missing or
	 * mistyped required key returns false, and fields assigned before it keep their new values.
	 * Example: {"channelId":"a","token":{}} sets channelId to "a", then
	 * getJSONObject("configuration") throws and the method returns false with token unchanged.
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
			if (oToken.has("expiredTime")) {
				this.expiredTime = oToken.getString("expiredTime");
			}
			JSONObject oConfigInfo = oData.getJSONObject("configuration");
			// parseServerSettings catches its own JSONException and reports it only through a
			// boolean, which is not read here; the same holds for the ICE and nag helpers below,
			// so a bad nested object leaves this method returning true.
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
	 * Passes the configuration object to the channel and signal sub-settings, then builds the
	 * audio and video rating tables. Each array entry needs integer "rating", "fromFractionLost"
	 * and "toFractionLost"; the bounds are read as int and widened to float. A list is handed to
	 * PlayRTCContext only after its whole array parsed, so a bad entry throws before that kind's
	 * table is replaced. An empty array installs an empty list, not the defaults.
	 */
	private boolean parseServerSettings(JSONObject oConfigInfo) {
		try {
			channel.setChannelInfo(oConfigInfo);
			nagInfo.setSignalInfo(oConfigInfo);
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
				// No "fractionLost" key at all: type 0 installs both default tables.
				setDefaultFractionLost(0);
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Below 2 covers audio and anything but 1 covers video, so 0 sets both tables, 1 only audio
	 * and 2 only video. Audio ratings 1 to 5 take the bands 0–50, 51–150, 151–200, 201–250, and
	 * 251 up to Float.MAX_VALUE.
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
			// Video bands for ratings 1 to 5 are 0–40, 41–55, 56–70, 71–90, and 91 up to
			// Float.MAX_VALUE.
			vflosts.add(new FractionLost(1, 0, 40));
			vflosts.add(new FractionLost(2, 41, 55));
			vflosts.add(new FractionLost(3, 56, 70));
			vflosts.add(new FractionLost(4, 71, 90));
			vflosts.add(new FractionLost(5, 91, Float.MAX_VALUE));
			PlayRTCContext.setVideoFractionLost(vflosts);
		}
	}
	
	private boolean parseIceServerSettings(JSONObject oServers) {
		try {
			iceServers.setIceInfo(oServers);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	private boolean parseNagServerSettings(JSONObject oNagInfo) {
		try {
			nagInfo.setNagInfo(oNagInfo);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	/**
	 * Builds one "Key = value" entry per line: sdkEnv's platform, browser, network and SDK fields
	 * first, then this object's flags and sub-settings. sdkEnv and the log, channel, nagInfo,
	 * iceServers and video fields must be non-null, or the first dereference throws
	 * NullPointerException. The two camera lines come from VideoSetting, whose setters clear the
	 * other flag whenever one is enabled.
	 */
	public String toPrintString(SDKEnvInfo sdkEnv) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("PlatformType = " + sdkEnv.getPlatformType());
		sb.append("\nBrowserType = " + sdkEnv.getBrowserType());
		sb.append("\nBrowserVersion = " + sdkEnv.getBrowserVersion());
		sb.append("\nNetworkType = " + sdkEnv.getNetworkType());
		sb.append("\nSdkType = " + sdkEnv.getSdkType());
		sb.append("\nSdkVersion = " + sdkEnv.getSdkVersion());
		
		sb.append("\nVideoEnable = " + videoEnable);
		sb.append("\nAudioEnable = " + audioEnable);
		sb.append("\nDataEnable = " + dataEnable);
		
		sb.append("\nFrontCameraEnable = " + video.isFrontCameraEnable());
		sb.append("\nBackCameraEnable = " + video.isBackCameraEnable());

		sb.append("\nChannel[url] = " + channel.getUrl());
		sb.append("\nChannel[ring] = " + channel.isRing());
		
		sb.append("\nNagRestUrl = " + nagInfo.getNagRestUrl());
		sb.append("\nICEServers = " + iceServers.toPrintString());
		sb.append("\nLOG.Console[LOGLEVEL] = " + log.getLogLevel(log.console.getLevel()));
		sb.append("\nLOG.File[LOGLEVEL] = " + log.getLogLevel(log.file.getLevel()));
		sb.append("\nLOG.File[LOGPATH] = " + log.file.getLogPath());
		
		return sb.toString();
	}
}
