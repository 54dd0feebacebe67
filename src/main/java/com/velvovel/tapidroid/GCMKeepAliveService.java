/*
 * Runs a background loop that, every four minutes while StateConstants reports an internet
 * connection, broadcasts two heartbeat intents so that the system push channel keeps its
 * connection open. setServiceRunningState starts the service only when the device is online, push
 * notifications are enabled in Settings and a start is asked for; every other combination stops
 * it. onCreate starts the loop thread for each service instance and onDestroy interrupts it, which
 * ends the loop.
 */
package com.velvovel.tapidroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class GCMKeepAliveService extends Service { 

	public class LocalBinder extends Binder {
		GCMKeepAliveService getService() {
			return GCMKeepAliveService.this;
		}
	}
	
    private static final String TAG = "GCMKeepAliveService";
    /**
     * Set in onCreate; onDestroy dereferences it, so it expects onCreate to have run first.
     */
    Thread keepAliveThread = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
  	public void onCreate(){
		TraceLog.d(TAG,"onCreate: Starting CommsThread");
		keepAliveThread = new Thread(new KeepAliveThread());
		keepAliveThread.start();
    }

	@Override
   	public void onStart(Intent intent, int startid) {
   		TraceLog.d(TAG,"onStart");
   	}
	   
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TraceLog.d(TAG,"onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreation runs onCreate, which starts a new heartbeat thread.
		return Service.START_STICKY;
	}
	   
	@Override
	public void onDestroy(){
		TraceLog.d(TAG,"onDestroy");
		// Interrupting this thread either breaks the sleep with an InterruptedException or fails
		// the next isInterrupted check in run, so the loop ends either way.
		keepAliveThread.interrupt();
	}
	
	public static void setServiceRunningState(Context context, boolean newRunningState) {
		try {
			Intent GCM_KeepAliveService = new Intent(context, GCMKeepAliveService.class);
			if (StateConstants.isConnectedToInternet && Settings.ActivatePushNotificationService && newRunningState)
				context.startService(GCM_KeepAliveService);
			else
				context.stopService(GCM_KeepAliveService);
		} catch (Exception ex) {
			TraceLog.e(TAG, "setServiceRunningState(): Exception: "+ex.toString());
		}
	}

	class KeepAliveThread extends Thread{
		public void interrupt(){
			super.interrupt();
	        TraceLog.d(TAG, "KeepAliveThread interrupted");
		}
		
	    private void SendKeepAlive() {
	        try
	        {
	        	Intent MCS_Intent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
	        	Intent GTALK_Intent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
	        	
	        	// System broadcasts, so that the push service of the system receives them
	        	GCMKeepAliveService.this.sendBroadcast(MCS_Intent);
	        	GCMKeepAliveService.this.sendBroadcast(GTALK_Intent);
			} catch (Exception e) {
				TraceLog.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
		
		public void run(){
			while(!Thread.currentThread().isInterrupted()){
	            try{
	        		if (StateConstants.isConnectedToInternet)
	        		{
	            		SendKeepAlive();
	                	TraceLog.d(TAG, "KeepAlive sent");
	        		}
					// The sleep runs even when offline, so the connection state is rechecked every
					// 240 seconds; an interrupt here leaves the loop, while any other exception is
					// logged and the loop goes on.
					Thread.sleep(1000*60*4); //sleep 240s 
				}
	        	catch (InterruptedException e){
	                TraceLog.d(TAG, "Thread interrupted");
	                break;
	        	}
				catch(Exception ex){
		        	TraceLog.e(TAG, ex.toString());
				}
			}
		}
	}
}
