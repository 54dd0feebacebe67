/*
 * Exercises the cloud push path under Robolectric, with a local CloudServer on a free port
 * standing in for the registration server. Robolectric only records service starts, so each test
 * drives MainActivity, GCMRegistrationService and GCMIntentService by hand. startTheApp creates
 * the activity and the registration service, runGcmIntentService runs the next recorded
 * GCMIntentService start, and push broadcasts a GCM RECEIVE intent and then runs that service.
 * Registration results and error text arrive on other threads, so the tests poll static
 * StateConstants fields through TestDevice.await, which also drains the main looper.
 */
package com.velvovel.tapidroid;

import static com.velvovel.tapidroid.TestDevice.context;
import static com.velvovel.tapidroid.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.velvovel.tapidroid.mainactivity.MainActivity;

import cloudserver.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * Stored as AccountPWD in setup, so pushes that carry this PIN are accepted and any other PIN
	 * is treated as wrong.
	 */
	static final String PIN = "135790";
	/**
	 * Push payload made of key=value fields joined by "||". The tests append the PIN and a closing
	 * "||", so CALL + PIN + "||" ends in "PIN=135790||".
	 */
	static final String CALL = "Action=MakeCall||PhoneNumber=+49 (30) 123-4||PIN=";

	CloudServer server;
	MainActivity main;

	@Before
	public void cloudServerRuns() throws Exception {
		// Port 0 makes the server pick a free port, and SERVER_URL is pointed at it so the app
		// registers with this server.
		server = new CloudServer(0);
		CommonUtilities.SERVER_URL = "http://127.0.0.1:" + server.getPort();
		TestDevice.wifi(true, "192.0.2.23", "Office");
		TestDevice.bluetooth(false);
		// Push service on and call authorization off, so a push with the right PIN dials at once;
		// sleep mode off, so pushes are handled.
		TestDevice.storedSettings("AccountPWD", PIN, "AccountID", "", "ActivatePushNotificationService", true,
				"AuthorizeCallRequest", false, "SleepMode", false);
		// These StateConstants fields are static and outlive a test in the same JVM, so they are
		// reset before each test.
		StateConstants.isRegistered = false;
		StateConstants.isErrorState = false;
		StateConstants.ErrorText = "";
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Runs GCMIntentService with the intent the app or the GCM receiver handed to it. */
	static void runGcmIntentService() {
		Intent intent;
		// Pops recorded service starts, discarding each one until a GCMIntentService start is
		// found. If none is recorded, getNextStartedService returns null and the getComponent call
		// throws, failing the test.
		do {
			intent = shadowOf(context()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// Flags 0 and start id 1 are passed to onStartCommand, as Android would for a first start.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** MainActivity starts and binds GCMRegistrationService, which Android then creates. */
	void startTheApp() {
		// setup() runs create, start and resume. The service the activity binds is not created by
		// Robolectric, so the next line creates it.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(GCMRegistrationService.class).create();
	}

	/**
	 * The registration request is handled by GCMIntentService, and isRegistered is set on another
	 * thread; the wait polls for it, and the final idle runs UI updates posted meanwhile.
	 */
	void startRegistered() throws Exception {
		startTheApp();
		runGcmIntentService();
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return StateConstants.isRegistered;
			}
		});
		idle();
	}

	/**
	 * The RECEIVE broadcast reaches the app's GCM receiver on the main looper, which records a
	 * GCMIntentService start; that start is then run here.
	 */
	static void push(String message) {
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		idle();
		runGcmIntentService();
	}

	/**
	 * Gives background work about 300 ms (30 rounds of idling plus a 10 ms sleep) to start a dial
	 * activity, then asserts that none was started.
	 */
	static void assertNothingDialled() throws Exception {
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(10);
		}
		assertNull(shadowOf(context()).getNextStartedActivity());
	}

	@Test
	public void registrationStoresAndShowsTheAccountId() throws Exception {
		startRegistered();
		String regId = GCMRegistrar.getRegistrationId(context());
		String account = server.accountOf(regId);
		assertEquals(account, Settings.AccountID);
		assertEquals(account, TestDevice.stored("AccountID"));
		assertEquals("Registered", StateConstants.StatusText);
		// The id is shown grouped 3, 3 and the rest, so an account "123456789" appears as "123 456
		// 789".
		String grouped = account.substring(0, 3) + " " + account.substring(3, 6) + " " + account.substring(6);
		assertEquals(grouped, ((TextView) main.findViewById(R.id.textViewCloudID)).getText().toString());

		// Started again with id and account stored: only reported as registered.
		StateConstants.setStatusText("Not Initialized");
		// A second create with the id and account already stored only reports Registered: no
		// GCMIntentService start is recorded, and the registration id stays the same.
		Robolectric.buildService(GCMRegistrationService.class).create();
		assertEquals("Registered", StateConstants.StatusText);
		assertFalse(TestDevice.services(true).contains(GCMIntentService.class.getName()));
		assertEquals(regId, GCMRegistrar.getRegistrationId(context()));
	}

	@Test
	public void serverAndGcmErrorsAreShown() throws Exception {
		// Stopping the server before the app starts makes registration fail, so the account stays
		// empty and the error text starts with "Server error".
		server.stop();
		startTheApp();
		runGcmIntentService();
		// The error text is set last, on the registration's own thread.
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return StateConstants.ErrorText.startsWith("Server error");
			}
		});
		assertTrue(StateConstants.isErrorState);
		assertEquals("Not registered", StateConstants.StatusText);
		assertEquals("", Settings.AccountID);

		// A GCM registration error arrives as a REGISTRATION broadcast with an "error" extra.
		// SERVICE_NOT_AVAILABLE gets its own status text, while ACCOUNT_MISSING shows "GCM Error:
		// " plus the code and leaves the status at "Not registered".
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		idle();
		runGcmIntentService();
		awaitErrorText("Service not available");
		assertEquals("Service not available", StateConstants.StatusText);

		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
		idle();
		runGcmIntentService();
		awaitErrorText("GCM Error: ACCOUNT_MISSING");
		assertEquals("Not registered", StateConstants.StatusText);
	}

	/**
	 * Polls for an exact match, so a longer or earlier error text keeps the wait going until the 5
	 * s limit.
	 */
	static void awaitErrorText(final String text) throws Exception {
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(StateConstants.ErrorText);
			}
		});
	}

	@Test
	public void sleepModeUnregistersFromTheCloud() throws Exception {
		startRegistered();
		final String regId = GCMRegistrar.getRegistrationId(context());
		// The sleep-mode menu item clears the local registration id at once. The server-side
		// unregistration runs in GCMIntentService, after which the server no longer maps the old
		// id to an account.
		shadowOf(main).clickMenuItem(R.id.action_sleepmode);
		idle();
		assertEquals("", GCMRegistrar.getRegistrationId(context()));
		runGcmIntentService();
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return server.accountOf(regId) == null && "Not registered".equals(StateConstants.StatusText);
			}
		});
	}

	@Test
	public void pushWithTheRightPinDialsOrAsks() throws Exception {
		startRegistered();
		// Drops activity starts recorded during startup, so awaitStartedActivity returns the dial
		// intent.
		shadowOf(context()).clearNextStartedActivities();
		push(CALL + PIN + "||");
		// The number is stripped of spaces, parentheses and dash, so "+49 (30) 123-4" becomes
		// "+49301234", and the "+" is encoded as %2B in the tel URI.
		assertEquals("tel:%2B49301234", TestDevice.awaitStartedActivity().getDataString());

		// With AuthorizeCallRequest on, the same push opens AskForDialActivity with the number as
		// an extra instead of dialling.
		TestDevice.storedSettings("AuthorizeCallRequest", true);
		push(CALL + PIN + "||");
		Intent ask = TestDevice.awaitStartedActivity();
		assertEquals(AskForDialActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("+49301234", ask.getStringExtra("PhoneNumber"));
	}

	@Test
	public void wrongPinPushSetsTheErrorStateInAProcessTheServicesHaveNotStarted() throws Exception {
		// A process the push wakes: the application starts, no service has run yet.
		CommonUtilities.ServiceContext = null;
		((TAPIDroidAppication) context()).onCreate();
		// ServiceContext is cleared and the application's onCreate is run again above, so this
		// push arrives as in a freshly woken process. "000000" differs from PIN, so the message is
		// rejected with a toast and the error text.
		push(CALL + "000000||");
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return StateConstants.isErrorState;
			}
		});
		idle();
		assertEquals(context().getString(R.string.wrong_pin_message), ShadowToast.getTextOfLatestToast());
		assertEquals(context().getString(R.string.wrong_pin_message), StateConstants.ErrorText);
		assertNothingDialled();
	}

	@Test
	public void pushIsIgnoredUnlessRightPinPushServiceAndAwake() throws Exception {
		startRegistered();
		shadowOf(context()).clearNextStartedActivities();
		// The first push has no key=value fields and the second lacks Action=MakeCall, so neither
		// one dials.
		push("TAPIDroid: INFORMER");
		push("PhoneNumber=+4930111||PIN=" + PIN + "||");
		assertNothingDialled();

		// Turning off the push service, and then turning on sleep mode, each make an otherwise
		// valid call push dial nothing.
		TestDevice.storedSettings("ActivatePushNotificationService", false);
		push(CALL + PIN + "||");
		assertNothingDialled();

		TestDevice.storedSettings("ActivatePushNotificationService", true, "SleepMode", true);
		push(CALL + PIN + "||");
		assertNothingDialled();
	}

	@Test
	public void keepAliveBeatsOnlyWhileOnline() throws Exception {
		// Collects the action of each heartbeat broadcast the keep-alive service sends; the test
		// waits for exactly two.
		final List<String> heartbeats = new CopyOnWriteArrayList<String>();
		IntentFilter filter = new IntentFilter("com.google.android.intent.action.MCS_HEARTBEAT");
		filter.addAction("com.google.android.intent.action.GTALK_HEARTBEAT");
		context().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				heartbeats.add(intent.getAction());
			}
		}, filter);
		ApplicationManager.startRequiredServices(context());
		// startRequiredServices records a start of GCMKeepAliveService, which Robolectric does not
		// run, so it is created by hand next.
		assertTrue(TestDevice.services(true).contains(GCMKeepAliveService.class.getName()));
		org.robolectric.android.controller.ServiceController<GCMKeepAliveService> keepAlive =
				Robolectric.buildService(GCMKeepAliveService.class).create();
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return heartbeats.size() == 2;
			}
		});

		// With both Wi-Fi and mobile down, the connectivity broadcast makes the app stop the
		// keep-alive service, which shows up in the stopped-services record.
		TestDevice.wifi(false, "0.0.0.0", "");
		TestDevice.mobile(false);
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(TestDevice.services(false).contains(GCMKeepAliveService.class.getName()));
		// Destroying the service stops its work within this test.
		keepAlive.destroy();
	}
}
