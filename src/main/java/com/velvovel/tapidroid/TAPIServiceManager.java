/*
 * Handles one connection's protocol. Raw text arrives through handleNewData and is cut into whole
 * JSON objects by counting brackets. Each encrypted envelope is decrypted and dispatched on its
 * MESSAGETYPE to make, drop or accept calls, answer keep-alives, report the line state or show an
 * info notification. Every reply is encrypted and posted to the output Handler inside a Bundle. A
 * local receiver, registered in the constructor and removed by CloseService, sends a fresh line
 * state whenever the telephony status changes.
 */
package com.velvovel.tapidroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.nio.CharBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TAPIServiceManager {
	
	private static final String TAG = "TAPIServiceManager";

	public static final String INTENT_CALLDROPPEDINFO = "com.velvovel.tapidroid.DROPCALLINFO";
	
	/**
	 * Net count of opened braces and brackets in JSONBuffer. It is kept across calls, so one
	 * message may arrive in several pieces.
	 */
	int CountOpenBraces = 0;
	int CountOpenBrackets = 0;
	
	Handler dataOutputHandler = null;
	
	//BufferedReader
	BufferedReader dataInputReader = null;
	MessageEncrypter messageEncrypter = null;
	
	/**
	 * Text received since the last complete message; cleared after each dispatch.
	 */
	String JSONBuffer = "";
	CharBuffer EncryptedBuffer = CharBuffer.allocate(8192);
	
	/**
	 * The password the current output key was derived from.
	 */
	String LastPassword = "";
	
	//Service Context
	Context serviceContext;
	
	/**
	 * initEncryption must run before SetBasicOrProVersion, because that sends an encrypted message
	 * and needs the key and salt.
	 */
	public TAPIServiceManager(Context context, BufferedReader inputReader, Handler outputHandler) {
		
		serviceContext = context;
		dataInputReader = inputReader;
		
		dataOutputHandler = outputHandler;
		
		initEncryption();
		
		registerStatusBroadcastReceiver();
		
		SetBasicOrProVersion(context);
	}
	
	private void SetBasicOrProVersion(Context context) {
		
		CommonUtilities.CheckProInstalled(context);
		
		sendEncryptedJSONMessage(MessageBuilder.MsgHaveProInstalled());
		
	}
	
	public void CloseService() {
		TraceLog.d(TAG, "CloseService");
		unRegisterStatusBroadcastReceiver();
	}
	
	/**
	 * The counts are updated for each character, and a message ends when a closing brace or
	 * bracket brings both counts back to zero. Example: the pieces {"A": and 1} leave braces at 1
	 * after the first call and at 0 at the final brace, so {"A":1} is handled once.
	 */
	public void handleNewData(String newData) {
		try {
			TraceLog.d(TAG, "new Message");
				
			//Check if message is null then abort
			if (newData == null) {
				// A null input leaves both the buffer and the counts unchanged.
				return;
			}
			
			TraceLog.d(TAG, "Message: " + newData);
					
			
			int charCount = newData.length();
			
			for (int i = 0; i < charCount; i++) {
				char newChar = newData.charAt(i);
				JSONBuffer = JSONBuffer + newChar;
				
				switch (newChar) {
					case '{':
						CountOpenBraces++;
						break;
					case '}':
						CountOpenBraces--;
						break;
					case '[':
						CountOpenBrackets++;
						break;
					case ']':
						CountOpenBrackets--;
						break;
				}
			
				if ((newChar == '}' || newChar == ']') && CountOpenBraces == 0 && CountOpenBrackets == 0) {
					TraceLog.i(TAG, "JSON empfangen: " + JSONBuffer);
					//JSON end found
					//handle message
					try {
						// A failure in one message is caught here, so the buffer still resets and
						// later messages are read.
						handleJSONMessage(JSONBuffer);
					} catch (Exception ex) {
						TraceLog.e(TAG, "HandleJSONMessage: " + ex.toString());
					}
					JSONBuffer = "";
				}
					
			}
			
		} catch (Exception ex) {
			TraceLog.i(TAG, "read: " + ex.toString());
			// Sets the interrupt flag of the thread that delivered the data. The buffer and counts
			// keep what they held.
			Thread.currentThread().interrupt();
		} 
		
	}
	
	private void handleJSONMessage(String JSONMessage) {
	
		try {
			//read the Message in JSON Object
			JSONObject jObject = new JSONObject(JSONMessage);
			
			// getString throws when MESSAGETYPE is missing, so the JSONException is logged and the
			// message dropped. Types other than ENCRYPTEDMESSAGE are ignored.
			String key = jObject.getString("MESSAGETYPE");
			if (key.equalsIgnoreCase("ENCRYPTEDMESSAGE")) {
				String encryptedMessageData = jObject.getString("ENCRYPTEDMESSAGEDATA");
				String encryptedMessageIV = jObject.getString("IV");
				String encryptedMessageSalt = jObject.getString("SALT");
				// A null result means the data could not be decrypted with the current password,
				// and the user is told this as a wrong PIN.
				String decryptedData = DecryptMessage(encryptedMessageData, encryptedMessageIV,encryptedMessageSalt);
				if (decryptedData != null) {
					//We have a real encryptedMessage and so it is valid
					TraceLog.d(TAG , "HandleJSONMessage: Encrypted Message: decrypted data: " + decryptedData);
					handleDecryptedMessage(decryptedData);
					// A good message clears any earlier error state and refreshes the status view.
					StateConstants.isErrorState = false;
					StateConstants.BroadcastNewStatus(); 
				} else {						
					//Wrong Pin
					CommonUtilities.ShowToast(serviceContext, CommonUtilities.ServiceContext.getText(R.string.wrong_pin_message).toString());
					StateConstants.isErrorState = true;
					StateConstants.ErrorText =  serviceContext.getString(R.string.wrong_pin_message);
					StateConstants.BroadcastNewStatus();
					TraceLog.e(TAG , "HandleJSONMessage: Wrong Pin or wrong Message");
				}
				
			}
			
		} catch (JSONException e) {
				TraceLog.e(TAG, "HandleJSONMessage: JSONException: " + e.toString());
	     }
	}
	
	private void handleDecryptedMessage(String JSONMessage) {
	
		try {
			//read the decrypted Message in JSON Object
			JSONObject jObject = new JSONObject(JSONMessage);
			
			String key = jObject.getString("MESSAGETYPE");
			
			// MESSAGETYPE is compared without regard to case. The separate ifs act as one switch,
			// since a message has only one type.
			if (key.equalsIgnoreCase("MAKECALL")) {
				String destNumber = jObject.getString("DESTINATIONADDRESS");
				// Receipt is acknowledged before any dialing. When authorization is on, a waiting
				// notice is also sent before the dialog opens.
				sendMsgMakeCallReceived();
				//Ask the user to confirm the call if required
				if (Settings.AuthorizeCallRequest == true) {
					sendWaitForCallAuthInfo();
					try {
						AskForDialActivity.AskForDial(serviceContext, destNumber);
					} catch (Exception ex) {
						 TraceLog.i(TAG , "Exception in AskForDial: " + ex.toString());
					}
				} else {
					//If the user decides to auto dial, just dial the number
					CommonUtilities.MakeCall(serviceContext, destNumber);
				}
			}
					
			if (key.equalsIgnoreCase("DROPCALL")) {
				// Listeners are told of the drop before the call action runs.
				broadcastCallDroppedInfo(serviceContext);
				CommonUtilities.CallAction(serviceContext, "DROPCALL");
			}
					
			if (key.equalsIgnoreCase("ACCEPTCALL")) {
				CommonUtilities.CallAction(serviceContext, "ACCEPTCALL");
			}
					
			if (key.equalsIgnoreCase("REQUESTCALLSTATE")) {
				sendLineState(serviceContext);
			}
			
			if (key.equalsIgnoreCase("KEEPALIVE")) {
				//Answer the server ping
				sendKeepAlive();
			}
			
			if (key.equalsIgnoreCase("USERINFODIALOG")) {
				// All four fields are required. If one is missing, getString throws and no
				// notification is shown.
				String Header = jObject.getString("USERINFO_HEADER");
				String Ticker = jObject.getString("USERINFO_TICKER");
				String Text = jObject.getString("USERINFO_MESSAGE");
				String IconName = jObject.getString("USERINFO_ICON");
				CommonUtilities.showInfoStatusNotification(serviceContext, Header, Ticker, Text, IconName);
			}
			
		} catch (JSONException e) {
				TraceLog.e(TAG, "HandleJSONMessage: JSONException: " + e.toString());
	     }
	}
	
	private void broadcastCallDroppedInfo(Context context) {
		try {
			Intent StatusIntent = new Intent(INTENT_CALLDROPPEDINFO);
			LocalBroadcastManager.getInstance(context).sendBroadcast(StatusIntent);
		} catch (Exception ex) {
			TraceLog.e(TAG, "BroadcastCallDroppedInfo: " + ex.toString());
		}
	}
	
	/**
	 * The salt is made once per manager and reused for every outgoing message; only the IV changes
	 * per message.
	 */
	private void initEncryption() {
		messageEncrypter = new MessageEncrypter();
		messageEncrypter.MakeSalt_out();
		String password = Settings.AccountPWD;
		messageEncrypter.MakeKey_out(password);
		this.LastPassword = password;
		
	}
	
	public void sendJSONMessage(String JSONMessage) {
		// This check only logs when the call comes from the main thread. The write itself happens
		// on the thread of dataOutputHandler's looper.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			TraceLog.i(TAG, "sendJSONMessage(): --->>> MAINTHREAD <<<---");
		}
		
		TraceLog.d(TAG, "sendJSONMessage: ThreadID: " + String.format("%d: ",Thread.currentThread().getId()) + "JSONMessage: " + JSONMessage);
		
		try {
			// The text travels in a Bundle under the key JSONMessage, which the handler reads on
			// its own thread.
			Message message = dataOutputHandler.obtainMessage();
			
			Bundle messageData = new Bundle();
			messageData.putString("JSONMessage", JSONMessage);
			message.setData(messageData);
			
			dataOutputHandler.sendMessage(message);
				
		} catch (Exception e) {
			TraceLog.e(TAG, "sendJSONMessage: Error: " + e.toString());
		}
	}
	
	void sendEncryptedJSONMessage(String MessageData) {
		String EncryptedMessage;
		
		TraceLog.d(TAG, "SendEncryptedJSONMessage: MessageData: " + MessageData);
		// A new IV is made for each outgoing message.
		messageEncrypter.MakeIV_out();
		
		// This compares String references. The key is derived again whenever Settings.AccountPWD
		// holds a different object from the one last used, for example after Load makes a new PIN.
		if (this.LastPassword != Settings.AccountPWD) {
			messageEncrypter.MakeKey_out(Settings.AccountPWD);
			this.LastPassword = Settings.AccountPWD;
		}
		
		EncryptedMessage = messageEncrypter.Encrypt(MessageData);
		
		// The envelope carries the ciphertext together with its IV and salt, so the receiver can
		// rebuild the key and decrypt.
		String JSONMessage = MessageBuilder.MsgEncryptedMessage(EncryptedMessage,messageEncrypter.GetCurrentIV_out(),messageEncrypter.GetCurrentSalt_out());
		
		TraceLog.d(TAG, "SendEncryptedJSONMessage: JSONMessage: " + JSONMessage);

		sendJSONMessage(JSONMessage);
	}
	
	String DecryptMessage(String encryptedData,String IV_Base64, String Salt_Base64) {
		return messageEncrypter.Decrypt(encryptedData,IV_Base64,Salt_Base64);
	}
	
	//Send Telephony Status to the Client
	private void sendLineState(Context context) {
        TraceLog.d(TAG, "SendLineState: " + TelephonyBroadcastReceiver.getCurrentLineState(context));
        //Version Basic wird mit IDLE abgefüttert
        if (!Settings.ProInstalled && KeepInForegroundService.TryPro_SecondsLeft <= 0) {
        	String JSONMessage = MessageBuilder.MsgLineState("IDLE", "","");
			sendEncryptedJSONMessage(JSONMessage);
        } else {
        	String JSONMessage = MessageBuilder.MsgLineState(TelephonyBroadcastReceiver.getCurrentLineState(context),TelephonyBroadcastReceiver.getCurrentPhoneNumber(context),TelephonyBroadcastReceiver.getContactDisplayNameByNumber(context, TelephonyBroadcastReceiver.getCurrentPhoneNumber(context)));			
			sendEncryptedJSONMessage(JSONMessage);
			TraceLog.d(TAG, "ContactName: " + TelephonyBroadcastReceiver.getContactDisplayNameByNumber(context, TelephonyBroadcastReceiver.getCurrentPhoneNumber(context)));
        
        }
        TraceLog.d(TAG, "sendLineState: OK");
	}
	
	//Send KeepAlive Ping to the Client
	private void sendKeepAlive() {
        TraceLog.d(TAG, "sendKeepAlive: ");
        String JSONMessage = MessageBuilder.MsgKeepAlive();
		sendEncryptedJSONMessage(JSONMessage);
 
	}
	
	private void sendWaitForCallAuthInfo() {
		String JSONMessage = MessageBuilder.MsgWaitForUserAuthorizeCall();
		sendEncryptedJSONMessage(JSONMessage);
	}
	
	private void sendMsgMakeCallReceived() {
		String JSONMessage = MessageBuilder.MsgMakeCallReceived();
		sendEncryptedJSONMessage(JSONMessage);
	}
	
	//Register Broadcast Receiver for Telephony Status
	private void registerStatusBroadcastReceiver() {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(serviceContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velvovel.tapidroid.UPDATETELEPHONSTATUS");
        bManager.registerReceiver(telephonyStatusReceiver, intentFilter);
	}
	
	//Unregister Broadcast Receiver for Telephony Status
	private void unRegisterStatusBroadcastReceiver() {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(serviceContext);
        bManager.unregisterReceiver(telephonyStatusReceiver);
	}
	
	//Handler for TelephonyStatus message
	private BroadcastReceiver telephonyStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	TraceLog.i(TAG, "Incoming Intent: " + intent.getAction());
        	// Only the presence of extras is checked. The bundle values are just logged, and
        	// sendLineState reads the current state itself.
        	if (intent.getAction().equals("com.velvovel.tapidroid.UPDATETELEPHONSTATUS")) {
        		Bundle bundle = intent.getExtras();
        		if (bundle != null) { 
	                String phoneNumber = bundle.getString("PHONENUMBER");
	                String lineState = bundle.getString("LINESTATE");
	                TraceLog.i(TAG, "NEW TELEPHONY STATUS received: LineState: " + lineState + " PhoneNumber: " + phoneNumber);        		
	                sendLineState(serviceContext);
        		}
        	}
        }
	};	

}
