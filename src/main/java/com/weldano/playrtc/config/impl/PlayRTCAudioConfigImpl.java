/*
 * Keeps the audio options as plain booleans. Each override of PlayRTCAudioConfig stores its
 * argument, and the matching getter returns it to code holding this concrete type, such as
 * PlayRTCConfigImpl.toPrintString, which reads isEnable. The setters do no checks, and no flag
 * depends on another.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCAudioConfig;

public class PlayRTCAudioConfigImpl extends PlayRTCAudioConfig {
	/**
	 * Every option starts enabled, so a caller only needs the setters for features it wants turned
	 * off.
	 */
	private boolean enable = true;
	private boolean audioManagerEnable = true;
	private boolean echoCancellation = true;
	private boolean autoGainControl = true;
	private boolean noiseSuppression = true;
	private boolean highpassFilter = true;

	public boolean isEnable() {
		return this.enable;
	}
	
	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isAudioManagerEnable() {
		return audioManagerEnable;
	}
	
	@Override
	public void setAudioManagerEnable(boolean enable) {
		this.audioManagerEnable = enable;
	}

	public boolean isEchoCancellationEnable() {
		return echoCancellation;
	}

	@Override
	public void setEchoCancellationEnable(boolean enable) {
		this.echoCancellation = enable;
	}

	public boolean isAutoGainControlEnable() {
		return autoGainControl;
	}

	@Override
	public void setAutoGainControlEnable(boolean enable) {
		this.autoGainControl = enable;
	}

	public boolean isNoiseSuppressionEnable() {
		return noiseSuppression;
	}

	@Override
	public void setNoiseSuppressionEnable(boolean enable) {
		this.noiseSuppression = enable;
	}

	public boolean isHighpassFilterEnable() {
		return highpassFilter;
	}

	@Override
	public void setHighpassFilterEnable(boolean enable) {
		this.highpassFilter = enable;
	}
}
