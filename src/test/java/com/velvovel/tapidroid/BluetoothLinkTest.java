/*
 * Robolectric tests of the Bluetooth path. The setup stores settings with Wi-Fi off and Bluetooth
 * on, starts the app's services, waits for the Bluetooth listener's server socket, connects a fake
 * remote device to it and wraps that socket's streams in a PcClient keyed by the same PIN. The
 * phone's first message must be PRONOTINSTALLED. Each test then acts as the PC and checks replies,
 * started activities, the main screen's Bluetooth status text or the socket's state. After each
 * test the PC's output is closed, the sessions are awaited and the services are stopped.
 */
package com.velvovel.tapidroid;

import static com.velvovel.tapidroid.TestDevice.context;
import static com.velvovel.tapidroid.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovel.tapidroid.mainactivity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

	/**
	 * The same PIN is stored as AccountPWD and given to PcClient so both ends derive the same key;
	 * the identification's pinhash is compared with the hash of this stored value.
	 */
	static final String PIN = "135790";

	/**
	 * Kept so stopTheApp can stop every service the setup started.
	 */
	List<ServiceController<? extends Service>> services;
	PcClient pc;
	BluetoothSocket socket;

	@Before
	public void pcConnectsOverBluetooth() throws Exception {
		TestDevice.wifi(false, "0.0.0.0", "");
		TestDevice.bluetooth(true);
		// The stored account ID and phone number are what assertIdentification later expects in
		// cloudid and phonenumber.
		TestDevice.storedSettings("AccountPWD", PIN, "AccountID", "123456789", "OwnPhoneNumber", "+4930123",
				"ActivatePushNotificationService", false, "AuthorizeCallRequest", false);
		services = TestDevice.startServices();
		final BluetoothProviderClientService listener = TestDevice.running(services, BluetoothProviderClientService.class);
		// Polls until the listener has set its server socket, because the shadow can only connect
		// a device to an open server socket.
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return listener.serverSocket != null;
			}
		});
		socket = shadowOf(listener.serverSocket).deviceConnected(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF"));
		pc = new PcClient(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), PIN);
		// The phone speaks first: without the Pro key installed, the session opens with
		// PRONOTINSTALLED.
		assertEquals("PRONOTINSTALLED", pc.nextType());
	}

	@After
	public void stopTheApp() throws Exception {
		// Closing the PC's output ends the phone's read, so the sessions finish before the
		// services are stopped.
		pc.out.close();
		TestDevice.awaitSessionsEnd(BluetoothProviderClientService.class);
		TestDevice.stop(services);
	}

	JSONObject assertIdentification() throws Exception {
		// nextRaw gives each byte as one char; the phone writes UTF-8.
		JSONObject identification = new JSONObject(new String(pc.nextRaw().getBytes("ISO-8859-1"), "UTF-8"));
		// The identification carries the PIN's hash rather than the PIN itself, together with the
		// Bluetooth MAC address, the phone number and the account ID as cloudid.
		assertEquals("TapiDroidPhoneIdentification", identification.getString("type"));
		assertEquals("00:11:22:33:44:55", identification.getString("macaddress"));
		assertEquals(CommonUtilities.getPinHash(), identification.getString("pinhash"));
		assertEquals("+4930123", identification.getString("phonenumber"));
		assertEquals("123456789", identification.getString("cloudid"));
		return identification;
	}

	@Test
	public void pcIsIdentifiedAndServedWhileThePageSaysConnected() throws Exception {
		assertIdentification();
		assertTrue(socket.isConnected());
		// Each request is a JSON object with a MESSAGETYPE; nextType returns the MESSAGETYPE of
		// the phone's next reply.
		pc.send("{\"MESSAGETYPE\":\"REQUESTCALLSTATE\"}");
		assertEquals("LINESTATE_INFO", pc.nextType());
		pc.send("{\"MESSAGETYPE\":\"MAKECALL\",\"DESTINATIONADDRESS\":\"+4930111\"}");
		assertEquals("MAKECALLRECEIVED", pc.nextType());
		// The number reaches the call intent URL-encoded, so "+" appears as %2B.
		assertEquals("tel:%2B4930111", TestDevice.awaitStartedActivity().getDataString());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final TextView status = (TextView) main.findViewById(R.id.TextViewBluetooth_Status);
		assertEquals(main.getString(R.string.main_Bluetooth_StatusConnected), status.getText().toString());

		pc.out.close();
		// The reader thread counts the user off, then broadcasts the new status.
		final String available = main.getString(R.string.main_Bluetooth_StatusAvailable);
		// The status changes only after the session thread notices the closed stream, so the test
		// polls instead of asserting once.
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return available.equals(status.getText().toString());
			}
		});
	}

	@Test
	public void heloIsAnsweredWithTheIdentification() throws Exception {
		assertIdentification();
		// A model name with accented letters and Ω checks that the identification is written as
		// UTF-8 and survives decoding intact.
		ShadowBuild.setModel("Téléphone Ω");
		// HELO goes out with sendLine rather than send and is answered with a fresh
		// identification.
		pc.sendLine("{HELO}");
		assertEquals("Téléphone Ω", assertIdentification().getString("model"));
	}

	@Test
	public void heloBeforeTheSessionIsReadyLeavesItServing() throws Exception {
		// A second device connects to the same server socket alongside the session opened in the
		// setup.
		BluetoothSocket second = shadowOf(TestDevice.running(services, BluetoothProviderClientService.class).serverSocket)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"));
		PcClient early = new PcClient(shadowOf(second).getOutputStreamSink(), shadowOf(second).getInputStreamFeeder(), PIN);
		// HELO arrives before the phone's opening message has been read; the session must still
		// open with PRONOTINSTALLED and go on serving requests.
		early.sendLine("{HELO}");
		assertEquals("PRONOTINSTALLED", early.nextType());
		early.send("{\"MESSAGETYPE\":\"REQUESTCALLSTATE\"}");
		String message = early.nextRaw();
		// Identifications sent in answer to HELO may come ahead of the call-state reply, so they
		// are skipped.
		while (message.contains("TapiDroidPhoneIdentification")) {
			message = early.nextRaw();
		}
		// The other messages are encrypted, so the raw text is decrypted before its type is read.
		assertEquals("LINESTATE_INFO", TestDevice.decrypted(message).getString("MESSAGETYPE"));
		// Closed here so this second session also ends, because the After step only closes the
		// setup's client.
		early.out.close();
	}

	@Test
	public void brokenLinkEndsTheSessionThread() throws Exception {
		// The PC's side writes from a thread that then ends, so the phone's next read fails, as when
		// the radio link breaks.
		Thread writer = new Thread() {
			public void run() {
				try {
					pc.sendLine("");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		writer.start();
		// Joined so the writer thread has ended before the test waits for the newest session
		// thread to finish.
		writer.join();
		TestDevice.awaitNewestEnds(BluetoothProviderClientService.SessionThread.class);
	}

	@Test
	public void bluetoothOffStopsTheServiceAndClosesSessions() throws Exception {
		TestDevice.services(false);
		TestDevice.bluetooth(false);
		context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Runs the queued work so the app has reacted to the broadcast before the service lists
		// are checked.
		idle();
		assertTrue(TestDevice.services(false).contains(BluetoothProviderClientService.class.getName()));
		assertFalse(TestDevice.services(true).contains(BluetoothProviderClientService.class.getName()));
		// The session closes its socket; a real radio then ends the blocked read at once.
		TestDevice.await(new Callable<Boolean>() {
			public Boolean call() {
				return !socket.isConnected();
			}
		});
	}
}
