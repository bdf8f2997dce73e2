/*
 * Error codes kept as int constants and grouped by name prefix: CHL, SGL, P2P, SDP and candidate
 * sending, data channel, and local media change. Together they use each value from 0x0000 to
 * 0x0026 exactly once, so no two names share a value, and NONE is zero. The numbers overlap
 * PlayRTCConnectorStatus, where 0x0001 is INITIALIZE while here it is NOT_INITIALIZE, so a bare
 * int does not show which table it came from.
 */
package com.weldano.playrtc.connector;

public class PlayRTCConnectorCode {

	public final static int NONE					= 0x0000;
	public final static int NOT_INITIALIZE			= 0x0001;
	public final static int MEDIA_UNSUPPORTED		= 0x0002;
	public final static int MEDIA_RESOLUTION		= 0x0003;
	public final static int MEDIA_CREATION_FAIL		= 0x0004;
	
	public final static int CHL_PARAM_INVALID		= 0x0005;
	public final static int CHL_NOT_CONNECTED		= 0x0006;
	public final static int CHL_SEND_FAIL			= 0x0007;
	public final static int CHL_MESSAGE_SYNTAX		= 0x0008;
	public final static int CHL_PROJECTID_INVALID	= 0x0009;
	public final static int CHL_TOKEN_INVALID		= 0x000A;
	public final static int CHL_TOKEN_EXPIRED		= 0x000B;
	public final static int CHL_CHANNELID_INVALID	= 0x000C;
	public final static int CHL_PEER_MAX_COUNT		= 0x000D;
	public final static int CHL_PEERID_INVALID		= 0x000E;
	public final static int CHL_PEERID_UNKNOWN		= 0x000F;
	public final static int CHL_PEERID_ALREADY		= 0x0010;
	public final static int CHL_COMMAND_INVALID		= 0x0011;
	/**
	 * Takes 0x0013, the value between SGL_NOT_CONNECTED and SGL_SEND_FAIL, so it is told apart
	 * from CHL_COMMAND_INVALID. The values are not in declaration order and should not be used
	 * as array indexes.
	 */
	public final static int CHL_PEER_BAD_CLOSE		= 0x0013;
	
	/**
	 * A range check cannot pick out SGL codes, because 0x0013 inside this span belongs to a CHL
	 * name.
	 */
	public final static int SGL_NOT_CONNECTED		= 0x0012;
	public final static int SGL_SEND_FAIL			= 0x0014;
	public final static int SGL_MESSAGE_SYNTAX		= 0x0015;
	
	public final static int SGL_TOKEN_INVALID		= 0x0016;
	public final static int SGL_TOKEN_EXPIRED		= 0x0017;
	public final static int SGL_USER_INVALID		= 0x0018;
	public final static int SGL_REQUEST_INVALID		= 0x0019;
	public final static int SGL_SERVICE_INVALID		= 0x001A;
	public final static int SGL_INPUT_INVALID		= 0x001B;
	public final static int SGL_SERVICE_ERROR		= 0x001C;
	
	
	/**
	 * SGL numbering goes on below at 0x001F, so the SGL names form two runs split by these two
	 * values.
	 */
	public final static int P2P_ERROR				= 0x001D;
	public final static int P2P_FAIL				= 0x001E;
	
	public final static int SGL_SDP_CREATION_ERROR			= 0x001F;
	public final static int SGL_SDP_REGIST_ERROR			= 0x0020;
	public final static int SGL_SDP_SEND_ERROR				= 0x0021;
	public final static int SGL_CANDIDATE_SEND_ERROR		= 0x0022;
	
	public final static int PEER_DATACHL_CREATION_FAIL		= 0x0023;
	public final static int DATACHL_FAILED					= 0x0024;
	public final static int DATACHL_PARSE_FAILED			= 0x0025;
	
	/**
	 * This is the highest code, and 0x0027 is the first unused value.
	 */
	public final static int LOCAL_MEDIA_CHANGE_FAIL			= 0x0026;
}
