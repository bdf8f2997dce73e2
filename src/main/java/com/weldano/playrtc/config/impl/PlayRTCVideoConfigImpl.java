/*
 * Keeps the camera capture settings: whether video is on, which camera is used, and the minimum
 * and maximum frame size and frame rate. Each size setter stores the width and height and
 * recomputes the matching aspect ratio, so a ratio always matches the last size set. By default
 * both size bounds are 640x480 and the rate runs from 15 to 30.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCVideoConfig;

public class PlayRTCVideoConfigImpl extends PlayRTCVideoConfig {
	
	private boolean enable = true;
	private CameraType type = CameraType.Front;
	
	private int maxWidth = 640;
	private int maxHeight = 480;
	/**
	 * 640/480 is about 1.3333.
	 */
	private float maxAspectRatio = (float)640 / 480;
	
	private int minWidth = 640;
	private int minHeight = 480;
	private float minAspectRatio = (float)640 / 480;
	
	private int maxFrameRate = 30;
	private int minFrameRate = 15;

	public boolean isEnable() {
		return enable;
	}
	
	@Override
	public void setEnable( boolean enable ) {
		this.enable = enable;
	}

	public CameraType getCameraType() {
		return type;
	}

	@Override
	public void setCameraType( CameraType type ) {
		this.type = type;
	}

	public int getMaxFrameWidth() {
		return maxWidth;
	}

	public int getMaxFrameHeight() {
		return maxHeight;
	}
	
	public float getMaxAspectRatio() {
		return maxAspectRatio;
	}

	@Override
	public void setMaxFrameSize(int w, int h) {
		this.maxWidth = w;
		this.maxHeight = h;
		// The cast makes this a float division, so 1280x720 gives about 1.7778 instead of the
		// integer 1. A height of 0 gives Infinity, or NaN when the width is also 0, and throws no
		// exception.
		this.maxAspectRatio = (float)w / h;
	}

	public int getMinFrameWidth() {
		return minWidth;
	}

	public int getMinFrameHeight() {
		return minHeight;
	}
	
	public float getMinAspectRatio() {
		return minAspectRatio;
	}

	@Override
	public void setMinFrameSize(int w, int h) {
		this.minWidth = w;
		this.minHeight = h;
		// Follows the same float division rule as setMaxFrameSize.
		this.minAspectRatio = (float)w / h;
	}

	public int getMaxFrameRate() {
		return maxFrameRate;
	}

	@Override
	public void setMaxFrameRate(int maxRate) {
		this.maxFrameRate = maxRate;
	}
	
	public int getMinFrameRate() {
		return minFrameRate;
	}

	@Override
	public void setMinFrameRate(int minRate) {
		this.minFrameRate = minRate;
	}
}
