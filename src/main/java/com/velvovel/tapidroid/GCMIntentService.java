/*
 * Receives Google Cloud Messaging callbacks and maps them onto application state and the status
 * shown to the user. A registration stores the ID and reports it to the server under the account
 * ID. An unregistration tells the server and clears the status, unless a renewal is in progress.
 * Incoming messages are ignored in sleep mode. The fixed keepalive text is only logged, and
 * anything else goes to GCMProviderClient. The error callbacks set the status and error text and
 * end the initializing state.
 */
package com.velvovel.tapidroid;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Handles GCM registration events, errors and incoming messages.
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender ID given here is passed to GCMBaseIntentService for registration.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        TraceLog.i(TAG, "Device registered: regId = " + registrationId);
        // Kept in CommonUtilities for use by other components before it is sent to the server.
        CommonUtilities.GCMDeviceRegID = registrationId;
        ServerUtilities.doRegister(Settings.AccountID, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        TraceLog.i(TAG, "Device unregistered");
        // Nothing is done while a registration renew is in progress.
        if (!StateConstants.isGCMRenewInProgress) {
            ServerUtilities.unregister(context, registrationId);
            StateConstants.setStatusText("Not registered");
            StateConstants.setErrorText("");
    		Settings.Save(context);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        TraceLog.i(TAG, "Received message");
        // The payload is read from the "message" extra. Settings are loaded again here so that the
        // current sleep mode decides whether the message is handled.
        String message = intent.getExtras().getString("message");
		Settings.Load(context);
		if (!Settings.SleepMode) {
            if (message.equals("TAPIDroid: INFORMER")) {
            	// This is just a required keepalive message in order to ensure the server keeps the connection.
            	TraceLog.d(TAG, "Keepalive received!!!");
            } else {
            	GCMProviderClient.HandleMessage(context, message);
            }
		}
   }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        TraceLog.i(TAG, "Received deleted messages notification");
        CommonUtilities.ShowToast(context, "TAPIDroid GCM onDeletedMessages");
    }

    @Override
    public void onError(Context context, String errorId) {
        TraceLog.i(TAG, "Received error: " + errorId);
        CommonUtilities.ShowToast(context, "TAPIDroid GCM onError: " + errorId);
        // A non-recoverable error leaves the app in the error state and no longer initializing.
        StateConstants.isErrorState = true;
        StateConstants.isInitializing = false;
        StateConstants.setStatusText("Not registered");
        StateConstants.setErrorText("GCM Error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        TraceLog.i(TAG, "Received recoverable error: " + errorId);
        StateConstants.isInitializing = false;
    	if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
            StateConstants.setStatusText("Service not available");
            StateConstants.setErrorText("Service not available");
    	} else {
            StateConstants.setStatusText("Not registered");
            StateConstants.setErrorText("GCM Error: " + errorId);
    	}
        // Whether a retry happens is left to the base class's result.
        return super.onRecoverableError(context, errorId);
    }
}
