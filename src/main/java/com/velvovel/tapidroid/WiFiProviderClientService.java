/*
 * Runs a TCP listener on port 6000 and gives each accepted client its own session. ServerThread
 * opens the ServerSocket, which is kept in a field that onDestroy and ServerThread.interrupt also
 * close, and it starts one SessionThread for each accepted socket. Each SessionThread runs a
 * Looper whose Handler writes JSON messages back to the client. A separate reader thread reads
 * lines from the client and posts them to that Handler, which passes them to TAPIServiceManager.
 * Local broadcasts connect the parts: WIFIDISCONNECTED stops the listener,
 * SHUTDOWN_WIFI_CONNECTIONS closes the sessions, and onStartCommand starts a new listener once
 * Wi-Fi is connected again.
 */
package com.velvovel.tapidroid;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class WiFiProviderClientService extends Service 
{

	private static final String TAG = "WiFiClientListenerService";
	/**
	 * The service broadcasts this action locally when it is stopped. Each session's reader thread
	 * registers for it and interrupts its own session when it arrives.
	 */
	private static final String SHUTDOWN_WIFI_CONNECTIONS = "com.velvovel.tapidroid.SHUTDOWN_WIFI_CONNECTIONS";
	String mClientMsg = "";
	Thread serverThread = null;
	/**
	 * ServerThread creates this socket. onDestroy and ServerThread.interrupt close it, because
	 * closing it is what wakes a thread that is blocked in accept().
	 */
	ServerSocket serverSocket = null;

	/**
	 * Returns true only when a start was requested and no exception was thrown, so a stop returns
	 * false even when it succeeds. Stopping the service ends only the listener, so the broadcast
	 * that follows is what closes sessions that are already open.
	 */
	public static boolean setServiceRunningState(Context context, boolean newRunningState) {
		boolean success = false;
		try {
			Intent wiFiClientListenerService = new Intent(context, WiFiProviderClientService.class);
			if (newRunningState) {
				context.startService(wiFiClientListenerService);
				success = true;
			} else {
				context.stopService(wiFiClientListenerService);
				// shutdown all active connections
				Intent intent = new Intent(SHUTDOWN_WIFI_CONNECTIONS);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		} catch (Exception ex) {
			TraceLog.e(TAG, "setServiceRunningState(): Exception: " + ex.toString() );
		}
		return success;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null; // no binding in this service
	}

	@Override
	public void onCreate() {
		TraceLog.d(TAG, "onCreate: Starting serverThread");
		if (serverThread != null) {
			serverThread.interrupt();
		}
		this.serverThread = new ServerThread();
		this.serverThread.start();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		TraceLog.d(TAG, "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TraceLog.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// A listener closed by WIFIDISCONNECTED is started again once Wi-Fi is connected again.
		if ((!serverThread.isAlive() || serverThread.isInterrupted()) && StateConstants.haveConnectedWifi) {
			this.serverThread = new ServerThread();
			this.serverThread.start();
		}
		// START_STICKY asks the system to recreate the service after it is killed. That runs
		// onCreate again, which starts a new listener.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		TraceLog.d(TAG, "onDestroy");
		try
		{
			if( this.serverSocket != null )
			{
				// accept() does not respond to a thread interrupt, so the socket must be closed
				// for the blocked accept() to throw SocketException and let the loop end.
				this.serverSocket.close();
			}
		} 
		catch( IOException e )
		{
			TraceLog.d(TAG, "IOException: " + e.toString());
		}
		this.serverThread.interrupt();
	}

	class ServerThread extends Thread 
	{
		
		/**
		 * Besides setting the interrupt flag, this closes the shared server socket. The accept()
		 * call then throws, and the loop sees the flag and stops.
		 */
		@Override
		public void interrupt() 
		{
			super.interrupt();
			TraceLog.d(TAG, "ServerThread interrupted");
			try
			{
				if( WiFiProviderClientService.this.serverSocket != null )
				{
					WiFiProviderClientService.this.serverSocket.close();
				}
				TraceLog.d(TAG, "ServerThread interrupted");
			} 
			catch( IOException e )
			{
				TraceLog.d(TAG, "ServerThread Interrupted: " + e.toString());
			}
		}
		
		@Override
		public void run() 
		{
			String TAG = "ServerThread";
			
			RegisterDisconnectedBroadcastReceiver();
			
			// create server socket and wait for an incoming connection.
			// If connection was established create a session thread.
			int port = 6000;
			// If binding fails, the error is only logged. When the field is still null afterwards,
			// the loop below is skipped and the thread ends.
			try {
				WiFiProviderClientService.this.serverSocket = new ServerSocket(port);
				TraceLog.d(TAG, "ServerThread(): Listening on Port " + Integer.toString(port));
			} catch (IOException e) {
				TraceLog.e(TAG, e.toString());
			}
			try {
				while (!Thread.currentThread().isInterrupted() && WiFiProviderClientService.this.serverSocket != null) 
				{   
					Socket connectionSocket = null;
					try 
					{
						connectionSocket = WiFiProviderClientService.this.serverSocket.accept();

						// hand of the newly created connectionSocket to a new SessionThread
						SessionThread sessionThread = new SessionThread(connectionSocket);
						// Each connection runs on its own thread, so the listener goes straight
						// back to accept() and several clients can be served at the same time.
						sessionThread.start();
					} 
					catch (SocketException se) 
					{
						// This is the expected result when interrupt() or onDestroy closes the
						// socket during accept(). The loop then checks its interrupt flag again.
						TraceLog.i(TAG, "ServerThread(): " + se.toString() );
					} catch (Exception e) {
						// Any other error shows a toast and waits 5000 ms before the next
						// accept(). An interrupt during that sleep throws InterruptedException
						// into the outer catch, which ends the thread.
						TraceLog.e(TAG, "ServerThread(): " + e.toString() );
						CommonUtilities.ShowToast(WiFiProviderClientService.this, "TAPIDroid: Error binding to Port " + Integer.toString(port));
						this.sleep(5000);
					}
				}
				unRegisterDisconnectedBroadcastReceiver();
			} catch (Exception e) 
			{
				TraceLog.e(TAG, "run():" + e.toString() );
			}
		}

		/**
		 * On WIFIDISCONNECTED this interrupts the listener, which closes the server socket.
		 * onStartCommand later starts a new ServerThread when StateConstants.haveConnectedWifi is
		 * true.
		 */
		private BroadcastReceiver wifiDisconnectedReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				TraceLog.i(TAG, "Incoming Intent: " + intent.getAction());
				
				if( intent.getAction().equals( "com.velvovel.tapidroid.WIFIDISCONNECTED" ) )
				{
					interrupt();
					
					unRegisterDisconnectedBroadcastReceiver();
				}
			}
		};
		
		private void RegisterDisconnectedBroadcastReceiver() 
		{
			LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(WiFiProviderClientService.this);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.velvovel.tapidroid.WIFIDISCONNECTED" );
			bManager.registerReceiver(wifiDisconnectedReceiver, intentFilter);
		}
		
		private void unRegisterDisconnectedBroadcastReceiver() 
		{
			LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(WiFiProviderClientService.this);
			bManager.unregisterReceiver(wifiDisconnectedReceiver);
		}

	}

	class SessionThread extends Thread 
	{
		private TAPIServiceManager serviceManager = null;
		/**
		 * This Handler is bound to the session thread's Looper. The reader thread posts each
		 * received line here, and any message whose data holds a "JSONMessage" string is written
		 * to the socket.
		 */
		public Handler sessionThreadHandler = null;
		Thread readerThread;
		Socket socket = null;
		DataOutputStream dataOutputStream = null;
		BufferedReader dataInputReader = null;

		/**
		 * The constructor runs on ServerThread. It registers the client's IP with
		 * KeepInForegroundService, and the reader thread removes it again when its loop ends.
		 */
		public SessionThread(Socket connectionSocket) 
		{
			// is called by ServerThread when a new connection has been established
			this.socket = connectionSocket;
			KeepInForegroundService.AddWiFiUser(WiFiProviderClientService.this.getApplicationContext(), socket.getInetAddress().toString());
		}

		private void startReaderThread() 
		{
			Runnable readerRunnable = new Runnable() 
			{
				@Override
				public void run() 
				{
					LocalBroadcastManager.getInstance(WiFiProviderClientService.this.getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter(SHUTDOWN_WIFI_CONNECTIONS));
					try {
						dataInputReader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8 * 1024); // 8K read buffer
					} catch (IOException e1) {
						TraceLog.d(TAG, e1.toString());
						e1.printStackTrace();
					}

					// If the input stream could not be opened, the read loop never runs and the
					// client is removed straight away.
					boolean connectionClosed = dataInputReader == null;
					final String UserIPAddress = socket.getInetAddress().toString();
					// READ
					while (!connectionClosed) {
						try 
						{
							// read one line
							final String newData = dataInputReader.readLine();
							// null means reached end of stream
							if (newData == null) {
								// will have to close connection

								TraceLog.i(TAG, "Connection closed!");
								connectionClosed = true;
								// finished, break the read-loop
								sessionThreadHandler.post(new Runnable() {
									public void run() {
										SessionThread.this.interrupt(); // close the session and end its thread
										// This runnable runs on the session thread, so myLooper()
										// is the session Looper, and quitting it lets run()
										// return.
										Looper.myLooper().quit();
									}
								});

							} else {
								// Lines are handed to the session thread, so serviceManager is
								// only used from the session Looper.
								sessionThreadHandler.post(new Runnable() 
								{
									public void run() 
									{
										// forward the received line to the service manager
										if (serviceManager != null) {
											serviceManager.handleNewData(newData);
										}
									}
								});
							}
						} catch (IOException e) {
							TraceLog.d(TAG, e.toString());
							e.printStackTrace();
							// a failed read means the connection is gone: close the session and end its thread
							connectionClosed = true;
							SessionThread.this.interrupt();
							// This code runs on the reader thread, where Looper.myLooper() would
							// be null, so the session Looper is reached through the handler
							// instead.
							sessionThreadHandler.getLooper().quit();
						}
					}
					LocalBroadcastManager.getInstance(WiFiProviderClientService.this.getApplicationContext()).unregisterReceiver(mMessageReceiver);
					// Both ways the loop can end, end of stream and a read error, reach this
					// cleanup.
					KeepInForegroundService.RemoveWiFiUser( WiFiProviderClientService.this.getApplicationContext(), UserIPAddress);
				}
			};
			// run the reading in its own thread so the session looper stays free
			new Thread(readerRunnable).start();
		}

		@Override
		public void interrupt() 
		{
			super.interrupt();
			TraceLog.d(TAG, "SessionThread interrupted");
			try 
			{
				// close the service manager before shutting down the socket
				if (serviceManager != null) {
					serviceManager.CloseService();
				}
				
				// shutdownInput makes the reader's readLine() return null. That path posts a
				// second interrupt(), and because socket is null by then, every step is skipped
				// except quitting the Looper.
				if ( this.socket != null && !this.socket.isInputShutdown()) {
					this.socket.shutdownInput();
				}
				
				if ( this.socket != null && !this.socket.isOutputShutdown()) {
					this.socket.shutdownOutput();
				}
				
				if ( this.socket != null && !this.socket.isClosed()) {
					this.socket.close();
				}
				
				this.socket = null;
				
			}
			catch (IOException e) {
				TraceLog.d(TAG, "SessionThread interrupt: " + e.toString());
			}
		}

		@Override
		@SuppressLint("HandlerLeak")
		public void run() 
		{
			// The Looper must be prepared before the Handler is created, because the Handler binds
			// to the current thread's Looper.
			Looper.prepare();
			
			// handler for writing to the tcp-socket
			this.sessionThreadHandler = new Handler()
			{
		       public void handleMessage( Message msg )
		       {
		    	   String JSONMessage = msg.getData().getString("JSONMessage");
		    	   if( SessionThread.this.dataOutputStream != null && JSONMessage != null)
		    	   {
						try {
							// The string is sent as UTF-8 bytes with no delimiter added, and a
							// failed write is only printed.
							SessionThread.this.dataOutputStream.write(JSONMessage.getBytes("UTF-8"));
						} catch (IOException e) {
							e.printStackTrace();
						}
		    	   }
		       }
	        };

			// The reader may post lines before serviceManager is assigned. The posts run only
			// after Looper.loop() starts, and serviceManager is set by then.
			startReaderThread();
			
			String TAG = "SessionThread";
			
			// create data-output-stream
			try {
				this.dataOutputStream = new DataOutputStream( this.socket.getOutputStream() );
			} catch (IOException e) {
				e.printStackTrace();
			}
			// forward the output to the connection socket
			this.serviceManager = new TAPIServiceManager(WiFiProviderClientService.this, this.dataInputReader, sessionThreadHandler);

			// This blocks until the Looper is quit, either after end of stream or after a read
			// failure.
			Looper.loop();
			
			TraceLog.i(TAG, "SessionThread: run(): ended" );

		}
		
		// Catches the shutdown broadcast and closes this session
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
		{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					interrupt();
				}
		};
		
	}

	public class LocalBinder extends Binder 
	{
		WiFiProviderClientService getService() 
		{
			// Return this instance so clients can call public methods
			return WiFiProviderClientService.this;
		}
	}
	
	
}
