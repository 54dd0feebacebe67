/*
 * Tests the app's broadcast receivers, file logging and crash-report sender. Each receiver test
 * sets radios and stored settings through TestDevice, sends the system broadcast, drains the main
 * looper, and then checks which services were recorded as started or stopped and which
 * StateConstants flags changed. connectivityChanged and localBroadcasts are also used by
 * WiFiLinkTest. The crash test runs the JDK's HttpServer on a free loopback port to capture the
 * JSON the sender posts, and reads ACRA's private list of senders by reflection.
 */
package com.velvovel.tapidroid;

import static com.velvovel.tapidroid.TestDevice.context;
import static com.velvovel.tapidroid.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReceiversLogAndCrashTest {

	/**
	 * Registers an in-process receiver for the given actions and returns the live list that each
	 * received action name is appended to, in arrival order; check it only after the looper has
	 * run.
	 */
	static List<String> localBroadcasts(String... actions) {
		final List<String> received = new CopyOnWriteArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		return received;
	}

	/**
	 * Runs the main looper after sending, so every receiver has handled the broadcast before this
	 * returns.
	 */
	static void connectivityChanged() {
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void connectivityChangeRefreshesFlagsAndServices() throws Exception {
		TestDevice.bluetooth(false);
		TestDevice.wifi(true, "192.0.2.23", "Office");
		TestDevice.mobile(false);
		TestDevice.storedSettings("ActivatePushNotificationService", false, "SleepMode", false);
		// startServices drains the record of started services, so the check after the next
		// broadcast sees only starts that the broadcast caused.
		List<ServiceController<? extends Service>> services = TestDevice.startServices();
		List<String> disconnected = localBroadcasts(NetworkConnectivityManager.WIFIDISCONNECTED);

		connectivityChanged();
		assertTrue(StateConstants.haveConnectedWifi);
		assertTrue(TestDevice.services(true).contains(WiFiProviderClientService.class.getName()));
		// WIFIDISCONNECTED is not sent while Wi-Fi is still connected; it is sent once when Wi-Fi
		// drops below.
		assertTrue(disconnected.isEmpty());

		TestDevice.wifi(false, "0.0.0.0", "");
		TestDevice.mobile(true);
		connectivityChanged();
		assertFalse(StateConstants.haveConnectedWifi);
		assertTrue(StateConstants.haveConnectedMobile);
		assertTrue(StateConstants.isConnectedToInternet);
		assertEquals(Collections.singletonList(NetworkConnectivityManager.WIFIDISCONNECTED), disconnected);
		// Gives the Wi-Fi listener time to close port 6000, after which a connection attempt must
		// be refused.
		Thread.sleep(200);
		try {
			new java.net.Socket("127.0.0.1", 6000).close();
			fail("the Wi-Fi listener still accepts connections");
		} catch (java.net.ConnectException expected) {
			// closed
		}
		TestDevice.stop(services);

		// Drains starts recorded while stopping, so the next check sees only the effect of the
		// following broadcast.
		TestDevice.services(true);
		TestDevice.storedSettings("SleepMode", true);
		TestDevice.wifi(true, "192.0.2.23", "Office");
		connectivityChanged();
		// In sleep mode the receiver neither sets the Wi-Fi flag nor starts any service, even
		// though Wi-Fi is connected again.
		assertFalse(StateConstants.haveConnectedWifi);
		assertTrue(TestDevice.services(true).isEmpty());
	}

	@Test
	public void bluetoothTurnedOnStartsItsServiceUnlessAsleep() {
		TestDevice.storedSettings("SleepMode", true);
		TestDevice.bluetooth(true);
		// In sleep mode, turning Bluetooth on starts nothing. With sleep mode off, the same
		// broadcast starts BluetoothProviderClientService.
		context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertTrue(TestDevice.services(true).isEmpty());

		TestDevice.storedSettings("SleepMode", false);
		context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertTrue(TestDevice.services(true).contains(BluetoothProviderClientService.class.getName()));
	}

	@Test
	public void bootStartsServicesOnlyWithAutostart() {
		TestDevice.storedSettings("Autostart", false, "SleepMode", false);
		// Boot starts nothing while Autostart is false. With Autostart true, the same broadcast
		// starts KeepInForegroundService.
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(TestDevice.services(true).isEmpty());

		TestDevice.storedSettings("Autostart", true);
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertTrue(TestDevice.services(true).contains(KeepInForegroundService.class.getName()));
	}

	@Test
	public void crashReportIsPostedAsJson() throws Exception {
		// The reporter's first sender must be ACRA_JsonSender; the reporter's toString serves as
		// the failure message.
		assertTrue(ACRA.getErrorReporter().toString(), reportSenders().get(0) instanceof ACRA_JsonSender);

		final List<String> bodies = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/report", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// A length of -1 sends the 200 status with no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
		report.put(ReportField.APP_VERSION_NAME, "1.0");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
		// The map renames fields in the posted JSON: APP_VERSION_NAME goes out as "version", while
		// STACK_TRACE keeps its field name as the key.
		new ACRA_JsonSender(url, Collections.singletonMap(ReportField.APP_VERSION_NAME, "version")).send(report);
		server.stop(0);
		JSONObject json = new JSONObject(bodies.get(0));
		assertEquals("java.lang.IllegalStateException: boom", json.getString("STACK_TRACE"));
		assertEquals("1.0", json.getString("version"));

		// Binding a free port and closing it at once gives a port that refuses connections, so the
		// send must throw ReportSenderException.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		try {
			new ACRA_JsonSender("http://127.0.0.1:" + closed.getLocalPort() + "/report", null).send(report);
			fail("a refused connection must fail the send");
		} catch (ReportSenderException expected) {
			// reported to ACRA
		}
	}

	@SuppressWarnings("unchecked")
	static List<Object> reportSenders() throws Exception {
		// mReportSenders is a private field of ACRA's reporter class, so this lookup depends on
		// that field name existing.
		java.lang.reflect.Field senders = ACRA.getErrorReporter().getClass().getDeclaredField("mReportSenders");
		senders.setAccessible(true);
		return (List<Object>) senders.get(ACRA.getErrorReporter());
	}

	@Test
	public void logLinesGoToTheFileOnlyWhileLoggingIsOn() throws Exception {
		// Deleting the file first means any later existence is caused by this test.
		File log = new File(Environment.getExternalStorageDirectory(), "AndroidTapi/AndroidTapi.log");
		log.delete();
		TestDevice.storedSettings("ActivateLog", false);
		TraceLog.i("LogTest", "not written");
		assertFalse(log.exists());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference activateLog = settings.findPreference("ActivateLog");
		// Calls the preference's change listener directly, as a checkbox change would, to turn
		// logging on. The last line turns it off again so later tests write no log lines.
		activateLog.getOnPreferenceChangeListener().onPreferenceChange(activateLog, true);
		TraceLog.i("LogTest", "written");
		String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Expects a line of the form "yyyy-MM-dd HH:mm:ss LogTest: written" ending in a newline;
		// (?s) lets .* span other lines of the file.
		assertTrue(lines, lines.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d LogTest: written\n.*"));
		assertFalse(lines.contains("not written"));
		activateLog.getOnPreferenceChangeListener().onPreferenceChange(activateLog, false);
	}
}
