/*
 * Tests the Wi-Fi link between the PC and the phone over a real loopback TCP connection on port
 * 6000. Setup stores the PIN, installs a fake contacts provider, starts the trial through the
 * first Pro check, starts the services the app asks for and connects a PcClient, whose first
 * message is PRONOTINSTALLED. Tests then send encrypted commands and read decrypted answers, or
 * send phone-state broadcasts and read the line state each PC receives. RecordingTelecom replaces
 * TelecomManager to record endCall and acceptRingingCall. Teardown closes the PC, waits until no
 * WiFiProviderClientService session thread runs, then destroys the services.
 */
package com.velvovel.tapidroid;

import static com.velvovel.tapidroid.TestDevice.context;
import static com.velvovel.tapidroid.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiFiLinkTest.RecordingTelecom.class)
public class WiFiLinkTest {

	static final String PIN = "135790";
	/**
	 * Plain JSON commands; PcClient.send encrypts them with the PIN before writing.
	 */
	static final String KEEPALIVE = "{\"MESSAGETYPE\":\"KEEPALIVE\"}";
	static final String REQUESTCALLSTATE = "{\"MESSAGETYPE\":\"REQUESTCALLSTATE\"}";

	/** Records the call actions that reach Android's TelecomManager. */
	@Implements(TelecomManager.class)
	public static class RecordingTelecom extends ShadowTelecomManager {
		/**
		 * Static, so it is shared by all tests in the class and cleared in setup.
		 */
		static final List<String> actions = new CopyOnWriteArrayList<String>();

		@Implementation
		public boolean endCall() {
			actions.add("endCall");
			return true;
		}

		@Implementation
		protected void acceptRingingCall() {
			actions.add("acceptRingingCall");
		}
	}

