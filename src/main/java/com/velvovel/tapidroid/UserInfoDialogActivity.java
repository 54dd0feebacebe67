/*
 * Shows a short information message as a modal dialog, started from outside any activity.
 * ShowUserInfoDialog packs the texts into an intent and starts this activity. onCreate builds a
 * non-cancelable AlertDialog from the Header and Text extras, and its OK button finishes the
 * activity. The last shown dialog is kept in a static field for outside access.
 */
package com.velvovel.tapidroid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

public class UserInfoDialogActivity extends Activity {

	private static String TAG = "UserInfoDialogActivity";
	/**
	 * Set in onCreate each time a dialog is shown.
	 */
	private static AlertDialog alertDialog  =null;


	public static AlertDialog getAlertDialog() {
		return alertDialog;
	}

	public static void setAlertDialog(AlertDialog alertDialog) {
		UserInfoDialogActivity.alertDialog = alertDialog;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void ShowUserInfoDialog(Context context, String Header, String Ticker, String Text,String IconName)
	{


		try
		{

			Intent dialogIntent = new Intent(Intent.ACTION_MAIN);
			dialogIntent.setClass(context, UserInfoDialogActivity.class);


			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			{
				TraceLog.d("AskForDial", "Android SDK < 11!");
		
			}

			 
			// NEW_TASK lets callers such as receivers or services start an activity from a
			// non-activity context; when the app's activity is not visible, CLEAR_TASK also clears
			// the target task so the dialog stands on its own.
			if (CommonUtilities.activityVisible==true)
			{
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
			}
			else
			{
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			dialogIntent.putExtra("Header", Header);
			dialogIntent.putExtra("Ticker", Ticker);
			dialogIntent.putExtra("Text", Text);
			dialogIntent.putExtra("IconName", IconName);


			context.startActivity(dialogIntent);
		}
		catch (Exception e)
		{

			TraceLog.e("AskForDial", e.toString());
		}

	}
	@Override
	public void onDestroy()
	{
		TraceLog.i(TAG, "onDestroy");
		super.onDestroy();   
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On API 10 and below, the window dismisses the keyguard, shows over the lock screen and
		// turns the screen on.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}


		Bundle extras=getIntent().getExtras();
		if (extras != null)
		{
			final String Header=extras.getString("Header");
			final String Text=extras.getString("Text");


			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(Header);
			alert.setMessage(Text);
			alert.setIcon(R.drawable.ic_statusbaricon_large);


			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					
					finish();
	                
				}
			});



			// Back cannot close the dialog, so OK is the only way out and it always finishes the
			// activity.
			alert.setCancelable(false);


			try
			{
				AlertDialog dialog = alert.create();
				dialog.show();

				UserInfoDialogActivity.setAlertDialog(dialog);
				// The message view is looked up only after show, because the dialog builds its
				// content then.
				TextView txt = (TextView) dialog.findViewById(android.R.id.message);
				txt.setTextSize(14);

			}
			catch (Exception ex)
			{
				Log.e(TAG, "UserInfoDialog: " + ex.toString());
			}
		}
	}
	

}
