package com.velvovel.tapidroid;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothConnectivityManager extends BroadcastReceiver {

	/**
	 * Broadcast receiver to notify when Bluetooth connectivity changes.
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
		// Ignored in sleep mode. Otherwise the Bluetooth flag is refreshed and all services are
		// re-evaluated, which starts or stops the Bluetooth listener.
		Settings.Load(context);
    	if (!Settings.SleepMode) {
    		TraceLog.d(BluetoothConnectivityManager.class.getSimpleName(), "action: " + intent.getAction());
    	
    		updateBluetoothActiveState();
    		
    		// Start (or stop) the services
    		ApplicationManager.startRequiredServices(context);
    	}
    }
    
    /**
     * Store whether the device has Bluetooth and it is enabled.
     */
    public static void updateBluetoothActiveState() {
    	// getDefaultAdapter returns null when the device has no Bluetooth hardware; the flag is
    	// then false.
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// Is there Bluetooth on the device?
	
        if (null == bluetoothAdapter) {
    		StateConstants.isBluetoothEnabled = false;
    	} else {
            // Is bluetooth enabled?
            if (bluetoothAdapter.isEnabled()) {
            	StateConstants.isBluetoothEnabled = true;
 		            } else {
            	StateConstants.isBluetoothEnabled = false;
            }
    	}
    }

}
