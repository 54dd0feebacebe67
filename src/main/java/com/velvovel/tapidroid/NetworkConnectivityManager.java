package com.velvovel.tapidroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkConnectivityManager extends BroadcastReceiver {

	public static final String WIFIDISCONNECTED = "com.velvovel.tapidroid.WIFIDISCONNECTED";

	/**
	 * Broadcast receiver to notify when network connectivity changes and when the device has
	 * booted.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignored in sleep mode. At boot the services start only when Autostart is on.
		Settings.Load(context);
		if (!Settings.SleepMode) {
			TraceLog.d(NetworkConnectivityManager.class.getSimpleName(), "action: " + intent.getAction());

			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !Settings.Autostart) {
				return;
			}
			// Refreshes the network flags, then starts (or stops) the services
			ApplicationManager.startRequiredServices(context);
		}
	}

	/**
	 * Store whether Wi-Fi, mobile data and so the internet are connected. Losing Wi-Fi closes the
	 * Wi-Fi listener through the WIFIDISCONNECTED broadcast.
	 */
	public static void updateNetworkConnectedState(Context context) {
		boolean hadConnectedWifi = StateConstants.haveConnectedWifi;
		boolean wifi = false;
		boolean mobile = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
				wifi = true;
			}
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
				mobile = true;
			}
		}
		StateConstants.haveConnectedWifi = wifi;
		StateConstants.haveConnectedMobile = mobile;
		StateConstants.isConnectedToInternet = wifi || mobile;

		if (hadConnectedWifi && !wifi) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(WIFIDISCONNECTED));
		}
		ApplicationManager.broadcastApplicationStatus(context);
	}
}
