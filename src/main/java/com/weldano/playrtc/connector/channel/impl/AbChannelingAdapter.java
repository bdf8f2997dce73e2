/*
 * Base state shared by channeling adapters: the listener plus user, channel, token and expiry
 * fields for subclasses to fill, with the channeling step starting at NONE.
 */
package com.weldano.playrtc.connector.channel.impl;

import com.weldano.playrtc.connector.channel.PlayRTCChannelingAdapter;
import com.weldano.playrtc.connector.channel.PlayRTCChannelingListener;

abstract class AbChannelingAdapter implements PlayRTCChannelingAdapter {
	protected PlayRTCChannelingListener listener = null;
	protected String userId = null;
	protected String userUid = null;
	protected String channelId = null;
	protected String token = null;
	protected String expireTime = null;
	protected PlayRTCChannelingStatus channelingStep = PlayRTCChannelingStatus.NONE;
	
	public AbChannelingAdapter() {
	}
}
