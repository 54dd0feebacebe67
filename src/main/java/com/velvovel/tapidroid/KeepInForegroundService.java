/*
 * Keeps the app in the foreground with a persistent notification that shows how many users are
 * connected over Bluetooth and WiFi. The counts live in static fields shared by all callers. Each
 * add or remove broadcasts the application status and a local UPDATE_SERVICE_NOTIFICATION intent,
 * which the running service answers by rebuilding and reposting its notification. onCreate
 * registers that receiver before the first startForeground call, and onDestroy unregisters it and
 * removes the notification. A separate five-minute countdown is kept in TryPro_SecondsLeft.
 */
package com.velvovel.tapidroid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velvovel.tapidroid.mainactivity.SplashActivity;

import java.util.ArrayList;

public class KeepInForegroundService extends Service {

	private static final String TAG = "KeepInForegroundService";
	public static final String UPDATE_SERVICE_NOTIFICATION = "com.velvovel.tapidroid.UPDATE_SERVICE_NOTIFICATION";
	
	/**
	 * Holds each WiFi user once, after '/' characters are stripped; registerForeground reads its
	 * size for the count.
	 */
	private static ArrayList<String> WiFiUserList = new ArrayList<String>();
	/**
	 * A plain counter rather than a set: every increment needs a matching decrement, and extra
	 * decrements make it negative.
	 */
	private static int BluetoothUserActive = 0;
	public static int TryPro_SecondsLeft = 0;

	
	public class LocalBinder extends Binder {
		KeepInForegroundService getService() {
			return KeepInForegroundService.this;
		}
	}
	
	/**
	 * Returns true only when a start was requested and startService returned without an exception;
	 * a stop always returns false.
	 */
	public static boolean setServiceRunningState(Context context, boolean newRunningState) {
		boolean startRequested = false;
		try {
			Intent keepInForegroundService = new Intent(context, KeepInForegroundService.class);
			if (newRunningState) {
				context.startService(keepInForegroundService);
				startRequested = true;
			} else {
				context.stopService(keepInForegroundService);
			}
		} catch (Exception ex) {
			TraceLog.e(TAG, "setServiceRunningState(): Exception: "+ex.toString());
		}
		return startRequested;
	}
	
    private BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {	
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		String dataString = intent.getAction();
    	
    		if (dataString.equals(UPDATE_SERVICE_NOTIFICATION))
    		{
        		// Posting the notification again under the same id replaces the one shown, so the
        		// user count stays current.
        		registerForeground();	
    		}
    	}
  	};

  	private void RegisterUpdateBroadcastReceiver()
    {
    	LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
    	IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_SERVICE_NOTIFICATION);
		bManager.registerReceiver(updateReceiver, intentFilter);
    }

  	private void unRegisterUpdateBroadcastReceiver()   
  	{
  		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
  		bManager.unregisterReceiver(updateReceiver);    
  	}

	public static void BroadcastUpdatedState(Context context){
		try {
	    	Intent StatusIntent = new Intent(UPDATE_SERVICE_NOTIFICATION);
	    	// Delivered only inside this process; if the service is not running, no receiver is
	    	// registered and the update is dropped.
	    	LocalBroadcastManager.getInstance(context).sendBroadcast(StatusIntent);
		} catch (Exception ex) {
			TraceLog.e(TAG, "BroadcastUpdatedState: "+ex.toString());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
  	public void onCreate() {
   		TraceLog.d(TAG,"onCreate()");
   		RegisterUpdateBroadcastReceiver();
   		registerForeground();
   	}

	@Override
  	public void onStart(Intent intent, int startid) {
    	TraceLog.d(TAG,"onStart");
    }
	   
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	TraceLog.d(TAG,"onStartCommand");
		super.onStartCommand(intent, flags, startId);
		return Service.START_STICKY;
	}
	
	@Override
   	public void onDestroy() {
       	TraceLog.d(TAG,"onDestroy");
       	unRegisterUpdateBroadcastReceiver();
       	unRegisterForeground();
	}

	public static void IncrementBluetoothUser(Context context){
		BluetoothUserActive++;
		ApplicationManager.broadcastApplicationStatus(context);
		BroadcastUpdatedState(context);
	}

	public static void DecrementBluetoothUser(Context context){
		BluetoothUserActive--;
		ApplicationManager.broadcastApplicationStatus(context);
		BroadcastUpdatedState(context);
	}

	public static boolean GetBluetoothUserConnected(){
		return (BluetoothUserActive>0);
	}
	
	public static void AddWiFiUser(Context context,String User){
		User = User.replace("/", "");
		
		if (!WiFiUserList.contains(User)){
			WiFiUserList.add(User);
		}	
		ApplicationManager.broadcastApplicationStatus(context);
		BroadcastUpdatedState(context);
	}
	
	public static void RemoveWiFiUser(Context context,String User){
		User = User.replace("/", "");

		// Removing a user that is not in the list is ignored, but the status is broadcast anyway.
		if (WiFiUserList.contains(User)){
			WiFiUserList.remove(User);
		}	
		ApplicationManager.broadcastApplicationStatus(context);
		BroadcastUpdatedState(context);
	}


	public static ArrayList<String> GetWiFiUserList(){
		// Returns the shared list itself, so changes made by callers affect the count shown in the
		// notification.
		return WiFiUserList;
	}

	private void registerForeground(){
		TraceLog.d(TAG, "Register Service in Foreground");
		Context ctx = getApplicationContext();
		Resources res = ctx.getResources();
		String UserConnected = res.getString(R.string.notification_info_no_user_connected);
		int UserCount = BluetoothUserActive+WiFiUserList.size();
		// Clamps a negative total, which occurs when Bluetooth decrements outnumber increments.
		// With 1 Bluetooth user and 2 WiFi users, the text becomes "3 " followed by the
		// notification_info string.
		if (UserCount<0) UserCount=0;
		if (UserCount>0)
			UserConnected = String.format("%d " + res.getString(R.string.notification_info),UserCount);
		// Create notification to be displayed while the service runs
		Intent notificationIntent = new Intent(ctx, SplashActivity.class);
		// FLAG_UPDATE_CURRENT lets each rebuild reuse the same PendingIntent and update it instead
		// of creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
		builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.ic_statusbaricon_small)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_statusbaricon_large))
			.setTicker(res.getString(R.string.notification_ticker))
			.setContentTitle(res.getString(R.string.notification_title))
			.setContentText(UserConnected);

		// A current timestamp is set only while someone is connected; with no users the time stays
		// fixed at 0, so rebuilding the idle notification does not refresh it.
		if (UserCount>0)
			builder.setWhen(System.currentTimeMillis());
		else
			builder.setWhen(0);

		int NOTIFICATION_ID = 0x539;// must not be 0		
		Notification n = builder.build();
		startForeground(NOTIFICATION_ID, n);
	}
	
	private void unRegisterForeground(){
		stopForeground(true);	
	}

	/**
	 * Counts 300 seconds down to 0, one step per second, on a Handler bound to the main looper,
	 * so the count goes on after the calling thread ends. Each call resets the count to 300 and
	 * posts another runnable, so overlapping calls decrement more than once per second.
	 */
	public static void StartTryProPeriod() {
		TryPro_SecondsLeft = 5*60;	// 5 mins...
		final Handler handler = new Handler(Looper.getMainLooper());
		
		Runnable runnable = new Runnable() {
	      @Override
	      public void run() {
	    	  if (TryPro_SecondsLeft>0) {
	    		  TryPro_SecondsLeft--;
	    		  handler.postDelayed(this, 1000);
	    	  }
	      }
	    };
	    handler.post(runnable);
	}

}
