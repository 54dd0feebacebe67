/*
 * Exercises the main activity's pages against a fixed device state: Wi-Fi connected, mobile data
 * off, Bluetooth on, plus a stored account, PIN, phone number and switches. Small helpers find the
 * fragment in the frame container, read its text views, click its rows or drawer entries, and take
 * the browser intent the activity started. Most tests change a device flag, a static field in
 * StateConstants or Settings, or a stored setting. They then call broadcastStatus() so the visible
 * page redraws before its text is compared. Because those statics outlive one test, connected()
 * sets isInitializing and the stored settings again before each test.
 */
package com.velvovel.tapidroid.mainactivity;

import static com.velvovel.tapidroid.TestDevice.broadcastStatus;
import static com.velvovel.tapidroid.TestDevice.idle;
import static com.velvovel.tapidroid.TestDevice.storedSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovel.tapidroid.AskForDialActivity;
import com.velvovel.tapidroid.KeepInForegroundService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.StateConstants;
import com.velvovel.tapidroid.TAPIServiceManager;
import com.velvovel.tapidroid.TestDevice;
import com.velvovel.tapidroid.WiFiProviderClientService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Built and resumed fresh by connected() for every test; all helpers below read from it.
	 */
	MainActivity main;

	/**
	 * Runs before every test and sets the addresses, SSID and settings the page assertions expect.
	 * Only then does it build the activity, so the first page drawn already reflects this state.
	 */
	@Before
	public void connected() throws Exception {
		TestDevice.wifi(true, "192.0.2.23", "Office");
		TestDevice.mobile(false);
		TestDevice.bluetooth(true);
		// A static flag shared across tests, so it is reset here. While it is true, the Home cloud
		// row shows the initializing label instead of the ID.
		StateConstants.isInitializing = false;
		// Keys and values alternate. The account ID 123456789 is expected back grouped in threes
		// as "123 456 789", and the PIN 135790 as "PIN: 135790" because ShowPIN is true.
		storedSettings("AccountID", "123456789", "AccountPWD", "135790", "OwnPhoneNumber", "+4930123",
				"ShowPIN", true, "ActivatePushNotificationService", true, "SleepMode", false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted work, so the Home fragment is attached and filled before any test looks at
		// it.
		idle();
	}

	/**
	 * Whatever fragment currently occupies the frame container; nothing is there until the first
	 * transaction has run, which is why connected() idles.
	 */
	Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
	 * if the shown page lacks that view.
	 */
	String text(int id) {
		return ((TextView) shown().getView().findViewById(id)).getText().toString();
	}

	/**
	 * Idles afterwards, because clicks that swap pages or open dialogs post their work.
	 */
	void click(int id) {
		shown().getView().findViewById(id).performClick();
		idle();
	}

	void drawerClick(int position) {
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		// No row view is passed, only the position as both position and id, so the click has to be
		// handled from the position alone.
		drawer.performItemClick(null, position, position);
		// Advances the clock 300 ms instead of a plain idle, so work the drawer posts with a delay
		// up to that long also runs before the test continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/**
	 * Takes the next queued started-activity intent off the shadow, so each call checks a
	 * different launch; it fails unless that intent is ACTION_VIEW.
	 */
	String nextBrowserUrl() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Each broadcastStatus() redraws Home from the current state. The cloud row shows the grouped
	 * ID, the initializing label while isInitializing is set, and the GCM-ID text once the account
	 * ID is empty. It shows the no-Internet text when offline, and the not-active text once push
	 * is switched off.
	 */
	@Test
	public void homeShowsEachLinkPinAndNumber() throws Exception {
		assertTrue(shown() instanceof HomeFragment);
		assertEquals("192.0.2.23", text(R.id.TextViewIPAddress));
		assertEquals("00:11:22:33:44:55", text(R.id.textViewBluetoothAddress));
		assertEquals("123 456 789", text(R.id.textViewCloudID));
		assertEquals("PIN: 135790", text(R.id.TextViewPIN));
		assertEquals("+4930123", text(R.id.TextViewPhoneNumber));
		// The sleep-mode banner stays hidden because connected() stored SleepMode false.
		assertEquals(View.GONE, shown().getView().findViewById(R.id.TextViewSleepMode).getVisibility());

		StateConstants.isInitializing = true;
		broadcastStatus();
		assertEquals(main.getString(R.string.main_label_cloudinit), text(R.id.textViewCloudID));

		StateConstants.isInitializing = false;
		// With ShowPIN false the PIN row is masked, and an empty stored number gives the no-number
		// text.
		storedSettings("AccountID", "", "ShowPIN", false, "OwnPhoneNumber", "");
		broadcastStatus();
		assertEquals(main.getString(R.string.init_gcm_id), text(R.id.textViewCloudID));
		assertEquals("******", text(R.id.TextViewPIN));
		assertEquals(main.getString(R.string.main_nophonenumber), text(R.id.TextViewPhoneNumber));

		TestDevice.wifi(false, "0.0.0.0", "");
		TestDevice.bluetooth(false);
		StateConstants.isConnectedToInternet = false;
		broadcastStatus();
		assertEquals(main.getString(R.string.main_noipaddress), text(R.id.TextViewIPAddress));
		assertEquals(main.getString(R.string.main_nobtaddress), text(R.id.textViewBluetoothAddress));
		assertEquals(main.getString(R.string.main_nointernetconnection), text(R.id.textViewCloudID));

		// Push off wins over the no-Internet text, since isConnectedToInternet is still false at
		// this point.
		storedSettings("ActivatePushNotificationService", false);
		broadcastStatus();
		assertEquals(main.getString(R.string.main_cloudnotactive), text(R.id.textViewCloudID));
	}

	/**
	 * Each connection row opens its page on the back stack, so onBackPressed returns to Home. The
	 * PIN and number rows open dialogs prefilled with the stored values, and Help starts a browser
	 * intent.
	 */
	@Test
	public void homeRowsOpenPagesDialogsAndHelp() {
		click(R.id.linearLayoutCloud);
		assertTrue(shown() instanceof CloudFragment);
		// Idles after going back, so the pop completes before the next click looks for its row on
		// Home.
		main.onBackPressed();
		idle();
		click(R.id.linearLayoutWiFi);
		assertTrue(shown() instanceof WiFiFragment);
		main.onBackPressed();
		idle();
		click(R.id.linearLayoutBluetooth);
		assertTrue(shown() instanceof BluetoothFragment);
		main.onBackPressed();
		idle();
		assertTrue(shown() instanceof HomeFragment);

		click(R.id.relativeLayoutPIN);
		// The dialog's whole custom view is an EditText holding the current value.
		assertEquals("135790", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		click(R.id.relativeLayoutPhoneNumber);
		assertEquals("+4930123", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		click(R.id.relativeLayoutHelp);
		assertEquals(main.getString(R.string.main_help_url), nextBrowserUrl());
	}

	/**
	 * Counts the local-broadcast receivers for an action by reading LocalBroadcastManager's
	 * private mActions map through reflection. An action with no entry counts as zero. This relies
	 * on the support library's internal field name.
	 */
	static int receivers(String action) {
		Map<?, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mActions");
		List<?> records = (List<?>) actions.get(action);
		return records == null ? 0 : records.size();
	}

	/**
	 * Visiting each page and coming back, or running an activity through its whole lifecycle, must
	 * leave the receiver count per action where it started; otherwise every visit would leave
	 * another listener behind.
	 */
	@Test
	public void pagesAndActivitiesStopListeningWhenTheyGo() {
		// This baseline already includes the receivers of the activity built in connected().
		int listening = receivers(MainActivity.UPDATE_MAINVIEW_CONNECTIONSTATUS);
		drawerClick(MainActivity.DrawerItemPosition.Cloud.getValue());
		drawerClick(MainActivity.DrawerItemPosition.WiFi.getValue());
		drawerClick(MainActivity.DrawerItemPosition.Bluetooth.getValue());
		drawerClick(MainActivity.DrawerItemPosition.Home.getValue());
		assertEquals(listening, receivers(MainActivity.UPDATE_MAINVIEW_CONNECTIONSTATUS));

		// The activity and its Home page
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		// A second activity, built and destroyed, must unregister everything it registered.
		assertEquals(listening, receivers(MainActivity.UPDATE_MAINVIEW_CONNECTIONSTATUS));

		// The dial-request activity listens for a drop-call action; after destroy, the count must
		// be back at the baseline.
		int waitingForDrop = receivers("com.velvovel.tapidroid.DROPCALLINFO");
		Robolectric.buildActivity(AskForDialActivity.class).setup().pause().stop().destroy();
		assertEquals(waitingForDrop, receivers("com.velvovel.tapidroid.DROPCALLINFO"));
	}

	/**
	 * Cloud status goes from available with the grouped ID, to unavailable with the disabled-ID
	 * text when offline, then sleep mode, then disabled once push is off, even while sleep mode is
	 * still set.
	 */
	@Test
	public void cloudPageShowsEachState() {
		drawerClick(MainActivity.DrawerItemPosition.Cloud.getValue());
		assertTrue(shown() instanceof CloudFragment);
		assertEquals(main.getString(R.string.main_Cloud_StatusAvailable), text(R.id.TextViewCloud_Status));
		assertEquals("123 456 789", text(R.id.TextViewCloud_ID));

		StateConstants.isConnectedToInternet = false;
		broadcastStatus();
		assertEquals(main.getString(R.string.main_Cloud_StatusUnavailable), text(R.id.TextViewCloud_Status));
		assertEquals(main.getString(R.string.main_Cloud_IdOnDisabled), text(R.id.TextViewCloud_ID));

		storedSettings("SleepMode", true);
		broadcastStatus();
		assertEquals(main.getString(R.string.main_Cloud_StatusSleepMode), text(R.id.TextViewCloud_Status));

		storedSettings("ActivatePushNotificationService", false);
		broadcastStatus();
		assertEquals(main.getString(R.string.main_Cloud_StatusDisabled), text(R.id.TextViewCloud_Status));
	}

	@Test
	public void wifiPageShowsNetworkAndConnectedUsers() {
		// The Wi-Fi page's host name is expected from the net.hostname system property, so it is
		// overridden before the page is opened.
		org.robolectric.shadows.ShadowSystemProperties.override("net.hostname", "office-phone");
		drawerClick(MainActivity.DrawerItemPosition.WiFi.getValue());
		assertTrue(shown() instanceof WiFiFragment);
		assertEquals(main.getString(R.string.main_WiFi_StatusConnected), text(R.id.TextViewWiFi_Status));
		assertEquals("Office", text(R.id.TextViewWiFi_SSID));
		assertEquals("192.0.2.23", text(R.id.TextViewWiFi_IPAddress));
		assertEquals("office-phone", text(R.id.TextViewWiFi_Hostname));

		KeepInForegroundService.AddWiFiUser(main, "/192.0.2.50");
		idle();
		ListView users = (ListView) shown().getView().findViewById(R.id.listViewWiFiUserList);
		assertEquals("192.0.2.50", users.getAdapter().getItem(0));
		// Removed again, so this user does not stay listed for later tests.
		KeepInForegroundService.RemoveWiFiUser(main, "/192.0.2.50");

		// The enable button opens the system Wi-Fi picker by its action string.
		click(R.id.buttonEnableWiFi);
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(main).getNextStartedActivity().getAction());
	}

	/**
	 * Bluetooth status goes from available with the MAC, to connected while a Bluetooth user is
	 * counted, then sleep mode, then unavailable once the adapter is off.
	 */
	@Test
	public void bluetoothPageShowsEachState() {
		drawerClick(MainActivity.DrawerItemPosition.Bluetooth.getValue());
		assertEquals(main.getString(R.string.main_Bluetooth_StatusAvailable), text(R.id.TextViewBluetooth_Status));
		assertEquals("00:11:22:33:44:55", text(R.id.TextViewBluetooth_MAC));

		KeepInForegroundService.IncrementBluetoothUser(main);
		idle();
		assertEquals(main.getString(R.string.main_Bluetooth_StatusConnected), text(R.id.TextViewBluetooth_Status));
		// Paired with the increment above, so the user count returns to where it started.
		KeepInForegroundService.DecrementBluetoothUser(main);

		storedSettings("SleepMode", true);
		broadcastStatus();
		assertEquals(main.getString(R.string.main_Bluetooth_StatusSleepMode), text(R.id.TextViewBluetooth_Status));

		TestDevice.bluetooth(false);
		broadcastStatus();
		assertEquals(main.getString(R.string.main_Bluetooth_StatusUnavailable), text(R.id.TextViewBluetooth_Status));

		// The button still opens the system Bluetooth settings while the adapter is off.
		click(R.id.buttonEnableBluetooth);
		assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutPageShowsNameAndVersion() {
		drawerClick(MainActivity.DrawerItemPosition.About.getValue());
		assertTrue(shown() instanceof AboutFragment);
		assertEquals("TAPIDroid", text(R.id.TextViewAbout_Name));
		assertEquals("Version 1.0", text(R.id.TextViewAbout_Version));
	}

	@Test
	public void helpAndFeedbackOpenTheBrowser() {
		// Help only launches the browser; the frame keeps showing Home.
		drawerClick(MainActivity.DrawerItemPosition.Help.getValue());
		assertEquals(main.getString(R.string.main_help_url), nextBrowserUrl());
		assertTrue(shown() instanceof HomeFragment);

		// Feedback is reached from the options menu, not from the drawer.
		shadowOf(main).clickMenuItem(R.id.menu_feedback);
		assertEquals(main.getString(R.string.feedback_url), nextBrowserUrl());
	}

	/**
	 * Saving strips spaces, parentheses and dashes, so "+49 (30) 555-12" becomes "+493055512" in
	 * Settings, in storage and on the Home row.
	 */
	@Test
	public void phoneNumberDialogSavesTheCleanedNumber() {
		click(R.id.relativeLayoutPhoneNumber);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("+49 (30) 555-12");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("+493055512", Settings.OwnPhoneNumber);
		assertEquals("+493055512", TestDevice.stored("OwnPhoneNumber"));
		assertEquals("+493055512", text(R.id.TextViewPhoneNumber));

		// Gives the telephony service a line-1 number. The empty entry below is then expected to
		// store that number, +4930999.
		shadowOf((android.telephony.TelephonyManager) main.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setLine1Number("+4930999");
		click(R.id.relativeLayoutPhoneNumber);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("+4930999", TestDevice.stored("OwnPhoneNumber"));
		assertNotNull(text(R.id.TextViewPhoneNumber));
	}
	/**
	 * After the PIN 424242 is saved, a session accepts a KEEPALIVE encrypted with it. The message
	 * it hands to its handler decrypts with the same PIN to a KEEPALIVE again. An empty entry
	 * leaves the old PIN in place.
	 */
	@Test
	public void pinDialogSavesShowsAndKeysTheNextMessage() throws Exception {
		final java.util.List<String> sent = new java.util.ArrayList<String>();
		// Collects the JSONMessage string of each message the session sends; the handler runs on
		// the main looper, so idle() delivers them.
		TAPIServiceManager session = new TAPIServiceManager(main, null, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				sent.add(msg.getData().getString("JSONMessage"));
			}
		});
		click(R.id.relativeLayoutPIN);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("424242");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("424242", TestDevice.stored("AccountPWD"));
		assertEquals("PIN: 424242", text(R.id.TextViewPIN));

		// Cleared so that only what handleNewData triggers is checked.
		sent.clear();
		session.handleNewData(TestDevice.encrypted("424242", "{\"MESSAGETYPE\":\"KEEPALIVE\"}"));
		idle();
		assertEquals("KEEPALIVE", TestDevice.decrypted(sent.get(0)).getString("MESSAGETYPE"));

		click(R.id.relativeLayoutPIN);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("424242", Settings.AccountPWD);
	}

	/**
	 * The sleep-mode menu item toggles. The first click sets SleepMode, shows the banner, stops
	 * three services and sends GCMIntentService an unregister request. The second click hides the
	 * banner and starts the Wi-Fi client again.
	 */
	@Test
	public void sleepModeStopsServicesAndWakesThemAgain() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Forgets services started during setup, so getNextStartedService below returns one
		// started by the toggle.
		app.clearStartedServices();
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		idle();
		assertTrue(Settings.SleepMode);
		assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.TextViewSleepMode).getVisibility());
		assertTrue(TestDevice.services(false).containsAll(java.util.Arrays.asList(KeepInForegroundService.class.getName(),
				WiFiProviderClientService.class.getName(), "com.velvovel.tapidroid.GCMKeepAliveService")));
		// The first service start after the toggle is the unregistration, marked by an
		// "unregistered" extra.
		Intent unregister = app.getNextStartedService();
		assertEquals("com.velvovel.tapidroid.GCMIntentService", unregister.getComponent().getClassName());
		assertTrue(unregister.hasExtra("unregistered"));

		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		idle();
		assertEquals(View.GONE, shown().getView().findViewById(R.id.TextViewSleepMode).getVisibility());
		assertTrue(TestDevice.services(true).contains(WiFiProviderClientService.class.getName()));
	}
}