	/** The phone's contacts: one person. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers every query with _ID and DISPLAY_NAME columns, and adds a row only when the
			// last path segment is "+4930111". Any other number has no name and is reported as
			// "?".
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME });
			if ("+4930111".equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { 1, "Alice Example" });
			}
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	List<ServiceController<? extends Service>> services;
	PcClient pc;

	@Before
	public void startTheApp() throws Exception {
		TestDevice.wifi(true, "192.0.2.23", "Office");
		TestDevice.bluetooth(false);
		TestDevice.storedSettings("AccountPWD", PIN, "ActivatePushNotificationService", false, "AuthorizeCallRequest", true);
		// Registered under the contacts authority, so the app's contact lookups reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		RecordingTelecom.actions.clear();
		// A new process: the first check of the Pro key starts the trial, as MainActivity does.
		StateConstants.licenseCheckDone = false;
		// With licenseCheckDone reset, this first Pro check starts the trial, as it would in a new
		// process.
		CommonUtilities.CheckProInstalled(context());
		services = TestDevice.startServices();
		pc = PcClient.overWifi(PIN);
		// The first message on every new connection is the Pro status.
		assertEquals("PRONOTINSTALLED", pc.nextType());
	}

	@After
	public void stopTheApp() throws Exception {
		pc.close();
		// Waiting for the session threads before destroying the services keeps any session from
		// broadcasting into the next test.
		TestDevice.awaitSessionsEnd(WiFiProviderClientService.class);
		TestDevice.stop(services);
	}

	/**
	 * Builds the PHONE_STATE broadcast a call change produces; number is added as
	 * "incoming_number" only when it is not null.
	 */
	static void phoneState(String state, String number) {
		Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) {
			intent.putExtra("incoming_number", number);
		}
		context().sendBroadcast(intent);
		idle();
	}

	@Test
	public void pcIsAnsweredListedAndCounted() throws Exception {
		pc.send(KEEPALIVE);
		assertEquals("KEEPALIVE", pc.nextType());
		pc.send(REQUESTCALLSTATE);
		JSONObject state = pc.next();
		assertEquals("LINESTATE_INFO", state.getString("MESSAGETYPE"));
		assertEquals("IDLE", state.getString("LINESTATE"));

		// The PC's loopback address is listed as a Wi-Fi user, and the foreground notification
		// counts users, such as "1 " plus notification_info.
		assertTrue(KeepInForegroundService.GetWiFiUserList().contains("127.0.0.1"));
		final KeepInForegroundService foreground = TestDevice.running(services, KeepInForegroundService.class);
		assertEquals("1 " + context().getString(R.string.notification_info),
				shadowOf(foreground).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

		pc.close();
		// The reader thread removes the user, then asks for the notification to be rebuilt.
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return context().getString(R.string.notification_info_no_user_connected).equals(
						shadowOf(foreground).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
			}
		});
		assertTrue(KeepInForegroundService.GetWiFiUserList().isEmpty());
	}

	@Test
	public void trialEndsWithTheBasicVersionReportingIdle() throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930111");
		assertEquals("OFFERING", pc.next().getString("LINESTATE"));

		// The trial ends after five minutes: the basic version only ever reports IDLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		pc.send(REQUESTCALLSTATE);
		assertEquals("IDLE", pc.next().getString("LINESTATE"));
	}

	@Test
	public void trialStartedByAPcSessionEndsToo() throws Exception {
		// The first five minutes end the trial started in setup. Resetting licenseCheckDone lets
		// the new PC session start another trial, and after the session closes, five more minutes
		// end that trial too, so the ringing call reports IDLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// A new process whose first Pro check comes from a PC session that then leaves.
		StateConstants.licenseCheckDone = false;
		PcClient first = PcClient.overWifi(PIN);
		assertEquals("PRONOTINSTALLED", first.nextType());
		first.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930111");
		assertEquals("IDLE", pc.next().getString("LINESTATE"));
	}

	@Test
	public void proKeyOutlastsTheTrialAndASettingsReload() throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930111");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		PackageInfo proKey = new PackageInfo();
		proKey.packageName = CommonUtilities.PRO_KEY_PACKAGE;
		// Installing a package named PRO_KEY_PACKAGE makes the next connection report
		// PROINSTALLED.
		shadowOf(context().getPackageManager()).installPackage(proKey);
		PcClient second = PcClient.overWifi(PIN);
		assertEquals("PROINSTALLED", second.nextType());

		// Mobile data drops: the receiver reloads the settings.
		TestDevice.mobile(false);
		// The settings reload must not drop the Pro state, so the ringing call is still reported
		// as OFFERING.
		ReceiversLogAndCrashTest.connectivityChanged();
		second.send(REQUESTCALLSTATE);
		assertEquals("OFFERING", second.next().getString("LINESTATE"));
		second.close();
	}

	@Test
	public void lineStateReachesEveryConnectedPc() throws Exception {
		PcClient second = PcClient.overWifi(PIN);
		assertEquals("PRONOTINSTALLED", second.nextType());

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930111");
		// Each connected PC gets the same line state, with the number and the contact name from
		// the fake provider.
		for (PcClient each : new PcClient[] { pc, second }) {
			JSONObject state = each.next();
			assertEquals("OFFERING", state.getString("LINESTATE"));
			assertEquals("+4930111", state.getString("DESTINATIONADDRESS"));
			assertEquals("Alice Example", state.getString("CONTACTNAME"));
		}
		// Off-hook after ringing is reported as OFFHOOK_INCOMING, and the return to idle as IDLE.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		for (PcClient each : new PcClient[] { pc, second }) {
			assertEquals("OFFHOOK_INCOMING", each.next().getString("LINESTATE"));
			assertEquals("IDLE", each.next().getString("LINESTATE"));
		}

		context().sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "+4930999"));
		idle();
		// Only the second PC is read here; the same message to the first PC stays unread in its
		// stream.
		JSONObject outgoing = second.next();
		assertEquals("OFFHOOK_OUTGOING", outgoing.getString("LINESTATE"));
		// "+4930999" has no row in the fake contacts, so the name is "?" and the state is kept as
		// OFFHOOK_OUTGOING.
		assertEquals("?", outgoing.getString("CONTACTNAME"));
		assertEquals("OFFHOOK_OUTGOING", TelephonyBroadcastReceiver.getCurrentLineState(context()));
		second.close();
	}

	@Test
	public void makeCallIsConfirmedEditedAndDialled() throws Exception {
		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"+4930111\"}");
		// MAKECALLRECEIVED comes first, then WAITFORCALLAUTORISATION, because AuthorizeCallRequest
		// is stored as true.
		assertEquals("MAKECALLRECEIVED", pc.nextType());
		assertEquals("WAITFORCALLAUTORISATION", pc.nextType());
		Intent ask = TestDevice.awaitStartedActivity();
		assertEquals("+4930111", ask.getStringExtra("PhoneNumber"));

		AskForDialActivity activity = Robolectric.buildActivity(AskForDialActivity.class, ask).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText number = (EditText) dialog.findViewById(R.id.askfordial_phonenum);
		assertEquals("+4930111", number.getText().toString());
		// An empty number disables the dial button, and a non-empty number enables it again.
		number.setText("");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		number.setText("+4930222");
		((CheckBox) dialog.findViewById(R.id.askfordial_showagain)).setChecked(true);
		// Confirming with the checkbox ticked dials the edited number and turns
		// AuthorizeCallRequest off, both in memory and in stored settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:%2B4930222", call.getDataString());
		assertFalse(Settings.AuthorizeCallRequest);
		assertEquals("false", TestDevice.stored("AuthorizeCallRequest"));

		// Not asked again: the next request dials at once.
		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"+4930333\"}");
		assertEquals("MAKECALLRECEIVED", pc.nextType());
		// With AuthorizeCallRequest now off, no confirmation is sent, and the number is dialled at
		// once.
		assertEquals("tel:%2B4930333", TestDevice.awaitStartedActivity().getDataString());
	}

	@Test
	public void makeCallWithoutANumberOffersNoDial() throws Exception {
		// With an empty destination, the dialog opens with its dial button disabled.
		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"\"}");
		Robolectric.buildActivity(AskForDialActivity.class, TestDevice.awaitStartedActivity()).setup();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}

	@Test
	public void cancelReportsLineStateAndDropCloses() throws Exception {
		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"+4930111\"}");
		// Skips MAKECALLRECEIVED and WAITFORCALLAUTORISATION.
		pc.nextType();
		pc.nextType();
		AskForDialActivity activity = Robolectric.buildActivity(AskForDialActivity.class, TestDevice.awaitStartedActivity()).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling reports a LINESTATE_INFO to the PC and finishes the activity without starting
		// a call.
		assertEquals("LINESTATE_INFO", pc.nextType());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"+4930111\"}");
		pc.nextType();
		pc.nextType();
		activity = Robolectric.buildActivity(AskForDialActivity.class, TestDevice.awaitStartedActivity()).setup().get();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// DROPCALL closes the open dialog and ends the call, and ACCEPTCALL accepts a ringing one;
		// the recorded actions follow the order the commands were sent.
		pc.send("{\"MESSAGETYPE\":\"DROPCALL\"}");
		pc.send("{\"MESSAGETYPE\":\"ACCEPTCALL\"}");
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing() && RecordingTelecom.actions.size() == 2;
			}
		});
		assertTrue(activity.isFinishing());
		assertEquals("[endCall, acceptRingingCall]", RecordingTelecom.actions.toString());
	}

	@Test
	public void userInfoShowsNotificationAndDialog() throws Exception {
		pc.send("{\"MESSAGETYPE\":\"USERINFODIALOG\",\"USERINFO_HEADER\":\"From the PC\",\"USERINFO_TICKER\":\"PC says\","
				+ "\"USERINFO_MESSAGE\":\"Meeting at ten\",\"USERINFO_ICON\":\"ic_home_points_active\"}");
		Intent show = TestDevice.awaitStartedActivity();
		Notification notification = null;
		// Picks the notification by its title. If none matches, notification stays null and the
		// next line throws.
		for (Notification each : shadowOf((NotificationManager) context().getSystemService(Service.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if ("From the PC".equals(each.extras.getString(Notification.EXTRA_TITLE))) {
				notification = each;
			}
		}
		assertEquals("Meeting at ten", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("PC says", notification.tickerText.toString());

		// Built with the intent the PC's command started, the activity shows an alert with the
		// header as title and the message as text.
		Robolectric.buildActivity(UserInfoDialogActivity.class, show).setup();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("From the PC", dialog.getTitle().toString());
		assertEquals("Meeting at ten", dialog.getMessage().toString());
	}

	@Test
	public void wrongPinSetsTheErrorStateUntilAGoodMessage() throws Exception {
		// Encrypted with a PIN other than the stored one, the line cannot be read and sets the
		// error state with wrong_pin_message. A KEEPALIVE with the right PIN is answered and
		// clears it.
		pc.sendLine(TestDevice.encrypted("000000", KEEPALIVE));
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return StateConstants.isErrorState;
			}
		});
		assertEquals(context().getString(R.string.wrong_pin_message), StateConstants.ErrorText);
		pc.send(KEEPALIVE);
		assertEquals("KEEPALIVE", pc.nextType());
		assertFalse(StateConstants.isErrorState);
	}

	@Test
	public void badInputIsSkippedAndSplitMessagesJoined() throws Exception {
		// Malformed JSON, an unencrypted message, an unknown type and a message without a type get
		// no answer. The KEEPALIVE split after its 30th character is joined again, so the first
		// answer read is KEEPALIVE.
		pc.sendLine("{\"MESSAGETYPE\":}");
		pc.sendLine("{\"MESSAGETYPE\":\"PLAIN\"}");
		pc.send("{\"MESSAGETYPE\":\"NOSUCHCOMMAND\"}");
		pc.send("{\"NOTYPE\":1}");
		String wire = TestDevice.encrypted(PIN, KEEPALIVE);
		pc.sendLine(wire.substring(0, 30));
		pc.sendLine(wire.substring(30));
		assertEquals("KEEPALIVE", pc.nextType());
	}

	@Test
	public void shutdownEndsTheSessionThread() throws Exception {
		// Marking the service as not running must end the newest session thread.
		WiFiProviderClientService.setServiceRunningState(context(), false);
		TestDevice.awaitNewestEnds(WiFiProviderClientService.SessionThread.class);
	}

	@Test
	public void listenerClosesWithoutWifiAndOpensWhenItReturns() throws Exception {
		TestDevice.wifi(false, "0.0.0.0", "");
		ReceiversLogAndCrashTest.connectivityChanged();
		// Android hands each start the app asks for to the service that still runs.
		assertTrue(TestDevice.services(true).contains(WiFiProviderClientService.class.getName()));
		// The recorded start is delivered by hand with start id 2, and with Wi-Fi gone it closes
		// the listener.
		TestDevice.running(services, WiFiProviderClientService.class).onStartCommand(null, 0, 2);
		// Gives the listener time to close port 6000, after which a connection attempt must be
		// refused.
		Thread.sleep(200);
		try {
			new java.net.Socket("127.0.0.1", 6000).close();
			fail("the listener still accepts connections");
		} catch (java.net.ConnectException expected) {
			// closed
		}

		TestDevice.wifi(true, "192.0.2.23", "Office");
		ReceiversLogAndCrashTest.connectivityChanged();
		assertTrue(TestDevice.services(true).contains(WiFiProviderClientService.class.getName()));
		// Start id 3 with Wi-Fi back reopens the listener, so a new PC connects and gets the Pro
		// status again.
		TestDevice.running(services, WiFiProviderClientService.class).onStartCommand(null, 0, 3);
		PcClient again = PcClient.overWifi(PIN);
		assertEquals("PRONOTINSTALLED", again.nextType());
		again.close();
	}
}
