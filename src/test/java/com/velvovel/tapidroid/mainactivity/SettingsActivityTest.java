/*
 * Checks that the settings screen, opened from the main activity's menu, writes each preference
 * change both to the static Settings fields and to storage. change() calls each preference's
 * listener directly, so only the listener's own handling is tested, not the UI around it. The
 * phone number is cleaned the same way as in the Home dialog. Turning push off stops the
 * keep-alive service, and the log switch rewrites its summary.
 */
package com.velvovel.tapidroid.mainactivity;

import static com.velvovel.tapidroid.TestDevice.storedSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.velvovel.tapidroid.GCMKeepAliveService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.SettingsActivity;
import com.velvovel.tapidroid.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Throws a NullPointerException if the preference has no change listener, so every key used
	 * here needs one set by the activity.
	 */
	static void change(Preference preference, Object newValue) {
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
	}

	@Test
	public void eachChangeLandsInSettingsAndStorage() {
		// Stored before the activity is built, so the summary starts with this number.
		storedSettings("OwnPhoneNumber", "+4930123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

		Preference number = settings.findPreference("OwnPhoneNumber");
		assertEquals("+4930123", number.getSummary());
		// "+49 (30) 777-1" loses its spaces, parentheses and dash to become "+49307771", which
		// also becomes the summary.
		change(number, "+49 (30) 777-1");
		assertEquals("+49307771", Settings.OwnPhoneNumber);
		assertEquals("+49307771", TestDevice.stored("OwnPhoneNumber"));
		assertEquals("+49307771", number.getSummary());

		String[] switches = { "Autostart", "AuthorizeCallRequest", "ShowPIN", "ActivatePushNotificationService" };
		for (String key : switches) {
			change(settings.findPreference(key), false);
			// Storage is expected to report booleans as the strings "true" and "false"; the key is
			// the failure message, naming the switch that broke.
			assertEquals(key, "false", TestDevice.stored(key));
		}
		assertEquals(false, Settings.Autostart);
		assertEquals(false, Settings.AuthorizeCallRequest);
		assertEquals(false, Settings.ShowPIN);
		assertEquals(false, Settings.ActivatePushNotificationService);
		// Switching push off must have stopped the keep-alive service.
		assertTrue(TestDevice.services(false).contains(GCMKeepAliveService.class.getName()));

		Preference log = settings.findPreference("ActivateLog");
		change(log, true);
		assertEquals(true, Settings.ActivateLog);
		assertEquals("true", TestDevice.stored("ActivateLog"));
		// The summary shows the log file path while logging is on, and a disabled text once it is
		// off.
		assertEquals("Logfile: /sdcard/AndroidTapi/AndroidTapi.log", log.getSummary());
		change(log, false);
		assertEquals("Log to File disabled", log.getSummary());
	}
}
