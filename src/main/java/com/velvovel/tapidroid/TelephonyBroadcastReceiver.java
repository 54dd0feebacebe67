/*
 * Tracks the phone's call state from system telephony broadcasts and shares it with the rest of
 * the app. onReceive maps each PHONE_STATE or NEW_OUTGOING_CALL intent onto the app's own line
 * states (IDLE, OFFERING, OFFHOOK_INCOMING, OFFHOOK_OUTGOING) and keeps the result in static
 * fields. It then persists state and number with SaveState and announces them with
 * BroadcastTelephonyState. When the line goes off-hook, the stored copy is read back to recover
 * the number and whether the call was offered as incoming.
 */
package com.velvovel.tapidroid;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class TelephonyBroadcastReceiver extends BroadcastReceiver{

	private static String TAG = "TelephonyBroadcastReceiver";  

	private static final String CALL_ACTION_PHONE_STATE = "android.intent.action.PHONE_STATE"; 
	private static final String CALL_ACTION_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL"; 

	/**
	 * Set by a ringing event and cleared on idle; being static, it starts out false again whenever
	 * the process is recreated between events.
	 */
	private static boolean isIncoming = false;
	/**
	 * Last computed line state and number; the two getters below overwrite them from preferences,
	 * and BroadcastTelephonyState sends whatever they hold at that moment.
	 */
	private static String CurrentStateString =TelephonyManager.EXTRA_STATE_IDLE;
	private static String ConnectedPhoneNumber = "";
	
	public static final String PHONE_STATE_IDLE ="IDLE";
	public static final String PHONE_STATE_OFFHOOK_INCOMING ="OFFHOOK_INCOMING";
	public static final String PHONE_STATE_OFFHOOK_OUTGOING ="OFFHOOK_OUTGOING";
	public static final String PHONE_STATE_OFFERING ="OFFERING";
	public static final String LINE_CALLORIGIN_OUTBOUND ="LINE_CALLORIGIN_OUTBOUND";
	public static final String LINE_CALLORIGIN_EXTERNAL="LINE_CALLORIGIN_EXTERNAL";
	public static final String INTENT_TELEPHONYSTATUS="com.velvovel.tapidroid.UPDATETELEPHONSTATUS";
	public final static String EXTRA_PHONENUMBER="PHONENUMBER";
	public final static String EXTRA_LINESTATE="LINESTATE";
	
	// persist current phone state in preferences
	public static void SaveState(Context context,String newState,String newPhoneNumber)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);  
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("CurrentPhoneState", newState );
		editor.putString("ConnectedPhoneNumber", newPhoneNumber );
		// commit writes synchronously, so the new values are stored before onReceive goes on to
		// broadcast them.
		editor.commit();
		
	}

	//Returns the current line state
	public static String getCurrentLineState(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Side effect: the static state is replaced by the stored value, which falls back to
		// "IDLE" when nothing has been saved yet.
		CurrentStateString = prefs.getString("CurrentPhoneState", "IDLE");

		return CurrentStateString;
	}

	//Returns the current phone number
	public static String getCurrentPhoneNumber(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		ConnectedPhoneNumber= prefs.getString("ConnectedPhoneNumber", "");
		return ConnectedPhoneNumber;
	}

	//Returns the display name of a contactperson by phone number
	public static String getContactDisplayNameByNumber(Context mContext,String number) {
		// An empty number short-circuits to an empty name, while a number with no matching contact
		// yields "?".
		if (number.equals(""))
			return "";
		String name = "?";
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor cursor=null;
		try
		{
		   ContentResolver contentResolver=mContext.getContentResolver();
       cursor = contentResolver.query(contactUri,
			new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null,
			null, null);

		if (cursor !=null && cursor.getCount() > 0) {
			// Only the first matching row is read when several contacts share the number.
			cursor.moveToNext();
			name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		}
		finally {
		  // The cursor is closed even when the query or the column read throws.
		  if (cursor != null) 
		  {
		     cursor.close();
		  }
		}
		return name;
	}

	/**
	 * Sends the static fields, not the stored preferences, through LocalBroadcastManager, so only
	 * receivers registered with it inside this app get the update; any failure is logged and
	 * swallowed.
	 */
	public static void BroadcastTelephonyState(Context context)
	{
		try
		{
			Intent StatusIntent = new Intent(INTENT_TELEPHONYSTATUS);
			StatusIntent.putExtra(EXTRA_PHONENUMBER, ConnectedPhoneNumber);
			StatusIntent.putExtra(EXTRA_LINESTATE, CurrentStateString);
			LocalBroadcastManager.getInstance(context).sendBroadcast(StatusIntent);

		}
		catch (Exception ex)
		{
			TraceLog.e(TAG, "BroadcastTelephonyState: " + ex.toString());
		}
	}



	public void onReceive(Context context, Intent intent) 
	{  
		try 
		{   
			// Get Bundle object contained in the intent passed in
			Bundle bundle = intent.getExtras();

			// An intent without extras is ignored entirely: nothing is saved or broadcast.
			if (bundle != null)
			{
				if (intent.getAction().equalsIgnoreCase(CALL_ACTION_PHONE_STATE))
				{
					String state=bundle.getString(TelephonyManager.EXTRA_STATE);
					
					TraceLog.i(TAG, "New State: " + state);
					if(state!=null)
					{
						if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
						{
							// We have a new ringing call
							String incomingNumber = bundle.getString("incoming_number");
							ConnectedPhoneNumber =incomingNumber;
							CurrentStateString = PHONE_STATE_OFFERING;
							isIncoming = true;
							TraceLog.i(TAG, "Offering call");
						}
						if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))
						{
							// We have a connection. The saved state stands in for the static one when
							// the process was started again after the call began ringing.
							ConnectedPhoneNumber = getCurrentPhoneNumber(context);
							// Short-circuit: the stored state is read only when isIncoming is
							// false, and that read overwrites CurrentStateString before it is
							// reassigned. Example: dialing out first saves OFFHOOK_OUTGOING
							// through the branch below, so the later OFFHOOK event finds
							// isIncoming false and no stored OFFERING, and keeps the call
							// outgoing.
							if (isIncoming || PHONE_STATE_OFFERING.equals(getCurrentLineState(context)))
							{
								CurrentStateString = PHONE_STATE_OFFHOOK_INCOMING;
							}
							else
							{
								CurrentStateString = PHONE_STATE_OFFHOOK_OUTGOING;
							}

						}
						// Idle resets all three fields, so the next call starts from a clean
						// state.
						if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
						{
							CurrentStateString = PHONE_STATE_IDLE;
							isIncoming = false;
							ConnectedPhoneNumber="";
						}
					}
				}

				// Checked independently of PHONE_STATE; it sets outgoing off-hook and the dialed
				// number before the platform reports OFFHOOK, and leaves isIncoming untouched.
				if (intent.getAction().equalsIgnoreCase(CALL_ACTION_OUTGOING_CALL))
				{	
					// We have a new outgoing call
					TraceLog.i(TAG, "Action: " + intent.getAction());
					String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
					ConnectedPhoneNumber =number;
					CurrentStateString =  PHONE_STATE_OFFHOOK_OUTGOING;
					TraceLog.i(TAG, "Outgoing call");
				}  

				TraceLog.i(TAG, "NEW PHONESTATE: " + CurrentStateString +  " ---------------------------------------------------");
				// Every intent with extras reaches this point, even one whose state matched no
				// branch, in which case the current values are saved and sent again unchanged.
				SaveState(context,CurrentStateString,ConnectedPhoneNumber);
				BroadcastTelephonyState(context);

			}
		} 
		catch (Exception ex)
		{

			// Any exception drops the event; statics changed before the failure stay changed but
			// are neither saved nor broadcast.
			TraceLog.e(TAG, "TelephonyBroadcastReceiver: Error: " + ex.toString());
		}


	}    

}
