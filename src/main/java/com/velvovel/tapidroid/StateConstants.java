/*
 * Keeps the app's connection and error state in static fields and asks views to refresh when some
 * of it changes. Each setter stores the value and then sends a local broadcast with no extras, so
 * receivers read the fields themselves. Broadcasting uses CommonUtilities.ServiceContext, which
 * the Application sets at start-up. A failure to broadcast is only logged.
 */
package com.velvovel.tapidroid;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class StateConstants {
	public static boolean isInitializing = false;
	public static boolean isConnectedToInternet = false;
	static boolean haveConnectedWifi = false;
	static boolean haveConnectedMobile = false;
	
	static boolean licenseCheckDone = false;
	
	static boolean isErrorState = false;
	
	static boolean isGCMRenewInProgress = false;
	
	static boolean isBluetoothEnabled = false;
	
	public static boolean isMainActivityManualStartup = false;
	public static boolean isMainActivityManualClosed = false;
	
	static String StatusText = "Not Initialized";
	static String ErrorText = "";
	
	static Boolean isRegistered = false;
		
	static public void BroadcastNewStatus() {
		try {
			Intent StatusIntent = new Intent("com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS");
			LocalBroadcastManager.getInstance(CommonUtilities.ServiceContext).sendBroadcast(StatusIntent);
		} catch (Exception ex) {
			TraceLog.e("StateConstants", "BroadcastNewStatus: " + ex.toString());
		}
	}
	
	static public void setStatusText(String newStatusText) {
		StatusText = newStatusText;
		BroadcastNewStatus();	
	}
	
	static public void setErrorText(String newErrorText) {
		ErrorText = newErrorText;
		BroadcastNewStatus();
	}
	
	/**
	 * Registering successfully also ends the initializing phase. Passing false leaves
	 * isInitializing as it was.
	 */
	static public void setRegistered(Boolean newState) {
		if (newState == true) {
			isInitializing = false;
		}
		isRegistered = newState;
		BroadcastNewStatus();
	}
	
	
}
