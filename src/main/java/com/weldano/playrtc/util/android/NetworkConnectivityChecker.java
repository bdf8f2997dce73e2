/*
 * Reports the device's network connectivity in two ways. Static and instance queries ask
 * ConnectivityManager directly. When registered as a broadcast receiver for the platform
 * connectivity action, each matching broadcast is reduced to a type and two flags and passed to
 * the listener given at construction. The registered flag ties unregisterReceiver to an earlier
 * registerReceiver call. A separate static helper reads the carrier name through TelephonyManager.
 */
package com.weldano.playrtc.util.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkConnectivityChecker extends BroadcastReceiver {
	private NetworkConnectivityListener listener = null;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any broadcast other than the connectivity action is dropped, so the listener hears only
		// connectivity changes.
		if (!action.equals(ACTION)) {
			return;
		}
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isAvailable = false;
		boolean isConnected = false;
		// With no active network, the listener receives TYPE_ALL (2) with both flags false;
		// TYPE_NOT_CONNECTED is not used on this path.
		int type = TYPE_ALL;
		if (activeNetwork != null) {
			type = activeNetwork.getType();
			// An active network of any other type is passed on as its raw platform type value with
			// both flags left false, for example (that type, false, false).
			if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
				isAvailable = activeNetwork.isAvailable();
				isConnected = activeNetwork.isConnected();
			}
		}
		
		// A null listener makes the broadcast query a no-op.
		if (listener != null) {
			listener.onConnectivityStatusChange(type, isAvailable, isConnected);
		}
	}


	public NetworkConnectivityChecker(NetworkConnectivityListener listener) {
		this.listener = listener;
	}
	
	
	
	/**
	 * TYPE_MOBILE and TYPE_WIFI share values with the ConnectivityManager constants, so the type
	 * the listener gets for wifi and mobile matches these codes.
	 */
	public static final int TYPE_MOBILE = 0;

	public static final int TYPE_WIFI = 1;

	public static final int TYPE_ALL = 2;

	public static final int TYPE_NOT_CONNECTED = -1;

	private static final String ACTION = ConnectivityManager.CONNECTIVITY_ACTION;

	
	private Intent intent = null;
	private boolean registered = false;

	/**
	 * Only a connected active network of wifi or mobile type gives a positive code. A disconnected
	 * network, any other type, or no network at all gives TYPE_NOT_CONNECTED.
	 */
	public int getConnectivityStatus(Context context) {
		ConnectivityManager cm = getConnectivityManager(context);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					return TYPE_WIFI;
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					return TYPE_MOBILE;
				}
			}
		}

		return TYPE_NOT_CONNECTED;
	}

	/**
	 * Any value other than TYPE_WIFI or TYPE_MOBILE, including TYPE_NOT_CONNECTED (-1), is named
	 * "ALL".
	 */
	public String getNetworkTypeName(int type) {
		String name = "ALL";
		if (type == TYPE_WIFI) {
			name = "WIFI";
		} else if (type == TYPE_MOBILE) {
			name = "MOBILE";
		}
		return name;
	}

	/**
	 * Each of these checks asks for one network type directly rather than the active network. A
	 * null result for that type reads as not connected.
	 */
	public static boolean isWifiConnected(Context pContext) {
		ConnectivityManager lCtx = getConnectivityManager(pContext);
		NetworkInfo lWiFi = lCtx.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return lWiFi == null ? false : lWiFi.isConnected();
	}

	public static boolean isMobileConnected(Context pContext) {
		ConnectivityManager lCtx = getConnectivityManager(pContext);
		NetworkInfo lMobile = lCtx.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return lMobile == null ? false : lMobile.isConnected();
	}

	/**
	 * WiMAX info decides when the platform returns it. Only when it is null does the check fall to
	 * mobile, which counts as connected only when the mobile subtype is LTE.
	 */
	public static boolean isMobileWimaxConnected(Context pContext) {
		ConnectivityManager lCtx = getConnectivityManager(pContext);
		NetworkInfo lMobile = lCtx.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		boolean lConnected = false;
		if (lMobile != null) {
			lConnected = lMobile.isConnected();
		} else {
			// WiMAX로 조회 안될경우 LTE로 체크
			lMobile = lCtx.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (lMobile == null) {
				return false;
			}
			if (lMobile.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
				lConnected = lMobile.isConnected();
			}
		}
		return lConnected;
	}

	public static boolean isNetworkConnected(Context pContext) {
		ConnectivityManager lCtx = getConnectivityManager(pContext);
		NetworkInfo lInfo = lCtx.getActiveNetworkInfo();
		return lInfo == null ? false : lInfo.isConnected();
	}
	
	/**
	 * Returns an empty string when the telephony service or the operator name is null. A few
	 * operator names are folded into short labels by exact or pattern match, and any other name is
	 * returned unchanged.
	 */
	public static String getNetworkOperatorName(Context pContext) {
		String lName = "";
		TelephonyManager telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			String networkOperator = telephonyManager.getNetworkOperatorName();
			if (networkOperator == null) {
				lName = "";
			} else if (networkOperator.equals("WeldaNo")) {
				lName = "SKT";
			} else if (networkOperator.equals("KT") || networkOperator.equals("olleh")) {
				lName = "KT";
			} else if (networkOperator.matches(".*LG.*")) {
				lName = "LG";
			} else {
				lName = networkOperator;
			}
		}
		return lName;
	}
	
	private static ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
 
	
	
	

	/**
	 * The sticky intent returned by the platform, or null, is kept in intent until
	 * unregisterReceiver clears it.
	 */
	public void registerReceiver(Context context) {
		intent = context.registerReceiver(this, new IntentFilter(ACTION));
		registered = true;
	}

	/**
	 * The platform unregister call happens only after registerReceiver, even when no sticky
	 * intent came back from it.
	 */
	public void unregisterReceiver(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
		}
		intent = null;
		registered = false;
	}
	
	

	/**
	 * Called from onReceive on each connectivity broadcast. type is a platform network type, or
	 * TYPE_ALL when no network is active.
	 */
	public interface NetworkConnectivityListener {
		public void onConnectivityStatusChange(int type, boolean isAvailable, boolean isConnected);
	}
	
}
