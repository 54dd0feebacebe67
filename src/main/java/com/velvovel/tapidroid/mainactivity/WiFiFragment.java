/*
 * Shows the current WiFi connection (status, SSID, IP address, hostname) and a list of WiFi users
 * taken from KeepInForegroundService. It refreshes both whenever the app's local connection-status
 * broadcast arrives. onCreateView builds the views and the adapter, registers the receiver and
 * fills the values once, and onDestroyView unregisters the receiver. The button opens the system
 * WiFi network picker.
 */
package com.velvovel.tapidroid.mainactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovel.tapidroid.CommonUtilities;
import com.velvovel.tapidroid.KeepInForegroundService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.TraceLog;

import java.util.ArrayList;

public class WiFiFragment extends Fragment  {

	
	// Public constants
	public static final String UPDATE_MAINVIEW_CONNECTIONSTATUS = "com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS";

	private String TAG = "WiFiFragment";
	View rootView;
	ListView listViewWiFiUser;
	/**
	 * The adapter reads from this list object, so notifyDataSetChanged redraws whatever the list
	 * holds at that moment.
	 */
	ArrayList<String> userList;
	Button buttonSettings;
	TextView textViewSSID;
	TextView textViewIPAddress;
	TextView textViewHostname;
	TextView textViewStatus;
	
	private ArrayAdapter<String> listAdapter;

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi, container, false);
         
        
        listViewWiFiUser = (ListView) rootView.findViewById(R.id.listViewWiFiUserList);
        // The empty_list_item view is shown in place of the list while it has no rows.
        listViewWiFiUser.setEmptyView(rootView.findViewById(R.id.empty_list_item));

        userList  = KeepInForegroundService.GetWiFiUserList();

        listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.wifi_uselistitem, R.id.wifiuseritem_ip, userList);
        listViewWiFiUser.setAdapter(listAdapter);


		textViewStatus = (TextView)rootView.findViewById(R.id.TextViewWiFi_Status);
		textViewSSID = (TextView)rootView.findViewById(R.id.TextViewWiFi_SSID);
		textViewIPAddress = (TextView)rootView.findViewById(R.id.TextViewWiFi_IPAddress);
		textViewHostname = (TextView)rootView.findViewById(R.id.TextViewWiFi_Hostname);
         
        
        buttonSettings = (Button)rootView.findViewById(R.id.buttonEnableWiFi);
         
        buttonSettings.setOnClickListener(new View.OnClickListener() {
    	    public void onClick(View v) {
    	    	// Open the system WiFi network picker
    	    	startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    	    }   
    	  });
        
        
		// Registered before the first UpdateDisplayValues, so a status broadcast sent while the
		// view exists triggers a refresh.
		RegisterStatusBroadcastReceiver();
		    
		
		UpdateDisplayValues();
        

        return rootView;
    }
	
	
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

	
	
	private BroadcastReceiver status_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TraceLog.d(TAG, "Incoming Intent: " + intent.getAction());
			
			if (intent.getAction().equals(UPDATE_MAINVIEW_CONNECTIONSTATUS)) {
				TraceLog.d(TAG, "Statusupdate-Info received");
				
				UpdateDisplayValues();
				// Text values are refreshed first, then the user list is redrawn from userList.
				listAdapter.notifyDataSetChanged();
			}

		}
	};
	
	
	/**
	 * Does nothing while the fragment is detached or before its views exist. When connected, the
	 * status shows the sleep-mode text if Settings.SleepMode is set, otherwise the connected text,
	 * followed by the SSID, IP and hostname. When disconnected, every field shows a disconnected
	 * string, and the hostname reuses the SSID one.
	 */
	void UpdateDisplayValues(){
		if(getActivity() != null)
			if(textViewIPAddress != null)
				if (CommonUtilities.getWiFiConnected(getActivity())) {
					
					if(Settings.SleepMode)
						textViewStatus.setText(getActivity().getString(R.string.main_WiFi_StatusSleepMode));
					else
						textViewStatus.setText(getActivity().getString(R.string.main_WiFi_StatusConnected));
					
					textViewSSID.setText(CommonUtilities.getSSID(getActivity()));				
					textViewIPAddress.setText(CommonUtilities.getIPAddrString(getActivity()));
					textViewHostname.setText(CommonUtilities.getHostname(getActivity().getString(R.string.main_WiFi_UnknownHostname)));
					
				}else{
					textViewStatus.setText(getActivity().getString(R.string.main_WiFi_StatusDisconnected));
					textViewSSID.setText(getActivity().getString(R.string.main_WiFi_SSID_StatusDisconnected));				
					textViewHostname.setText(getActivity().getString(R.string.main_WiFi_SSID_StatusDisconnected));
					textViewIPAddress.setText(getText(R.string.main_WiFi_IP_StatusDisconnected));
				}
	}
	
}
