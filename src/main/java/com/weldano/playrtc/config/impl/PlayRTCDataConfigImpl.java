/*
 * Holds only the data-channel flag, which starts false, unlike the audio flags.
 */
package com.weldano.playrtc.config.impl;

import com.weldano.playrtc.config.PlayRTCDataConfig;

public class PlayRTCDataConfigImpl extends PlayRTCDataConfig {
	private boolean enable = false;

	public boolean isEnable() {
		return enable;
	}

	@Override
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
