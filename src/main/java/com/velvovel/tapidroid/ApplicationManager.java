package com.velvovel.tapidroid;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/*
 * Helper class for TAPIDroid. All generic and static methods that
 * are not limited to any one component only.
 */
public class ApplicationManager {

	static String TAG = "ApplicationManager";

	
	/**
	 * Brings every service in line with the stored settings. The network and Bluetooth state flags
	 * are refreshed first because the start calls below read them. The branch then either stops
	 * everything and unregisters from GCM, or starts everything and registers.
	 */
	public static void startRequiredServices(Context context)
	{
		Settings.Load(context);
		Intent keepInForegroundService = new Intent(context, KeepInForegroundService.class);

		NetworkConnectivityManager.updateNetworkConnectedState(context);
		BluetoothConnectivityManager.updateBluetoothActiveState();

		if (Settings.SleepMode) {
			context.stopService(keepInForegroundService);

			// Stop all services and unregister from GCM.
			WiFiProviderClientService.setServiceRunningState(context, false);
			BluetoothProviderClientService.setServiceRunningState(context, false);
			KeepInForegroundService.setServiceRunningState(context, false);
			GCMKeepAliveService.setServiceRunningState(context, false);
			GCMRegistrationService.UnregisterDevice(context);
		} else {
			// Start all services and register with GCM.
			WiFiProviderClientService.setServiceRunningState(context, true);
			BluetoothProviderClientService.setServiceRunningState(context, true);
			KeepInForegroundService.setServiceRunningState(context, true);
			GCMKeepAliveService.setServiceRunningState(context, true);
			GCMRegistrationService.RegisterDevice(context);
		}
	}
	

	/**
	 * Tell the service manager to enter sleep mode or leave sleep mode.
	 * 
	 * @param newSleepMode If true, enter sleep mode. Otherwise come out of it.
	 */
	public static void setSleepMode(Context context, boolean newSleepMode) {
		// Saved before the restart because startRequiredServices reloads settings from storage,
		// which would otherwise drop the new value.
		Settings.ServiceSleepMode = newSleepMode;
		Settings.Save(context);
		startRequiredServices(context);		
	}		
	

	/**
	 * Broadcast the new status text to MainActivity.
	 */
	public static void broadcastApplicationStatus(Context context) {
		try {
			// The broadcast carries no extras; only the action name tells MainActivity to refresh.
			Intent StatusIntent = new Intent("com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS");
			LocalBroadcastManager.getInstance(context).sendBroadcast(StatusIntent);
		}
		catch (Exception ex) {
			TraceLog.e("BackgroundService", "setStatusText: " + ex.toString());
		}
	}

}
