/*
 * Package-private base for adapters that holds the listener, user id, token and current step that
 * concrete adapters share, with the step starting at NONE.
 */
package com.weldano.playrtc.connector.signal.impl;

import com.weldano.playrtc.connector.signal.PlayRTCSignalingAdapter;
import com.weldano.playrtc.connector.signal.PlayRTCSignalingListener;

abstract class AbSignalingAdapter implements PlayRTCSignalingAdapter {


	protected PlayRTCSignalingListener	listener		= null;
	protected String					userId			= null;
	protected String					token			= null;
	
	protected PlayRTCSignalingStatus	signelingStep	= PlayRTCSignalingStatus.NONE;
	
	
	public AbSignalingAdapter() {
		
	}
	

	
}
