/*
 * Registers the device with GCM and records the result in StateConstants, broadcasting each status
 * change. When push is enabled in Settings, doGCMRegistration runs from onCreate and again from
 * onStart on each start; without a connection it does nothing. An empty registration id leads to
 * GCMRegistrar.register. A stored id is kept in CommonUtilities and, when no AccountID is saved,
 * sent to the server; otherwise the device is marked registered.
 */
package com.velvovel.tapidroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;

public class GCMRegistrationService extends Service {

	protected static final int MSG_ID = 0x1337;
    private final IBinder mBinder = new LocalBinder();
	private static final String TAG = "GCMRegistrationService";
	
	public static void RegisterDevice(Context context) {
		Intent GCM_RegistrationService = new Intent(context, GCMRegistrationService.class);
		context.startService(GCM_RegistrationService);
	}
	
	public static void UnregisterDevice(Context context) {
		GCMRegistrar.unregister(context);
	}
	
	@Override
  	public void onCreate() {
   		TraceLog.d(TAG,"onCreate");
    	// Published for code that needs a Context without having one at hand, such as the
    	// wrong-PIN toast in GCMProviderClient.
    	CommonUtilities.ServiceContext = GCMRegistrationService.this;
		LoadServiceSettings();
		if (Settings.ActivatePushNotificationService){
			NetworkConnectivityManager.updateNetworkConnectedState(GCMRegistrationService.this);
	 		doGCMRegistration();
	 	}
	 }

	 public void onStart(Intent intent, int startid){
		 TraceLog.d(TAG,"onStart");
		 if (Settings.ActivatePushNotificationService)
			doGCMRegistration();
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 // The base onStartCommand calls onStart, so each start request repeats the registration;
		 // START_NOT_STICKY keeps the system from restarting the service after it is killed.
		 super.onStartCommand(intent, flags, startId);
		 return START_NOT_STICKY;
	 }
				 
	 @Override
	 public void onDestroy(){
		 TraceLog.d(TAG,"onDestroy");
	 }

    public class LocalBinder extends Binder {
        public GCMRegistrationService getService() {
            return GCMRegistrationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
	private void LoadServiceSettings() {
		Settings.Load(GCMRegistrationService.this);
	}
	
	private void doGCMRegistration(){
		// The error flag is cleared even when offline, although no status is broadcast in that
		// case.
		StateConstants.isErrorState = false;
		if (StateConstants.isConnectedToInternet) {
			StateConstants.setStatusText("Registering");
			StateConstants.isInitializing = true;
			StateConstants.BroadcastNewStatus();
			try {
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(this);
				// Make sure the manifest was properly set.
				GCMRegistrar.checkManifest(this);
				final String deviceToken = GCMRegistrar.getRegistrationId(this);
				if (deviceToken.equals("")) {
					StateConstants.setStatusText("Registering");
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				} else {
					// Device is already registered on GCM, check server.
					CommonUtilities.GCMDeviceRegID = deviceToken;
					// With an id from GCM but no saved AccountID, the id is passed to the server
					// registration together with the empty AccountID.
					if (Settings.AccountID.equals("")) {
						StateConstants.setStatusText("Registering");
						ServerUtilities.doRegister(Settings.AccountID, deviceToken);
					} else {
						TraceLog.v(TAG, "Already registered");
						StateConstants.setStatusText("Registered");
						StateConstants.setRegistered(true);
						StateConstants.BroadcastNewStatus();
					}
				}
			} catch (Exception ex) {
				TraceLog.v(TAG, "GCM registration error: "+ex.toString());
				StateConstants.setStatusText("GCM initializazion error");				
				StateConstants.isInitializing = false;
				StateConstants.setRegistered(false);
				StateConstants.BroadcastNewStatus();
			}
		}
	}
}
