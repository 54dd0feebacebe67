/*
 * Shared helpers for the Robolectric tests: faked radio state, stored settings, service
 * bookkeeping, waiting, and the PC's side of the message encryption. Robolectric only records
 * service starts and stops, so services() drains those records and startServices creates and
 * starts each recorded service itself. Every wait polls its condition while running the main
 * looper, so work that background threads post to the main thread runs during the wait; a wait
 * fails the test after 5 s.
 */
package com.velvovel.tapidroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Sets the radios Robolectric stands in for, the stored settings, and plays the PC's side of the
 * encrypted protocol.
 */
public final class TestDevice {

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets both the ConnectivityManager's Wi-Fi NetworkInfo and the WifiManager's connection info,
	 * so ip and ssid are what the app reads as its address and network name.
	 */
	public static void wifi(boolean connected, String ip, String ssid) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
		WifiManager wm = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(connected);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSSID(ssid);
		// A fixed MAC address is used, so identical runs report the same value.
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		shadowOf(wm).setConnectionInfo(info);
	}

	public static void mobile(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_MOBILE, 0, true, state));
	}

	public static void bluetooth(boolean enabled) {
		// Sets the default adapter's enabled state and gives it a fixed address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
	}

	/** Stores settings as a former run of the app would have; pairs of key and value. */
	public static void storedSettings(Object... keysAndValues) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
		// Reads the arguments as key-value pairs. Boolean values are stored with putBoolean and
		// anything else is cast to String. For example, ("SleepMode", true, "AccountPWD",
		// "135790") stores one boolean and one string. An odd count throws
		// ArrayIndexOutOfBoundsException, and a value that is neither a Boolean nor a String
		// throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] instanceof Boolean) {
				editor.putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
			} else {
				editor.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
			}
		}
		// commit writes synchronously, and Settings.Load then refreshes the app's settings from
		// storage, so the code under test sees the new values at once.
		editor.commit();
		Settings.Load(context());
	}

	public static String stored(String key) {
		// String.valueOf turns a missing key into "null" and booleans into "true" or "false", so
		// callers compare strings.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(context()).getAll().get(key));
	}

	/** Class names of the services started (or stopped) since the last call. */
	public static Set<String> services(boolean started) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Set<String> names = new HashSet<String>();
		Intent service;
		// Drains the queue, so a second call with no new starts returns an empty set; repeated
		// starts of one service collapse into one name.
		while ((service = started ? app.getNextStartedService() : app.getNextStoppedService()) != null) {
			names.add(service.getComponent().getClassName());
		}
		return names;
	}

	/** Starts the services the app asks for, as Android would, and returns them for stopping. */
	public static List<ServiceController<? extends Service>> startServices() throws Exception {
		ApplicationManager.startRequiredServices(context());
		List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
		for (String name : services(true)) {
			// GCMIntentService is skipped because CloudTest runs it with its own intent. Every
			// other recorded service is created and started with start id 1.
			if (!name.endsWith(".GCMIntentService")) {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				services.add(Robolectric.buildService(type).create().startCommand(0, 1));
			}
		}
		idle();
		return services;
	}

	/**
	 * Returns the first controller whose service is an instance of type, or null if there is none.
	 */
	public static <T extends Service> T running(List<ServiceController<? extends Service>> services, Class<T> type) {
		for (ServiceController<? extends Service> service : services) {
			if (type.isInstance(service.get())) {
				return type.cast(service.get());
			}
		}
		return null;
	}

	public static void stop(List<ServiceController<? extends Service>> services) {
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		idle();
	}

	/**
	 * fail throws an AssertionError, which ends the loop once 5 s have passed. Each round runs the
	 * main looper and then sleeps 10 ms.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 5 s");
			}
			idle();
			Thread.sleep(10);
		}
	}

	/** Waits for the thread of the given kind that started last to end. */
	public static void awaitNewestEnds(Class<? extends Thread> type) throws Exception {
		// Takes the live thread of the given type with the highest id as the newest. If there is
		// none, session stays null and the poll throws.
		Thread newest = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread) && (newest == null || thread.getId() > newest.getId())) {
				newest = thread;
			}
		}
		final Thread session = newest;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !session.isAlive();
			}
		});
	}

	/**
	 * Waits until no thread runs a session of the given service, so that no session broadcasts
	 * into the next test after this one has ended.
	 */
	public static void awaitSessionsEnd(Class<? extends Service> service) throws Exception {
		// Matches any stack frame whose class name starts with the service's SessionThread class,
		// nested classes included.
		final String session = service.getName() + "$SessionThread";
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement frame : stack) {
						if (frame.getClassName().startsWith(session)) {
							return false;
						}
					}
				}
				return true;
			}
		});
	}

	public static Intent awaitStartedActivity() throws Exception {
		// The one-element array lets the anonymous Callable hand the intent back. Each poll pops
		// one recorded activity start.
		final Intent[] started = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(context()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	public static void broadcastStatus() {
		// Sends the local status-update broadcast and runs the looper so its receivers handle it
		// before this returns.
		LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS"));
		idle();
	}

	public static void idle() {
		// Runs the tasks due now on the main looper; tasks delayed into the future stay queued
		// until the clock is advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The PC's side: a command encrypted with the given PIN, in its wire wrapper. */
	public static String encrypted(String pin, String json) {
		MessageEncrypter encrypter = new MessageEncrypter();
		// A new salt, a key from the PIN and a new IV are made for each message, and the IV and
		// salt travel in the wrapper so the receiver can rebuild the key.
		encrypter.MakeSalt_out();
		encrypter.MakeKey_out(pin);
		encrypter.MakeIV_out();
		return MessageBuilder.MsgEncryptedMessage(encrypter.Encrypt(json), encrypter.GetCurrentIV_out(), encrypter.GetCurrentSalt_out());
	}

	/** The PC's side: the decrypted content of the phone's answer, keyed by the current PIN. */
	public static JSONObject decrypted(String wire) throws Exception {
		JSONObject message = new JSONObject(wire);
		String plain = new MessageEncrypter().Decrypt(message.getString("ENCRYPTEDMESSAGEDATA"), message.getString("IV"), message.getString("SALT"));
		// If Decrypt returns null, null is returned instead of a JSON object.
		return plain == null ? null : new JSONObject(plain);
	}
}
