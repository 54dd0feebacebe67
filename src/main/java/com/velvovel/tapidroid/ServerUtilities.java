package com.velvovel.tapidroid;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's cloud server (CommonUtilities.SERVER_URL): registers the GCM registration
 * id and receives the account ID under which the PC reaches this phone.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Registers off the caller's thread. The server answers with the account ID, which is stored
	 * in Settings.AccountID.
	 */
	static void doRegister(final String accountId, final String regId) {
		new Thread(new Runnable() {
			public void run() {
				register(accountId, regId);
			}
		}).start();
	}

	private static void register(String accountId, String regId) {
		try {
			String answer = post(CommonUtilities.SERVER_URL + "/register",
					"accountid=" + URLEncoder.encode(accountId, "UTF-8") + "&regid=" + URLEncoder.encode(regId, "UTF-8"));
			Settings.AccountID = answer.trim();
			Settings.Save(CommonUtilities.ServiceContext);
			StateConstants.isErrorState = false;
			StateConstants.setErrorText("");
			StateConstants.setStatusText("Registered");
			StateConstants.setRegistered(true);
		} catch (IOException ex) {
			TraceLog.e(TAG, "register: " + ex.toString());
			StateConstants.isErrorState = true;
			StateConstants.isInitializing = false;
			StateConstants.setStatusText("Not registered");
			StateConstants.setErrorText("Server error: " + ex.getMessage());
			StateConstants.setRegistered(false);
		}
	}

	static void unregister(Context context, String regId) {
		try {
			post(CommonUtilities.SERVER_URL + "/unregister", "regid=" + URLEncoder.encode(regId, "UTF-8"));
		} catch (IOException ex) {
			TraceLog.e(TAG, "unregister: " + ex.toString());
		}
	}

	/**
	 * POSTs the form body and returns the answer's body; any status but 200 throws.
	 */
	private static String post(String endpoint, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				answer.write(buffer, 0, count);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
