package com.velvovel.tapidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.velvovel.tapidroid.mainactivity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WiFiDiscoveryTest {

	DatagramSocket pc;
	ServiceController<WiFiDiscoveryService> discovery;

	@Before
	public void pcListens() throws Exception {
		WiFiDiscoveryService.BROADCAST_ADDRESS = "127.0.0.1";
		pc = new DatagramSocket(17394, InetAddress.getByName("127.0.0.1"));
		// With a 1 s timeout, receive throws SocketTimeoutException instead of blocking forever
		// when nothing is sent.
		pc.setSoTimeout(1000);
		TestDevice.bluetooth(false);
		TestDevice.storedSettings("AccountPWD", "135790", "AccountID", "123456789", "OwnPhoneNumber", "+4930123",
				"ActivatePushNotificationService", false);
	}

	@After
	public void stop() {
		pc.close();
		if (discovery != null) {
			discovery.destroy();
		}
	}

	/** Starts MainActivity and, as Android would, the discovery service it asks for. */
	ActivityController<MainActivity> showMainActivity() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Advances the main looper's clock by one second, so work that setup posted with a delay
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(TestDevice.services(true).contains(WiFiDiscoveryService.class.getName()));
		// Robolectric does not run the recorded start, so the service is created and started here,
		// and destroyed in stop().
		discovery = Robolectric.buildService(WiFiDiscoveryService.class).create().startCommand(0, 1);
		return main;
	}

	@Test
	public void identificationIsSentWhileMainActivityIsVisible() throws Exception {
		TestDevice.wifi(true, "192.0.2.23", "Office");
		ActivityController<MainActivity> main = showMainActivity();

		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		pc.receive(packet);
		// The PIN hash is read before AccountPWD is overwritten with the discovery password below;
		// read afterwards, it would come from the wrong password.
		String pinHash = CommonUtilities.getPinHash();
		MessageEncrypter discoveryKey = new MessageEncrypter();
		discoveryKey.SetDiscoveryMode();
		Settings.AccountPWD = MessageEncrypter.DISCOVERY_PASSWORD;
		// The packet holds only the ciphertext. The IV and salt come from a second encrypter in
		// discovery mode and are Base64-encoded, the form Decrypt takes.
		JSONObject identification = new JSONObject(discoveryKey.Decrypt(new String(packet.getData(), 0, packet.getLength(), "UTF-8"),
				Base64.encodeToString(discoveryKey.GetCurrentIV_out(), Base64.NO_WRAP),
				Base64.encodeToString(discoveryKey.GetCurrentSalt_out(), Base64.NO_WRAP)));
		assertEquals("TapiDroidPhoneIdentification", identification.getString("type"));
		assertEquals("192.0.2.23", identification.getString("ipaddress"));
		assertEquals("Office", identification.getString("ssid"));
		assertEquals(Build.MODEL, identification.getString("model"));
		assertEquals(pinHash, identification.getString("pinhash"));
		assertEquals("+4930123", identification.getString("phonenumber"));
		assertEquals("123456789", identification.getString("cloudid"));

		// Pausing and stopping the activity must stop the discovery service, which shows up in the
		// stopped-services record.
		main.pause().stop();
		assertTrue(TestDevice.services(false).contains(WiFiDiscoveryService.class.getName()));
	}

	@Test
	public void nothingIsSentWithoutWifi() throws Exception {
		TestDevice.wifi(false, "0.0.0.0", "");
		showMainActivity();
		try {
			// Without Wi-Fi, the 1 s timeout must expire with no packet.
			pc.receive(new DatagramPacket(new byte[2048], 2048));
			fail("sent without a Wi-Fi connection");
		} catch (SocketTimeoutException expected) {
			// nothing sent
		}
	}
}
