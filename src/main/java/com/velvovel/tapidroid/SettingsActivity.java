/*
 * Shows the preference screen from R.xml.prefs and mirrors each edit into the static Settings
 * fields. Every listener copies the new value into Settings and then calls Settings.Save, which
 * rewrites all settings together. Each listener returns true so the preference accepts the change.
 * The phone number is cleaned before it is stored, and falls back to the device's own number when
 * nothing is left. Turning push on or off also restarts the required services. When the screen
 * pauses or stops, the application status is broadcast.
 */
package com.velvovel.tapidroid;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	static final String TAG = "SettingsActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		
		// The keys looked up here are the same names Settings uses for its SharedPreferences
		// entries.
		final EditTextPreference ownPhoneNumberEditTextPreference = (EditTextPreference) findPreference("OwnPhoneNumber");
		// An empty number is filled in from the device before it is shown. This changes only the
		// static field; the stored value is not updated until the next Save.
		if (Settings.OwnPhoneNumber.equals("")) {
			Settings.OwnPhoneNumber = CommonUtilities.getOwnPhoneNumber(SettingsActivity.this);
		}
		ownPhoneNumberEditTextPreference.setSummary(Settings.OwnPhoneNumber);
		ownPhoneNumberEditTextPreference.setText(Settings.OwnPhoneNumber);
		ownPhoneNumberEditTextPreference.setDialogTitle("Phone Number");
		
		ownPhoneNumberEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// CleanPhoneNumber filters the raw input. If filtering leaves an empty string, the
	        	// device's own number is used instead.
	        	String filteredPhoneNumber = CommonUtilities.CleanPhoneNumber((String) newValue);
	        	if (filteredPhoneNumber.equals("")) {
	        		filteredPhoneNumber = CommonUtilities.getOwnPhoneNumber(SettingsActivity.this);
	        	}
	        	// Settings is updated before Save, because Save writes the static fields and not
	        	// the preference's value.
	        	Settings.OwnPhoneNumber = filteredPhoneNumber;
				Settings.Save(SettingsActivity.this);
				EditTextPreference numberPref = (EditTextPreference) preference;
				numberPref.setSummary(Settings.OwnPhoneNumber);
				numberPref.setText(Settings.OwnPhoneNumber);
	            // Returning true lets the preference accept the new value; returning false would
	            // reject it.
	            return true;
	         }
	     });
		
		final CheckBoxPreference checkboxAutostart= (CheckBoxPreference) getPreferenceManager().findPreference("Autostart");
		checkboxAutostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	 			// For a CheckBoxPreference, newValue is a Boolean holding the box's new state, and
	 			// this cast relies on that.
	 			Settings.Autostart = (Boolean)newValue;
				Settings.Save(SettingsActivity.this);
	            return true;
	         }
	     });
		
		final CheckBoxPreference checkboxAuthorizeCallRequest = (CheckBoxPreference) getPreferenceManager().findPreference("AuthorizeCallRequest");
		checkboxAuthorizeCallRequest.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	 			Settings.AuthorizeCallRequest = (Boolean)newValue;
				Settings.Save(SettingsActivity.this);
	            return true;
	         }
	     });
		
		final CheckBoxPreference checkboxShowPIN= (CheckBoxPreference) getPreferenceManager().findPreference("ShowPIN");
		checkboxShowPIN.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	 			Settings.ShowPIN = (Boolean)newValue;
				Settings.Save(SettingsActivity.this);
	            return true;
	         }
	     });
		
		final CheckBoxPreference checkboxPushActiv= (CheckBoxPreference) getPreferenceManager().findPreference("ActivatePushNotificationService");
		checkboxPushActiv.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	 			Settings.ActivatePushNotificationService = (Boolean)newValue;
				Settings.Save(SettingsActivity.this);
				// Called after the flag is changed and saved, so starting the services sees the
				// new value.
				ApplicationManager.startRequiredServices(SettingsActivity.this);
	            return true;
	         }
	     });
		
		final CheckBoxPreference checkboxActivateLog = (CheckBoxPreference) getPreferenceManager().findPreference("ActivateLog");
		// The summary shows the log path only while logging is on. The listener below sets the
		// same texts again whenever the box changes.
		if (Settings.ActivateLog) {
    		checkboxActivateLog.setSummary("Logfile: /sdcard/AndroidTapi/AndroidTapi.log");
    	} else {
    		checkboxActivateLog.setSummary("Log to File disabled");
    	}
		checkboxActivateLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	         public boolean onPreferenceChange(Preference preference, Object newValue) {
	 			Settings.ActivateLog = (Boolean)newValue;
	 			// newValue is the box's state after the change, so the summary follows it before
	 			// the save.
	 			if (Settings.ActivateLog) {
	 	    		checkboxActivateLog.setSummary("Logfile: /sdcard/AndroidTapi/AndroidTapi.log");
	 	    	} else {
	 	    		checkboxActivateLog.setSummary("Log to File disabled");
	 	    	}
				Settings.Save(SettingsActivity.this);
	            return true;
	         }
	     });
		
	}
	
	
	@Override
	public void onPause() {
		TraceLog.i(TAG, "onPause");
		// Both onPause and onStop send the status, so it goes out when the screen leaves the
		// foreground and again when it is hidden.
		ApplicationManager.broadcastApplicationStatus(SettingsActivity.this);
		super.onPause();
	}
	
	@Override
	public void onStop() {
		TraceLog.i(TAG, "onStop");
		ApplicationManager.broadcastApplicationStatus(SettingsActivity.this);
		super.onStop();
	}
	    
}
