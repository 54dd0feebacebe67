/*
 * Runs a Bluetooth RFCOMM server and handles each connected peer on its own session thread.
 * setServiceRunningState starts the service only while Bluetooth is enabled. Otherwise it stops
 * the service and sends a local shutdown broadcast that interrupts every session. ServerThread
 * accepts connections and hands each socket to a SessionThread. The SessionThread runs a Looper
 * whose Handler writes outgoing JSON to the socket. A separate reader thread reads incoming lines
 * and posts them to that Looper for TAPIServiceManager. Each session increments the
 * KeepInForegroundService Bluetooth user count when created, and its reader thread decrements it
 * when it ends.
 */
package com.velvovel.tapidroid;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothProviderClientService extends Service {
	private static final String TAG = "BluetoothProviderClientService";
	/**
	 * Local broadcast action; each live session's reader thread registers mMessageReceiver for it
	 * and interrupts its session when it arrives.
	 */
	private static final String SHUTDOWN_BLUETOOTH_CONNECTIONS = 
			"com.velvovel.tapidroid.SHUTDOWN_BLUETOOTH_CONNECTIONS";
	
	public class LocalBinder extends Binder {
		BluetoothProviderClientService getService() {
			return BluetoothProviderClientService.this;
		}
	}
	
	/**
	 * This starts (and stops) this class. Control is used to avoid stopping and starting
	 * constantly based on phone option settings.
	 * 
	 * @param context
	 * @param newRunningState
	 */
	public static boolean setServiceRunningState(Context context, boolean newRunningState) {
		try {
			Intent BTClientListenerService = new Intent(context, BluetoothProviderClientService.class);
			// Returns true only when the service was asked to start. Stopping, a disabled adapter
			// and any exception all return false, e.g. isBluetoothEnabled false with
			// newRunningState true stops the service and returns false.
			if (StateConstants.isBluetoothEnabled && newRunningState) {
				context.startService(BTClientListenerService);
				return true;
			} else {
				context.stopService(BTClientListenerService);
				// Stopping the service closes only the server socket, so open sessions are ended
				// separately through this broadcast.
				Intent intent = new Intent(SHUTDOWN_BLUETOOTH_CONNECTIONS);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
		catch (Exception ex) {
			TraceLog.e(TAG, "setServiceRunningState(): Exception: " + ex.toString());
		}
		return false;
	}

	Thread serverThread = null;
	BluetoothServerSocket serverSocket ;
	TAPIServiceManager serviceManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
        // Get default BluetoothAdapter
        BluetoothAdapter.getDefaultAdapter();

		TraceLog.d(TAG, "onCreate: Starting serverThread");
		if (serverThread != null) {
			serverThread.interrupt();
		}
		// ServerThread is used as a Runnable inside a plain Thread, so serverThread.interrupt()
		// sets that wrapper thread's interrupt flag, which the accept loop checks.
		serverThread  = new Thread(new ServerThread());
		serverThread.start();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		TraceLog.d(TAG, "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TraceLog.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it has been killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		TraceLog.d(TAG, "onDestroy");
		try {
			if (serverSocket != null) {
				// Closing the server socket makes a blocked accept() in the server loop throw,
				// which lets the loop check its interrupt flag.
				serverSocket.close();
			}
		} catch (IOException e) {
			TraceLog.d(TAG, "IOException: " + e.toString());
		}
		serverThread.interrupt();
	}

	class ServerThread extends Thread {
		/**
		 * Since the executing thread is caught in accept() we must 
		 * close the serversocket to return. 
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			TraceLog.d(TAG, "ServerThread interrupted");
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
				TraceLog.d(TAG, "ServerThread interrupted");
			} catch (IOException e) {
				TraceLog.d(TAG, "ServerThread Interrupted: " + e.toString());
			}
		}

		BluetoothAdapter bluetoothAdapter = null;
		
		@Override
		public void run() {
			try {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// If listening fails, serverSocket stays null, and the accept loop below is
				// skipped entirely.
				serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("TAPIDroid", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			} catch(IOException e) {
				TraceLog.e(TAG, "ServerThread(): " + e.toString());
			}
			try {
				// Thread.currentThread() here is the wrapper thread created in onCreate, so
				// interrupting it ends the loop at the next check.
				while(!Thread.currentThread().isInterrupted() && serverSocket != null) {
					try {
						// Each accepted connection gets its own SessionThread, so several peers
						// can be served at once.
						SessionThread sessionThread = new SessionThread(serverSocket.accept());
						sessionThread.start();
					} catch (SocketException se) {
						// This happens on socket close
						TraceLog.i(TAG, "ServerThread(): " + se.toString());
					} catch (Exception e) {
						TraceLog.e(TAG, "ServerThread(): " + e.toString());
						// Pauses for a second after an unexpected accept failure so the loop does
						// not spin. An interrupt during this sleep is caught by the outer catch,
						// which ends run.
						Thread.sleep(1000);
					}
				}
			}
			catch (Exception ex) {
				TraceLog.e(TAG, "run():" + ex.toString());
			}
		}
	}

	class SessionThread extends Thread {
		Thread readerThread;
		/**
		 * Set in run once the output stream exists. Until then the reader thread skips replies to
		 * {HELO}, and posted data is dropped.
		 */
		private TAPIServiceManager serviceManager = null;
		public Handler sessionThreadHandler = null;
		BluetoothSocket socket = null;
		DataOutputStream dataOutputStream = null;
		BufferedReader dataInputReader = null;

		public SessionThread(BluetoothSocket connectionSocket) {
			socket = connectionSocket;
			TraceLog.d(TAG, "New Bluetooth connection: " + socket.getRemoteDevice().getAddress());
			// Counted here and decremented only when the reader thread's loop ends.
			KeepInForegroundService.IncrementBluetoothUser(getApplicationContext());
		}
		
		/**
		 * This receiver makes sure we shutdown all active threads simultaneously.
		 */
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SessionThread.this.interrupt();
			}
		};
		
		/**
		 * Generate a JSON string identifying the Android phone.
		 *  
		 * @return A JSON string.
		 */
		private String CreatePhoneIdentificationMessage() {
			// Null fields are sent as empty strings. A null OwnPhoneNumber is also replaced with
			// "" in Settings itself, which changes the shared value. The trailing "\n" makes the
			// message one line for the peer. A JSONException yields "" instead.
			String JsonMessage = null;
			
			String _hostname = CommonUtilities.getHostname("");
			String _macaddress = CommonUtilities.getBluetoothMACAddress();
			String _devicemodel = android.os.Build.MODEL;
			String _pinHash = CommonUtilities.getPinHash();

			try
			{
				JSONObject jObjectData = new JSONObject();

				jObjectData.put("type", "TapiDroidPhoneIdentification");
				jObjectData.put("MESSAGETYPE", "TapiDroidPhoneIdentification");
				jObjectData.put("hostname", _hostname == null ? "" : _hostname);
				jObjectData.put("macaddress", _macaddress == null ? "": _macaddress);
				jObjectData.put("model", _devicemodel == null ? "" : _devicemodel);
				jObjectData.put("pinhash", _pinHash == null ? "" : _pinHash);
				if (Settings.OwnPhoneNumber == null) {
					Settings.OwnPhoneNumber = "";
				}
				jObjectData.put("phonenumber", Settings.OwnPhoneNumber);
				jObjectData.put("cloudid", Settings.AccountID);

				JsonMessage = jObjectData.toString();
				JsonMessage = JsonMessage + "\n";
				TraceLog.d(TAG, "CreatePhoneIdentificationMessage: " + JsonMessage);
			}
			catch (JSONException ex)
			{
				JsonMessage = "";
				TraceLog.e(TAG, "CreatePhoneIdentificationMessage: " + ex.toString());
			}
			return JsonMessage;
		}
	 
		/**
		 * will send a welcome message back on established connection
		 * @param serviceManager the service manager used to send the message
		 */
		private void sendWelcomeMessage(TAPIServiceManager serviceManager) {
			// The message separator MUST be a single line feed (\n).
			TraceLog.d(TAG, "sendWelcomeMessage: ");
			serviceManager.sendJSONMessage(CreatePhoneIdentificationMessage());
		}
		
		private void startReaderThread() {
			Runnable readerRunnable = new Runnable() {
				public void run() {
					// Registered on the reader thread and unregistered by the same thread after
					// its loop, so the receiver lives exactly as long as the read loop.
					LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter(SHUTDOWN_BLUETOOTH_CONNECTIONS));

					try {
						dataInputReader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);
					} catch (IOException e1) {
						TraceLog.d(TAG, e1.toString());
						e1.printStackTrace();
					}
					// If the input stream could not be opened, the loop never runs, and the thread
					// goes straight to unregistering and decrementing the user count.
					boolean connectionClosed = dataInputReader == null;
					while (!connectionClosed) {
						try {
							String newData = dataInputReader.readLine();
							if (newData == null) {
								TraceLog.i(TAG, "Connection closed!");
								connectionClosed = true;
								// At end of stream the interrupt and Looper quit are posted to the
								// session thread, so they run on the thread that owns the Looper.
								sessionThreadHandler.post(new Runnable() {
									public void run() {
										SessionThread.this.interrupt(); // close the session and end its thread
										Looper.myLooper().quit();
									}
								});
							} else {
								// The peer can request identification at any time by sending
								// {HELO} (case ignored). It is answered from the reader thread.
								// Before the session thread has its service manager, its own welcome
								// message is still to come.
								if (newData.equalsIgnoreCase("{HELO}")) {
									if (serviceManager != null) {
										sendWelcomeMessage(serviceManager);
									}
								} else {
									final String finalNewData = newData;
									// Lines are handed to the session thread's Looper, so
									// handleNewData always runs on the session thread, not on this
									// blocking reader.
									sessionThreadHandler.post(new Runnable() {
										public void run() {
											if (serviceManager != null) {
												serviceManager.handleNewData(finalNewData);
											}
										}
									});
								}
							}
						} catch (IOException e) {
							TraceLog.d(TAG, e.toString());
							connectionClosed = true;
							// On a read error the session is interrupted and its Looper is quit
							// directly from the reader thread.
							SessionThread.this.interrupt();
							sessionThreadHandler.getLooper().quit();
						}
					}
					LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
					KeepInForegroundService.DecrementBluetoothUser(getApplicationContext());
				}
			};

			readerThread = new Thread(readerRunnable);
			readerThread.start();
		}
		
		/**
		 * Close the service manager and the Bluetooth socket.
		 */
		@Override
		public void interrupt() {
			// Closes the service manager first and then the socket. Closing the socket also makes
			// a pending readLine in the reader thread throw, which ends that thread.
			super.interrupt();
			TraceLog.d(TAG, "SessionThread interrupted");
			try {
				if (serviceManager != null) {
					serviceManager.CloseService();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				TraceLog.d(TAG, "SessionThread interrupt: " + e.toString());
			}
			socket = null;
		}

		@Override
		@SuppressLint("HandlerLeak")
		public void run() {
			// The Looper must be prepared before the Handler is created, because the Handler binds
			// to the Looper of the thread that creates it.
			Looper.prepare();

			sessionThreadHandler = new Handler() {
				public void handleMessage(Message msg) {
					Bundle msgBundles = msg.getData();
					String JSONMessage = msgBundles.getString("JSONMessage");
					// A message is written as UTF-8 bytes only when the output stream exists and
					// the bundle carries a "JSONMessage" string; otherwise it is dropped.
					if (dataOutputStream != null && JSONMessage != null) {
						try {
							dataOutputStream.write(JSONMessage.getBytes("UTF-8"));
						} catch (IOException e) {
							TraceLog.e(TAG, e.toString());
						}
					}
				}
			};

			// The reader thread starts before the output stream and service manager exist, so it
			// can receive data before serviceManager is set.
			startReaderThread();

			String TAG = "SessionThread";
			try {
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The manager gets this service as its context, the reader (possibly still null, since
			// the reader thread opens it concurrently) and the Handler used for writing.
			serviceManager = new TAPIServiceManager(BluetoothProviderClientService.this, dataInputReader, sessionThreadHandler);

			try {
				// Waits half a second before the welcome message; an interrupt during the wait is
				// ignored.
				Thread.sleep(500);
			} catch (InterruptedException e2) {
			}
			// welcome message to connected devices
			sendWelcomeMessage(serviceManager);

			// Blocks, dispatching reads and writes, until the Looper is quit on connection close
			// or a read error.
			Looper.loop();
			TraceLog.i(TAG, "SessionThread: run(): ended");
		}
	}
}
