package com.velvovel.tapidroid;

import static org.junit.Assert.fail;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Plays the PC program: writes encrypted commands as lines and reads the phone's messages, which
 * follow each other on the wire without separators. The phone's main looper runs while it waits.
 * Over Wi-Fi it is a TCP socket; over Bluetooth, the streams of Robolectric's RFCOMM socket.
 */
public class PcClient {

	final InputStream in;
	final OutputStream out;
	final String pin;
	Socket socket;

	public PcClient(InputStream in, OutputStream out, String pin) {
		this.in = in;
		this.out = out;
		this.pin = pin;
	}

	public static PcClient overWifi(String pin) throws Exception {
		Socket socket = null;
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("127.0.0.1", 6000);
			} catch (java.net.ConnectException notYetListening) {
				if (tries > 50) {
					throw notYetListening;
				}
				Thread.sleep(100);
			}
		}
		PcClient pc = new PcClient(socket.getInputStream(), socket.getOutputStream(), pin);
		pc.socket = socket;
		return pc;
	}

	public void sendLine(String line) throws Exception {
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	public void send(String command) throws Exception {
		sendLine(TestDevice.encrypted(pin, command));
	}

	/** The next whole JSON object the phone sent, as it came. */
	public String nextRaw() throws Exception {
		StringBuilder message = new StringBuilder();
		int depth = 0;
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			TestDevice.idle();
			if (in.available() == 0) {
				Thread.sleep(5);
				continue;
			}
			int c = in.read();
			if (message.length() == 0 && c != '{') {
				continue;
			}
			message.append((char) c);
			if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return message.toString();
			}
		}
		fail("no message from the phone within 5 s; so far: " + message);
		return null;
	}

	/** The next encrypted message, decrypted with the PIN. */
	public JSONObject next() throws Exception {
		return TestDevice.decrypted(nextRaw());
	}

	public String nextType() throws Exception {
		return next().getString("MESSAGETYPE");
	}

	public void close() throws Exception {
		socket.close();
	}
}
