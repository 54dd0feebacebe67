/*
 * Announces the phone on the local Wi-Fi network so other machines can discover it. Creating the
 * service starts a background loop that runs only while StateConstants.haveConnectedWifi is true.
 * Each round gathers network and device details, builds a JSON identification message and encrypts
 * it with MessageEncrypter in discovery mode. The result goes out as one UDP datagram to port
 * 17394, and the loop pauses three seconds between rounds. onDestroy interrupts the loop,
 * onStartCommand asks to be restarted if killed, and binding returns no binder.
 */
package com.velvovel.tapidroid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiDiscoveryService extends Service {

	Thread myCommsThread = null;
	private static final String TAG = "WiFiDiscoveryService";

	/** Where the identification datagram goes; runs point it at this machine. */
	public static String BROADCAST_ADDRESS = "255.255.255.255";

	private String _ipaddress;
	private String _hostname;
	private String _macaddress;
	private String _ssid;
	private String _devicemodel;
	private String _pinHash;

	ServerSocket serverSocket = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		TraceLog.d(TAG, "onCreate: Starting CommsThread");
		// CommsThread is run as the Runnable of a separate Thread, so onDestroy interrupts that
		// wrapper, which is also the thread the loop's Thread.currentThread() check looks at.
		myCommsThread = new Thread(new CommsThread());
		myCommsThread.start();
	}

	class CommsThread extends Thread {

		Socket socket = null;

		DatagramSocket datagramSocket;

		DatagramPacket datagramPacket;


		ServerSocket serverSocket = null;
		BufferedReader dataInputReader = null;
		DataOutputStream dataOutputStream = null;
		MessageEncrypter messageEncrypter=null;

		public CommsThread()
		{
			// Runs on the thread that constructs it, here the service's onCreate, before any
			// sending starts.
			InitEncryption();
		}

		public void interrupt() {
			super.interrupt();
			TraceLog.d(TAG, "CommsThread interrupted");

		}

		public void run() {

			while (!Thread.currentThread().isInterrupted()) {

				try {
					//Only if we have a connection we should advertise our phonenumber

					if(StateConstants.haveConnectedWifi)
					{
						getDeviceInformation();
						InitDatagram();
						SendBroadCastMessage();
						datagramSocket.close();
					}
					// An interrupt during the sleep ends the loop through the catch below; one
					// during the work leaves the flag set, so the while check ends it instead. Any
					// other exception is logged and the loop carries on.
					Thread.sleep(3000);
					
				} catch (InterruptedException e) {
					TraceLog.d(TAG, "Thread interrupted");
					break;
				} catch (Exception e) {
					TraceLog.e(TAG, e.toString());
				}

			}

		}

		private void InitEncryption()
		{
			messageEncrypter=new MessageEncrypter();
			messageEncrypter.SetDiscoveryMode();
		}
		private void InitDatagram()
		{
			try
			{
				datagramSocket = new DatagramSocket();
				datagramSocket.setSendBufferSize(2048);
				// Broadcast must be enabled to send to a broadcast address; a fresh socket is
				// opened each round and closed again in run.
				datagramSocket.setBroadcast(true);
				datagramSocket.setReuseAddress(false);

				String msg = CreatePhoneIdentificationMessage();

				//Encrypt the source...
				msg=messageEncrypter.Encrypt(msg);


				// The packet is rebuilt each round from the encrypted JSON text, so changed device
				// details go out on the next send.
				datagramPacket = new DatagramPacket(msg.getBytes(),msg.length(), InetAddress.getByName(BROADCAST_ADDRESS), 17394);
			}
			catch (SocketException ex1)
			{
				TraceLog.e(TAG, "SendBroadCastMessage: SocketException:" + ex1.toString());
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
		}
		private void getDeviceInformation()
		{
			try {



				_ipaddress = CommonUtilities.getIPAddrString(WiFiDiscoveryService.this);
				_hostname = CommonUtilities.getHostname(_ipaddress);
				_macaddress = CommonUtilities.getMACAddr(WiFiDiscoveryService.this);
				_ssid = CommonUtilities.getSSID(WiFiDiscoveryService.this);
				_devicemodel = Build.MODEL;
				_pinHash=CommonUtilities.getPinHash();
			} catch (Exception ex) {	
				// A failure leaves the remaining fields with the previous round's values, or null
				// on the first round, which the message builder turns into empty strings.
				TraceLog.e(TAG, "SendBroadCastMessage: getNetworkInfos-Exception: " + ex.toString());

			}

		}

		private String CreatePhoneIdentificationMessage()
		{
			String msg="";

			try
			{
				JSONObject jObjectData = new JSONObject();
				jObjectData.put("type","TapiDroidPhoneIdentification");				
				// Each null field is replaced by an empty string and stored back, so every key
				// appears in the JSON message.
				if(_hostname == null) {
					_hostname = "";
				}
				jObjectData.put("hostname",_hostname);
				if(_ipaddress == null) {
					_ipaddress = "";
				}
				jObjectData.put("ipaddress",_ipaddress);
				if(_macaddress == null) {
					_macaddress = "";
				}
				jObjectData.put("macaddress",_macaddress);
				if(_ssid == null) {
					_ssid = "";
				}
				jObjectData.put("ssid",_ssid);
				if(_devicemodel == null) {
					_devicemodel = "";
				}
				jObjectData.put("model",_devicemodel);
				if(_pinHash == null) {
					_pinHash = "";
				}
				jObjectData.put("pinhash",_pinHash);

				if(Settings.OwnPhoneNumber== null) 
				{
					Settings.OwnPhoneNumber = "";
				}	

				jObjectData.put("phonenumber",Settings.OwnPhoneNumber);
				jObjectData.put("cloudid",Settings.AccountID);
				msg=jObjectData.toString();
			}
			catch ( JSONException ex)
			{
				TraceLog.e(TAG, "CreatePhoneIdentificationMessage: " + ex.toString());
			}
			// An empty string comes back if building the JSON fails.
			return msg;
		}

		private void SendBroadCastMessage(){

			try
			{
				// Guards against InitDatagram having failed before it assigned the socket or
				// packet.
				if (datagramSocket!=null && datagramPacket!=null)
				{
					datagramSocket.send(datagramPacket);
				}

			}
			catch (SocketException ex1)
			{
				TraceLog.e(TAG, "SendBroadCastMessage: SocketException:" + ex1.toString());
			}
			catch (IOException ex2)
			{
				TraceLog.e(TAG, "SendBroadCastMessage: IOException:" + ex2.toString());
			}
		}

	}

	@Override
	public void onStart(Intent intent, int startid) {
		TraceLog.d(TAG, "onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		TraceLog.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		//We want this service to continue running until it is explicitly stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		TraceLog.d(TAG, "onDestroy");
		myCommsThread.interrupt();
		
	}







	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance; since onBind returns null, clients do not
		 * receive this binder through binding.
		 */
		WiFiDiscoveryService getService() {
			return WiFiDiscoveryService.this;
		}
	}

}
