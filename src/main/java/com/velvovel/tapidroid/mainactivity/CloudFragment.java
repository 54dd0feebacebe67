/*
 * Shows the cloud account ID and the push-service status on the main screen. The labels are
 * refreshed when the view is created and on every local UPDATE_MAINVIEW_CONNECTIONSTATUS
 * broadcast. The receiver is registered in onCreateView and unregistered in onDestroyView. The
 * text is chosen from Settings and StateConstants flags.
 */
package com.velvovel.tapidroid.mainactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovel.tapidroid.CommonUtilities;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.StateConstants;
import com.velvovel.tapidroid.TraceLog;

public class CloudFragment extends Fragment {

	private String TAG = "CloudFragment";

	View rootView;
	TextView textViewStatus;
	TextView textViewID;
	/**
	 * BluetoothFragment declares the same string, so one status broadcast refreshes both
	 * fragments.
	 */
	public static final String UPDATE_MAINVIEW_CONNECTIONSTATUS = "com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS";
	
	public CloudFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cloud,
				container, false);

		textViewStatus = (TextView)rootView.findViewById(R.id.TextViewCloud_Status);
		textViewID = (TextView)rootView.findViewById(R.id.TextViewCloud_ID);
		
		RegisterStatusBroadcastReceiver();
		
		UpdateDisplayValues();
		
		return rootView;
	}
	
	private BroadcastReceiver status_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TraceLog.d(TAG, "Incoming Intent: " + intent.getAction());

			if (intent.getAction().equals(UPDATE_MAINVIEW_CONNECTIONSTATUS)) {
				TraceLog.d(TAG, "Statusupdate-Info received");
				
				UpdateDisplayValues();
			}
		}
	};

	private void RegisterStatusBroadcastReceiver() {
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_MAINVIEW_CONNECTIONSTATUS);
		bManager.registerReceiver(status_BroadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroyView() {
		// The view registers the receiver again when it is created again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(status_BroadcastReceiver);
		super.onDestroyView();
	}
	
	/**
	 * The account ID is written first, and the status branches below may replace it. The push
	 * service being disabled takes precedence over sleep mode, sleep mode takes precedence over
	 * the internet check, and only a connected device goes on to check initialization and the
	 * account ID.
	 */
	void UpdateDisplayValues()
	{
		FragmentActivity activity = this.getActivity();
		
		if (activity != null)
		{
			if (textViewID != null)
			{
				String DisplayID = Settings.AccountID;
				// show a 9-digit account id in groups of three
				if( Settings.AccountID.length() == 9 )
				{
					// For example, "123456789" is shown as "123 456 789", while an ID of any other
					// length is shown unchanged.
					DisplayID = Settings.AccountID.substring(0,3) + " " +
								Settings.AccountID.substring(3,6) + " " +
								Settings.AccountID.substring(6,9);
				}
				
				textViewID.setText( DisplayID );
				if( Settings.ActivatePushNotificationService )
				{
					if( Settings.SleepMode )
					{
						textViewStatus.setText(this.getActivity().getText(R.string.main_Cloud_StatusSleepMode ));
						textViewID.setText(this.getText(R.string.main_Cloud_IdOnDisabled));
					}
					else
					{
						if( StateConstants.isConnectedToInternet )
						{
							if( StateConstants.isInitializing )
							{
								// While initializing, only the ID label changes, so the status
								// label keeps whatever text it showed before.
								textViewID.setText(this.getText(R.string.main_label_cloudinit ));
							}
							else if( !CommonUtilities.isNullOrBlank( Settings.AccountID ) )
							{
								textViewStatus.setText(this.getActivity().getText(R.string.main_Cloud_StatusAvailable ));
							}
							else
							{
								// The device is connected but has no account ID yet, so the status
								// shows unavailable and the ID label shows the initialization
								// text.
								textViewStatus.setText(this.getActivity().getText(R.string.main_Cloud_StatusUnavailable));
								textViewID.setText(this.getText(R.string.init_gcm_id ));
							}
						}
						else 
						{
							textViewStatus.setText(this.getActivity().getText(R.string.main_Cloud_StatusUnavailable));
							textViewID.setText(this.getText(R.string.main_Cloud_IdOnDisabled));
						}
					}
				}
				else
				{
					textViewStatus.setText(this.getActivity().getText(R.string.main_Cloud_StatusDisabled));
					textViewID.setText(this.getText(R.string.main_Cloud_IdOnDisabled));
				}
			}		
		}
	}		
}
