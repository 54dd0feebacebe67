/*
 * Parses a push message made of Key=value pairs, each closed by "||", and for the MakeCall action
 * either dials or asks the user before dialing. HandleMessage wraps the text in a short-lived
 * client, reads Action, and posts HandleMakeCall to the main looper. There the PIN is checked
 * against the stored account password, and the outcome is published through StateConstants.
 */
package com.velvovel.tapidroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GCMProviderClient {
	private final String TAG = "GCMProviderClient";
	private String TSPMessage = "";
	Context gcmContext = null;
	
	private GCMProviderClient(Context context, String Message){
		gcmContext = context;
		TSPMessage = Message;
	}
	
	public static void HandleMessage(Context context, String Message){
		GCMProviderClient client = new GCMProviderClient(context, Message);
		client.HandleTSPMessage();
	}
	
	/**
	 * Returns the text between the first "Key=" and the next "||"; for
	 * "Action=MakeCall||PIN=42||", getValue("PIN") gives "42". A key that is absent, or whose
	 * value has no closing "||", yields null.
	 */
	private String getValue(String Key){
		String KeyPattern = Key+"=";
		if (TSPMessage.contains(KeyPattern)){
			int ValueStart = TSPMessage.indexOf(KeyPattern)+KeyPattern.length();
			int ValueEnd = TSPMessage.indexOf("||", ValueStart);
			if (ValueEnd>=0)
				return TSPMessage.substring(ValueStart, ValueEnd);
		}
		return null;
	}
	
    public void HandleMakeCall(){
    	String PhoneNumber = getValue("PhoneNumber");
    	String PIN = getValue("PIN");
    	TraceLog.i(TAG, "Incoming MakeCall Request: PhoneNumber="+PhoneNumber);
		Settings.Load(gcmContext);
		if (!Settings.ActivatePushNotificationService) { 
			TraceLog.d(TAG, "Ignoring incoming GCM-Request: Push Service not activated!");
			return;
		}
		// A call is placed only when the PIN equals the stored account password; a missing PIN is
		// a wrong one. A null PhoneNumber does nothing.
		if (Settings.AccountPWD.equals(PIN)) {
			if (PhoneNumber!=null){
			// keep only dialable characters
			String destNumber = "";
			// For "+49 (30) 123-4" this keeps "+49301234", dropping the spaces, brackets and
			// dashes.
			for (char aChar : PhoneNumber.toCharArray()) {
				if ("0123456789+#".indexOf(aChar) >= 0) {
					destNumber += aChar;
				}
			}
				StateConstants.isErrorState = false;
				StateConstants.ErrorText = "";
				StateConstants.BroadcastNewStatus();
				if (Settings.AuthorizeCallRequest) {
					AskForDialActivity.AskForDial(gcmContext, destNumber);
				}else {
					CommonUtilities.MakeCall(gcmContext, destNumber);
				}
			}
		} else {
			// CommonUtilities.ServiceContext is assigned in GCMRegistrationService.onCreate, so
			// this toast depends on that service having been created.
			CommonUtilities.ShowToast(
					CommonUtilities.ServiceContext,
					CommonUtilities.ServiceContext.getText(R.string.wrong_pin_message).toString()
				);
			StateConstants.isErrorState = true;
			StateConstants.ErrorText = gcmContext.getString(R.string.wrong_pin_message);
			StateConstants.BroadcastNewStatus();
		}
    }
    
    private void HandleTSPMessage(){
    	// The PIN value up to the next '|' is masked, so "PIN=42||" is logged as "PIN=***||".
    	TraceLog.i(TAG, "HandleTSPMessage(): "+TSPMessage.replaceAll("PIN=[^|]*", "PIN=***"));
    	String Action = getValue("Action");
    	if (Action==null){
    		TraceLog.e(TAG, "HandleTSPMessage(): Incorrect Message Format, no Action value given!");
    		return;
    	}
    	if (Action.equalsIgnoreCase("MakeCall")){
			// HandleMakeCall starts activities and shows toasts, so it is posted to the main
			// thread; its exceptions are caught and logged there rather than propagating into the
			// looper.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable()
			{
				public void run() {
					try {
						HandleMakeCall();
					} catch (Exception ex) {
						TraceLog.e(TAG, "HandleMakeCall: "+ex.toString());
					}
				}
			});
    	}
    }
}
