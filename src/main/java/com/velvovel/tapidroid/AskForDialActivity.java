/*
 * Asks the user to confirm, and optionally edit, a phone number before a call is placed, and can
 * be started from any context. AskForDial starts this activity with the number as an extra.
 * onCreate builds a non-cancelable dialog from it. Accept places the call through
 * CommonUtilities.MakeCall, and cancel calls TelephonyBroadcastReceiver.BroadcastTelephonyState. A
 * local DROPCALLINFO broadcast dismisses the dialog and finishes the activity. The dialog is kept
 * in a static field so that the receiver can reach it.
 */
package com.velvovel.tapidroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class AskForDialActivity extends Activity {

	private final String TAG = AskForDialActivity.class.getSimpleName();
	/**
	 * Static and replaced on each onCreate that builds a dialog, so it holds the most recently
	 * created dialog, not one per activity instance.
	 */
	private static AlertDialog alertDialog = null;
	
	/**
	 * InlinedApi is suppressed because FLAG_ACTIVITY_CLEAR_TASK below exists only from API 11. On
	 * older versions the code only logs a message and still sets the flag.
	 */
	@SuppressLint("InlinedApi")
	public static void AskForDial(Context context, String PhoneNumber) {
		try
		{
			Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
			dialogIntent.setClass(context, AskForDialActivity.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				TraceLog.d("AskForDial", "Android SDK < 11!");
			}
			// FLAG_ACTIVITY_NEW_TASK is needed because the caller may be a service or receiver
			// rather than an activity. When no app activity is visible, CLEAR_TASK is added as
			// well, so the task is emptied and this dialog is the only thing shown in it.
			if (CommonUtilities.activityVisible) {
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				  				  Intent.FLAG_ACTIVITY_CLEAR_TOP|
				  				  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                
			} else {
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
  				  				  Intent.FLAG_ACTIVITY_CLEAR_TOP|
  				  				  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|
  				  				  Intent.FLAG_ACTIVITY_CLEAR_TASK);
				
			}
			
			// Read back in onCreate under the same key; onCreate builds no dialog when the intent
			// has no extras.
			dialogIntent.putExtra("PhoneNumber", PhoneNumber);
			context.startActivity(dialogIntent);
		}
		catch(Exception e)
		{
			// Any failure to start the activity is only logged, so no dialog appears and no call
			// is placed.
			TraceLog.e("AskForDial", e.toString());
		}
	}

	/**
	 * Register the StatusBroadcastReceiver with LocalBroadcastManager
	 */
	private void RegisterStatusBroadcastReceiver() {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velvovel.tapidroid.DROPCALLINFO");
		bManager.registerReceiver(callDroppedReceiver, intentFilter);
	}

	/**
	 * Unregister the StatusBroadcastReceiver.
	 */
	private void unRegisterStatusBroadcastReceiver() {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
		bManager.unregisterReceiver(callDroppedReceiver);
	}
	
	@Override
	public void onDestroy() {
		TraceLog.i(TAG, "onDestroy");
		unRegisterStatusBroadcastReceiver();
		super.onDestroy();
	}
	
	/**
	 * A Receiver that closes the dialog when a dropped call
	 * broadcast is received.
	 */
	private BroadcastReceiver callDroppedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			TraceLog.i(TAG, "Incoming Intent: " + intent.getAction());
			// The filter admits only this action, so this test passes for every broadcast the
			// receiver gets.
			if (intent.getAction().equals("com.velvovel.tapidroid.DROPCALLINFO")) {
				// The call has been dropped
				unRegisterStatusBroadcastReceiver();
				alertDialog.dismiss();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the dialog is built so that a dropped call closes the dialog while it
		// is showing. Accept, cancel and call drop each unregister before finishing, onDestroy in
		// every other case.
		RegisterStatusBroadcastReceiver();

		// The keyguard, show-when-locked and screen-on flags are added only up to API 10, so that
		// the dialog appears over a locked, dark screen on those versions.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String PhoneNumber = extras.getString("PhoneNumber");
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(getResources().getString(R.string.title_activity_ask_for_dial));
			// Not cancelable, so the back key cannot close the dialog; only accept, cancel or a
			// dropped call end it.
			alertBuilder.setCancelable(false);
			
			LayoutInflater factory = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialogView = factory.inflate(R.layout.askfordial_dialog, null);
			final EditText textPhoneNumber = (EditText) dialogView.findViewById(R.id.askfordial_phonenum);
			final CheckBox checkBoxDontShowAgain = (CheckBox) dialogView.findViewById(R.id.askfordial_showagain);

			textPhoneNumber.setText(PhoneNumber);
			// Moves the cursor to the end of the prefilled number so the user can append or delete
			// digits directly.
			textPhoneNumber.setSelection(textPhoneNumber.getText().length());
			alertBuilder.setView(dialogView);

			alertBuilder.setPositiveButton(getResources().getString(R.string.askfordial_accept), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A ticked box sets AuthorizeCallRequest to false and persists it before the
					// call is made.
					if (checkBoxDontShowAgain.isChecked()) {
						Settings.AuthorizeCallRequest = false;
						Settings.Save(AskForDialActivity.this);
					}
					// Dials the text as it stands in the field, including any edits, not the
					// number originally passed in.
					CommonUtilities.MakeCall(AskForDialActivity.this, textPhoneNumber.getText().toString());
					unRegisterStatusBroadcastReceiver();
					finish();
				}
			});
			alertBuilder.setNegativeButton(getResources().getString(R.string.askfordial_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel places no call and only calls
					// TelephonyBroadcastReceiver.BroadcastTelephonyState before closing.
					TelephonyBroadcastReceiver.BroadcastTelephonyState(AskForDialActivity.this);
					unRegisterStatusBroadcastReceiver();
					finish();
				}
			});
			
			alertDialog = alertBuilder.create();
			alertDialog.show();
			// The soft keyboard is forced visible only when the number field actually took focus.
			if (textPhoneNumber.requestFocus()) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			
			// AlertDialog returns its buttons only after show(), so this lookup must stay after
			// the show call above.
			final Button acceptButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// The accept button starts disabled when the passed number is empty, e.g. "" gives
			// length 0, so it is disabled.
			acceptButton.setEnabled(PhoneNumber.length() > 0);
	    
			textPhoneNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// This runs after every edit. Deleting the last digit disables accept, and
					// typing one digit enables it again.
					String number = textPhoneNumber.getText().toString();
					if (number.length() > 0)  {
						acceptButton.setEnabled(true);
					} else {
						acceptButton.setEnabled(false);
					}
				}
			});
	             	              
		}
	}
	
}
