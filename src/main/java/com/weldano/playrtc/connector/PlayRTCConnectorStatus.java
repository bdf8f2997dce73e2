/*
 * Status codes kept as int constants and grouped by name prefix: CHL, SGL, P2P, PEER, DATACHL,
 * NETWORK and local media change. Unlike PlayRTCConnectorCode, the values rise by one in
 * declaration order from 0x0000 to 0x002E with no gaps or repeats, so each prefix group covers one
 * unbroken range. The constants alone set no order in which states follow one another at run time.
 */
package com.weldano.playrtc.connector;

public class PlayRTCConnectorStatus {

	public final static int NONE					= 0x0000;
	public final static int INITIALIZE				= 0x0001;
	public final static int LOCAL_MEDIA				= 0x0002;
	/**
	 * The CHL names run from 0x0003 to 0x0016, but CHL_CLOSE and CHL_ONCLOSE come after CHL_END at
	 * 0x0014, so a check between CHL_BEGIN and CHL_END misses them.
	 */
	public final static int CHL_BEGIN				= 0x0003;
	public final static int CHL_OPEN				= 0x0004;
	public final static int CHL_CONNECT				= 0x0005;
	public final static int CHL_ONCONNECT			= 0x0006;
	public final static int CHL_ONCONNECT_PEER		= 0x0007;
	public final static int CHL_RECONNECT			= 0x0008;
	public final static int CHL_ONRECONNECT			= 0x0009;
	public final static int CHL_ONRECONNECT_PEER	= 0x000A;
	
	public final static int CHL_WPEER_CREATION		= 0x000B;
	public final static int CHL_RUREADY				= 0x000C;
	public final static int CHL_PARTNER_ACCEPTED	= 0x000D;
	public final static int CHL_PARTNER_REJECTED	= 0x000E;
	public final static int CHL_ONRUREADY			= 0x000F;
	public final static int CHL_ONRUREADY_ACCEPT	= 0x0010;
	public final static int CHL_ONRUREADY_REJECT	= 0x0011;
	public final static int CHL_OTHER				= 0x0012;
	public final static int CHL_USERDEFINED			= 0x0013;
	public final static int CHL_END					= 0x0014;
	public final static int CHL_CLOSE				= 0x0015;
	public final static int CHL_ONCLOSE				= 0x0016;
	
	/**
	 * The SGL group covers 0x0017 to 0x001C and has no end marker, unlike the CHL group.
	 */
	public final static int SGL_BEGIN				= 0x0017;
	public final static int SGL_LOCAL_PEER			= 0x0018;
	public final static int SGL_SDP_SEND			= 0x0019;
	public final static int SGL_SDP_RECEV			= 0x001A;
	public final static int SGL_CANDIDATE_SEND		= 0x001B;
	public final static int SGL_CANDIDATE_RECEV		= 0x001C;
	
	public final static int P2P_CONNECT				= 0x001D;
	
	public final static int PEER_LOCAL_OFFER		= 0x001E;
	public final static int PEER_REMOTE_OFFER		= 0x001F;
	public final static int PEER_CHECKING			= 0x0020;
	public final static int PEER_SUCCESS			= 0x0021;
	public final static int PEER_CONNECTED			= 0x0022;
	public final static int PEER_COMPLETED			= 0x0023;
	public final static int PEER_FAILED				= 0x0024;
	public final static int PEER_DISCONNECTED		= 0x0025;
	public final static int PEER_CLOSED				= 0x0026;
	
	/**
	 * CLOSED at 0x0027 differs from PEER_CLOSED at 0x0026 and from CHL_CLOSE at 0x0015, because
	 * each closing state has its own number.
	 */
	public final static int CLOSED					= 0x0027;
	public final static int DATACHL_CREATION 		= 0x0028;
	public final static int DATACHL_SEND			= 0x0029;
	public final static int DATACHL_SEND_FILE		= 0x002A;
	public final static int DATACHL_RECEV			= 0x002B;
	
	public final static int NETWORK_CONNECT			= 0x002C;
	public final static int NETWORK_DISCONNECT		= 0x002D;
	
	public final static int LOCAL_MEDIA_CHANGE		= 0x002E;
}
