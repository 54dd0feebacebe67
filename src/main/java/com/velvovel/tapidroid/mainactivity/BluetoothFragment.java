/*
 * Shows the Bluetooth status and MAC address on the main screen, and its button opens the system
 * Bluetooth settings. The labels are refreshed when the view is created and whenever a local
 * UPDATE_MAINVIEW_CONNECTIONSTATUS broadcast arrives. The receiver is registered in onCreateView
 * and unregistered in onDestroyView, so it lives only as long as the view. The values come from
 * Settings.SleepMode, KeepInForegroundService and CommonUtilities.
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
import android.widget.Button;
import android.widget.TextView;

import com.velvovel.tapidroid.CommonUtilities;
import com.velvovel.tapidroid.KeepInForegroundService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.TraceLog;

public class BluetoothFragment extends Fragment {

	private String TAG = "BluetoothFragment";

	TextView textViewStatus;
	TextView textViewMAC;
	/**
	 * CloudFragment declares the same action string, so one broadcast refreshes both fragments.
	 */
	public static final String UPDATE_MAINVIEW_CONNECTIONSTATUS = "com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS";
	
	public BluetoothFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bluetooth,
				container, false);

		Button button = (Button) rootView
				.findViewById(R.id.buttonEnableBluetooth);

		textViewStatus = (TextView)rootView.findViewById(R.id.TextViewBluetooth_Status);
		textViewMAC = (TextView)rootView.findViewById(R.id.TextViewBluetooth_MAC);
		
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// open the system Bluetooth settings
				Intent intentOpenBluetoothSettings = new Intent();
				intentOpenBluetoothSettings
						.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intentOpenBluetoothSettings);

			}
		});
		
		RegisterStatusBroadcastReceiver();

		UpdateDisplayValues();
		
		return rootView;
	}
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so the receiver can update the views
	 * directly.
	 */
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
	 * Picks the labels as follows. If Bluetooth is available and sleep mode is on, it shows the
	 * sleep text. If it is available and sleep mode is off, it shows connected or available,
	 * depending on KeepInForegroundService, together with the device MAC. In every other case it
	 * shows unavailable and the disabled MAC text.
	 */
	void UpdateDisplayValues()
	{
		FragmentActivity activity = this.getActivity();
		
		// getActivity() returns null once the fragment is detached. In that case a late broadcast
		// leaves the views untouched.
		if (activity != null)
		{
			if( textViewMAC != null && CommonUtilities.getBluetoothAvailable())
			{
				if( Settings.SleepMode )
				{
					textViewStatus.setText(this.getString(R.string.main_Bluetooth_StatusSleepMode));
					textViewMAC.setText(R.string.main_Bluetooth_MacOnDisabled);
				}
				else
				{
					if( KeepInForegroundService.GetBluetoothUserConnected() )
					{
						textViewStatus.setText(this.getString(R.string.main_Bluetooth_StatusConnected));
					}
					else
					{
						textViewStatus.setText(this.getString(R.string.main_Bluetooth_StatusAvailable));
					}

					textViewMAC.setText(CommonUtilities.getBluetoothMACAddress());
				}
			}
			else
			{
				textViewStatus.setText(this.getString(R.string.main_Bluetooth_StatusUnavailable));
				textViewMAC.setText(this.getText(R.string.main_Bluetooth_MacOnDisabled));
			}
		}
	}	
}
