/*
 * Builds the JSON text messages the app sends, each an object whose MESSAGETYPE field names its
 * kind. All methods are static and keep no state. Each fills a JSONObject, logs a JSONException
 * instead of throwing it, and returns whatever the object holds at that point as a string.
 * MsgLineState and MsgHaveProInstalled read current values from Settings.
 */
package com.velvovel.tapidroid;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {

	public static final String MESSAGETYPE_LINESTATE_INFO = "LINESTATE_INFO";
	public static final String MESSAGETYPE_ENCRYPTEDMESSAGE = "ENCRYPTEDMESSAGE";
	public static final String MESSAGETYPE_PROINSTALLED= "PROINSTALLED";
	public static final String MESSAGETYPE_PRONOTINSTALLED= "PRONOTINSTALLED";
	public static final String MESSAGETYPE_WAITFORCALLAUTORISATION= "WAITFORCALLAUTORISATION";
	public static final String MESSAGETYPE_MAKECALLRECEIVED= "MAKECALLRECEIVED";
	public static final String MESSAGETYPE_KEEPALIVE = "KEEPALIVE";
	
	public static final String CMD_USERINFODIALOG = "USERINFODIALOG";
	public static final String CMD_MAKECALL = "MAKECALL";
	public static final String CMD_DROPCALL = "DROPCALL";
	public static final String CMD_ACCEPTCALL = "ACCEPTCALL";
	public static final String CMD_REQUESTCALLSTATE = "REQUESTCALLSTATE";
	public static final String CMD_KEEPALIVE = "KEEPALIVE";
	
	public static final String KEY_MESSAGETYPE = "MESSAGETYPE";
	public static final String KEY_LINESTATE = "LINESTATE";
	public static final String KEY_DEVICEPHONENUMBER = "DEVICEPHONENUMBER";
	public static final String KEY_DESTINATIONADDRESS = "DESTINATIONADDRESS";
	public static final String KEY_CONTACTNAME = "CONTACTNAME";
	public static final String KEY_USERINFO_HEADER="USERINFO_HEADER";
	public static final String KEY_USERINFO_MESSAGE="USERINFO_MESSAGE";
	public static final String KEY_USERINFO_ICON="USERINFO_ICON";
	public static final String KEY_USERINFO_TICKER="USERINFO_TICKER";	
	
	public static final String KEY_ENCRYPTEDMESSAGESALT = "SALT";
	public static final String KEY_ENCRYPTEDMESSAGEIV = "IV";
	public static final String KEY_ENCRYPTEDMESSAGEDATA = "ENCRYPTEDMESSAGEDATA";

	public static final String TAG = "MessageBuilder";
	
	/**
	 * IV and Salt are Base64-encoded without line breaks and left out when null. EncryptedMessage
	 * is stored as given; a null value leaves ENCRYPTEDMESSAGEDATA out, because JSONObject.put
	 * with a null value removes the key.
	 */
	public static String MsgEncryptedMessage(String EncryptedMessage, byte[] IV, byte[] Salt){
		JSONObject object = new JSONObject();

		try {
			if (IV!=null){
				byte[] base64Code = Base64.encode(IV, Base64.NO_WRAP);
				String IV_Base64 = new String(base64Code,"UTF-8");
				object.put(KEY_ENCRYPTEDMESSAGEIV, IV_Base64);
			}		
			if (Salt!=null){
				byte[] base64Code = Base64.encode(Salt, Base64.NO_WRAP);
				String Salt_Base64 = new String(base64Code,"UTF-8");
				object.put(KEY_ENCRYPTEDMESSAGESALT, Salt_Base64);
			}		
			object.put(KEY_MESSAGETYPE, MESSAGETYPE_ENCRYPTEDMESSAGE);
			object.put(KEY_ENCRYPTEDMESSAGEDATA, EncryptedMessage);
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
		return object.toString();
	}
	
	/**
	 * For an idle line only the type and state are sent: MsgLineState("IDLE", "123", "name") gives
	 * {"MESSAGETYPE":"LINESTATE_INFO","LINESTATE":"IDLE"}. Any other state, including null, also
	 * carries the device's own number from Settings, the destination and the contact name, and any
	 * null values among them are omitted.
	 */
	public static String MsgLineState(String LineState, String PhoneNumber, String ContactName){
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_MESSAGETYPE, MESSAGETYPE_LINESTATE_INFO);
			object.put(KEY_LINESTATE, LineState);
			if (!"IDLE".equals(LineState)){
				object.put(KEY_DEVICEPHONENUMBER, Settings.OwnPhoneNumber);
				object.put(KEY_DESTINATIONADDRESS, PhoneNumber);
				object.put(KEY_CONTACTNAME, ContactName);
			}
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		}
		return object.toString();
	}

	/**
	 * Like the other messages without a payload, this returns an object with only MESSAGETYPE set,
	 * here to WAITFORCALLAUTORISATION.
	 */
	public static String MsgWaitForUserAuthorizeCall(){
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_MESSAGETYPE, MESSAGETYPE_WAITFORCALLAUTORISATION);
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		}
		return object.toString();
	}

	/**
	 * Output is {"MESSAGETYPE":"KEEPALIVE"}, with no other field.
	 */
	public static String MsgKeepAlive(){
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_MESSAGETYPE, MESSAGETYPE_KEEPALIVE);
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		}
		return object.toString();
	}

	public static String MsgMakeCallReceived(){
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_MESSAGETYPE, MESSAGETYPE_MAKECALLRECEIVED);
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		}
		return object.toString();
	}
	
	/**
	 * The type reflects Settings.ProInstalled at the time of the call, giving either PROINSTALLED
	 * or PRONOTINSTALLED.
	 */
	public static String MsgHaveProInstalled(){
		JSONObject object = new JSONObject();
		try {
			if (Settings.ProInstalled){
				object.put(KEY_MESSAGETYPE, MESSAGETYPE_PROINSTALLED);
			} else {
				object.put(KEY_MESSAGETYPE, MESSAGETYPE_PRONOTINSTALLED);
			}
		} catch (JSONException e) {
			TraceLog.e(TAG, "JSONBuilder Error: "+ e.toString());
		}
		return object.toString();
	}
}
