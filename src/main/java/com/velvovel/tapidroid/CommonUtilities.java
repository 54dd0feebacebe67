package com.velvovel.tapidroid;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.security.MessageDigest;

/**
 * Static helpers and process-wide values shared by the services, receivers and screens.
 */
public final class CommonUtilities {

	private static final String TAG = "CommonUtilities";

	/** Package of the Pro key app whose presence unlocks the Pro version. */
	static final String PRO_KEY_PACKAGE = "com.velvovel.tapidroid.prokey";

	/** Base URL of the app's cloud server. */
	public static String SERVER_URL = "http://www.cloud.example/tapidroid";

	public static Context ServiceContext = null;
	public static boolean activityVisible = false;
	public static String GCMDeviceRegID = "";

	private static final int USERINFO_NOTIFICATION_ID = 0x53A;

	/**
	 * Shows the text as a long toast. The toast is posted to the main thread, since most callers
	 * run on service or socket threads.
	 */
	public static void ShowToast(final Context context, final String text) {
		if (context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static boolean isNullOrBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Keeps only dialable characters: "+49 (30) 123-4" becomes "+49301234".
	 */
	public static String CleanPhoneNumber(String phoneNumber) {
		StringBuilder cleaned = new StringBuilder();
		if (phoneNumber != null) {
			for (char aChar : phoneNumber.toCharArray()) {
				if ("0123456789+#".indexOf(aChar) >= 0) {
					cleaned.append(aChar);
				}
			}
		}
		return cleaned.toString();
	}

	/**
	 * The SIM's line number, or "" when there is none or it may not be read.
	 */
	public static String getOwnPhoneNumber(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = telephonyManager.getLine1Number();
			return number == null ? "" : number;
		} catch (Exception ex) {
			TraceLog.e(TAG, "getOwnPhoneNumber: " + ex.toString());
			return "";
		}
	}

	public static boolean getWiFiAvailable(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	public static boolean getWiFiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.isConnected();
	}

	private static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	/**
	 * The Wi-Fi IPv4 address in dotted form. WifiInfo holds it with the first octet lowest.
	 */
	public static String getIPAddrString(Context context) {
		int ip = getWifiInfo(context).getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static String getMACAddr(Context context) {
		return getWifiInfo(context).getMacAddress();
	}

	/**
	 * The network name without the quotes Android puts around it.
	 */
	public static String getSSID(Context context) {
		String ssid = getWifiInfo(context).getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * The device's host name (the system property net.hostname), or the fallback when it has none.
	 */
	public static String getHostname(String fallback) {
		try {
			String hostname = (String) Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class).invoke(null, "net.hostname");
			if (!isNullOrBlank(hostname)) {
				return hostname;
			}
		} catch (Exception ex) {
			TraceLog.e(TAG, "getHostname: " + ex.toString());
		}
		return fallback;
	}

	public static boolean getBluetoothAvailable() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	public static String getBluetoothMACAddress() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter == null ? "" : bluetoothAdapter.getAddress();
	}

	/**
	 * SHA-256 of the PIN as lower-case hex, so a PC can match the phone without knowing the PIN.
	 */
	public static String getPinHash() {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Settings.AccountPWD.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception ex) {
			TraceLog.e(TAG, "getPinHash: " + ex.toString());
			return "";
		}
	}

	public static void MakeCall(Context context, String phoneNumber) {
		TraceLog.i(TAG, "MakeCall: " + phoneNumber);
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}

	/**
	 * "DROPCALL" ends the current call, "ACCEPTCALL" answers the ringing one.
	 */
	public static void CallAction(Context context, String action) {
		try {
			TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
			if (action.equals("DROPCALL")) {
				telecomManager.endCall();
			} else if (action.equals("ACCEPTCALL")) {
				telecomManager.acceptRingingCall();
			}
		} catch (Exception ex) {
			TraceLog.e(TAG, "CallAction " + action + ": " + ex.toString());
		}
	}

	/**
	 * Shows the PC's message as a status-bar notification and in UserInfoDialogActivity. IconName
	 * names a drawable of this app; an unknown name gives the small status-bar icon.
	 */
	public static void showInfoStatusNotification(Context context, String Header, String Ticker, String Text, String IconName) {
		int icon = context.getResources().getIdentifier(IconName, "drawable", context.getPackageName());
		if (icon == 0) {
			icon = R.drawable.ic_statusbaricon_small;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(icon)
			.setTicker(Ticker)
			.setContentTitle(Header)
			.setContentText(Text)
			.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(USERINFO_NOTIFICATION_ID, builder.build());

		UserInfoDialogActivity.ShowUserInfoDialog(context, Header, Ticker, Text, IconName);
	}

	/**
	 * Sets Settings.ProInstalled from whether the Pro key app is installed. Without it, the first
	 * check in the process starts the trial period.
	 */
	public static void CheckProInstalled(Context context) {
		boolean installed;
		try {
			context.getPackageManager().getPackageInfo(PRO_KEY_PACKAGE, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		Settings.ProInstalled = installed;
		// Saved, so that each Settings.Load reads back the result of the last check.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ProInstalled", installed).commit();
		if (!installed && !StateConstants.licenseCheckDone) {
			StateConstants.licenseCheckDone = true;
			KeepInForegroundService.StartTryProPeriod();
		}
	}
}
