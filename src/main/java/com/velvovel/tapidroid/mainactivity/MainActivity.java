/*
 * Runs the app's main screen: a navigation drawer whose rows map through DrawerItemPosition to
 * fragments shown in one container, plus a Help row that opens a web page. onCreate loads
 * settings, binds the GCM registration service, starts the required services, builds the drawer
 * and registers a local broadcast receiver whose connection-status intents refresh the drawer's
 * on/off labels. The lifecycle callbacks set the shared CommonUtilities.activityVisible flag,
 * start the WiFi discovery service one second later only if the activity is still visible, and
 * stop it on pause and stop. The sleep-mode action toggles a saved setting, and its menu item is
 * visible only while the home page is current.
 */
package com.velvovel.tapidroid.mainactivity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovel.tapidroid.ApplicationManager;
import com.velvovel.tapidroid.CommonUtilities;
import com.velvovel.tapidroid.GCMRegistrationService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.SettingsActivity;
import com.velvovel.tapidroid.StateConstants;
import com.velvovel.tapidroid.TraceLog;
import com.velvovel.tapidroid.WiFiDiscoveryService;
import com.velvovel.tapidroid.mainactivity.adapter.NavDrawerListAdapter;
import com.velvovel.tapidroid.mainactivity.model.NavDrawerItem;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {

	/***************************************************************************************************
	 * Private members
	 ***************************************************************************************************/
	private String TAG = "MainActivity";
	/**
	 * Set to true by doBindService and back to false after unbinding, so doUnbindService calls
	 * unbindService at most once per bind.
	 */
	private Boolean isGCMServiceBound;
	/**
	 * Drawer position of the fragment last shown by displayView; it drives the back button and the
	 * sleep-mode item, and it survives recreation under the "VisiblePage" key.
	 */
	private int currentPageID;
	private GCMRegistrationService gcmRegistrationService;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] navMenuTitles;
	private TypedArray navMenuIcons;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateSleepModeMenuItemVisibility checks
	 * it before use.
	 */
	MenuItem SleepModeMenuItem;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter mDrawListAdapter;

	/**
	 * Each fragment is created lazily by displayView on its first selection and reused on later
	 * selections.
	 */
	HomeFragment mHomeFragment;
	CloudFragment mCloudFragment;
	WiFiFragment mWiFiFragment;
	BluetoothFragment mBluetoothFragment;
	AboutFragment mAboutFragment;
	
	/***************************************************************************************************
	 * Public enums and constants
	 ***************************************************************************************************/
	public static final String UPDATE_MAINVIEW_CONNECTIONSTATUS = "com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS";
	/**
	 * Each value is used as an index into the nav_drawer_items and nav_drawer_icons resource
	 * arrays, into navDrawerItems and as a case in displayView, so all four must keep the same
	 * order.
	 */
	public enum DrawerItemPosition{
		Home(0),
		Cloud(1),
		WiFi(2),
		Bluetooth(3),
		Help(4),
		About(5);
		
		private final int value;
		
		private DrawerItemPosition(int value) {
			this.value = value;
		}
		
		public int getValue(){
			return value;
		}
	}
	
	/***************************************************************************************************
	 * Event Handlers
	 ***************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each startup step has its own try, so a failing step shows a toast and the later steps
		// still run.
		try{
			setContentView(R.layout.activity_main);
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: setContentView " + ex.getMessage());
		}
		try{
			Settings.Load(this);
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: Settings.load " + ex.getMessage());
		}
		
		try{
			initServices();
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: initServices " + ex.getMessage());
		}
		
		try{
			initDrawerMenu();
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: initDrawerMenu " + ex.getMessage());
		}
		
		try{
			registerStatusBroadcastReceiver();
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: registerStatusBroadcastReceiver " + ex.getMessage());
		}
		
		// Reads navDrawerItems and mDrawListAdapter, so it must run after initDrawerMenu has
		// created them.
		try{
			updateDrawerItemStates();
		}catch (Exception ex){
			CommonUtilities.ShowToast(this, "OnCreate: Exception: updateDrawerItemStates " + ex.getMessage());
		}
		
		// On recreation no page is forced; currentPageID is restored in onRestoreInstanceState
		// instead.
		if (savedInstanceState == null) {
			// on first time display view for first nav item
			try{
				displayView(DrawerItemPosition.Home.getValue());
			}catch (Exception ex){
				CommonUtilities.ShowToast(this, "OnCreate: Exception: displayView(0) " + ex.getMessage());
			}
		}
	}

	  @Override
	  public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

	    // Save UI state changes to the savedInstanceState.
	    // This bundle will be passed to onCreate if the process is
	    // killed and restarted.
	    savedInstanceState.putInt("VisiblePage", currentPageID);
	  }

	  
	  @Override
	  public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restore UI state from the savedInstanceState.
	    // This bundle has also been passed to onCreate.
	    currentPageID = savedInstanceState.getInt("VisiblePage");
	    
	  }
	@Override
	public void onBackPressed() {

		// Back from any other page returns to Home first; only back on Home closes the activity.
		if(currentPageID == DrawerItemPosition.Home.getValue())
			finish();
		else
			displayView(DrawerItemPosition.Home.getValue());
	}

	/***************************************************************************************************
	 * Private methods
	 ***************************************************************************************************/

	private void initServices() {
		
		// Binding sets isGCMServiceBound at once, but the service reference arrives later through
		// gcm_ServiceConnection.
		doBindService();
		ApplicationManager.startRequiredServices(this);
	}
	
	/**
	 * Initialize the drawer menu
	 */
	private void initDrawerMenu() {
		// Both titles start empty, so the action bar shows only the logo whether the drawer is
		// open or closed, until setTitle changes mTitle.
		mDrawerTitle = "";
		mTitle = "";
		// load slide menu items
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		// nav drawer icons from resources
		navMenuIcons = getResources()
				.obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Rows are added in DrawerItemPosition order, so list index equals enum value;
		// getResourceId yields -1 for a missing icon. The Cloud, WiFi and Bluetooth rows get an
		// initial label that updateDrawerItemStates later replaces with the on/off text.
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		// Home
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.Home.getValue()], 
				navMenuIcons.getResourceId(DrawerItemPosition.Home.getValue(), -1)));
		
		// Cloud
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.Cloud.getValue()],
				navMenuIcons.getResourceId(DrawerItemPosition.Cloud.getValue(), -1), true, "CLOUD"));
		
		// WiFi
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.WiFi.getValue()],
				navMenuIcons.getResourceId(DrawerItemPosition.WiFi.getValue(), -1), true, "WIFI"));
		
		// Bluetooth
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.Bluetooth.getValue()],
				navMenuIcons.getResourceId(DrawerItemPosition.Bluetooth.getValue(), -1), true, "BLUETOOTH"));
		
		// Help
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.Help.getValue()], 
				navMenuIcons.getResourceId(DrawerItemPosition.Help.getValue(), -1)));
		
		// About
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[DrawerItemPosition.About.getValue()], 
				navMenuIcons.getResourceId(DrawerItemPosition.About.getValue(), -1)));
		
		
		// Recycle the typed array
		navMenuIcons.recycle();

		// A click closes the drawer and shows the chosen page after a short delay.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		mDrawListAdapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
		mDrawerList.setAdapter(mDrawListAdapter);
		
		// enabling action bar app icon and behaving it as toggle button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_actionbar_logo);
		getSupportActionBar().setTitle(mTitle);

		// The subclass swaps the action bar title on open and close and invalidates the menu, so
		// onPrepareOptionsMenu re-checks the sleep-mode item each time.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, // nav menu toggle icon
				R.string.app_name, // nav drawer open - description for accessibility
				R.string.app_name // nav drawer close - description for accessibility
		) {
			public void onDrawerClosed(View view) {
				
				getSupportActionBar().setTitle(mTitle);
				// calling onPrepareOptionsMenu() to show action bar icons
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu() to hide action bar icons
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Update the "switched on"/"switched off" states of all relevant items of the drawer menu
	 */
	private void updateDrawerItemStates(){
		
		// Sets three rows to the drawer_switch_on or drawer_switch_off text: Cloud from the static
		// internet flag, WiFi from WiFi availability, Bluetooth from Bluetooth availability. It is
		// called from onCreate and again for each status broadcast.
		NavDrawerItem item;

		// Cloud status
		item = navDrawerItems.get(DrawerItemPosition.Cloud.getValue());
		if(StateConstants.isConnectedToInternet)
			item.setCount(getText(R.string.drawer_switch_on).toString());
		else
			item.setCount(getText(R.string.drawer_switch_off).toString());
		
		
		// WiFi status
		item = navDrawerItems.get(DrawerItemPosition.WiFi.getValue());
		if(CommonUtilities.getWiFiAvailable(this))
			item.setCount(getText(R.string.drawer_switch_on).toString());
		else
			item.setCount(getText(R.string.drawer_switch_off).toString());
				
		
		// Bluetooth status
		item = navDrawerItems.get(DrawerItemPosition.Bluetooth.getValue());
		if(CommonUtilities.getBluetoothAvailable())
			item.setCount(getText(R.string.drawer_switch_on).toString());
		else
			item.setCount(getText(R.string.drawer_switch_off).toString());
		
		
		// Without this call the list keeps drawing the old labels, because setCount only changes
		// the item objects.
		mDrawListAdapter.notifyDataSetChanged();
	}
	
	


	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
		
			// close the drawer list
			mDrawerLayout.closeDrawer(mDrawerList);
			
			// The Handler is created on the UI thread, so displayView runs there 220 ms later,
			// after closeDrawer has already started closing the drawer.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Display the fragment of the drawer menu selection
					displayView(position);
				}
			}, 220 /* delay */);
		}
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	void displayView(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;
		
		// Cases use raw positions 0 to 5 that match DrawerItemPosition. Position 4 (Help) opens
		// the help URL in a browser and returns early, so currentPageID, the checked row and the
		// sleep item stay unchanged. Any other unknown position leaves fragment null and only logs
		// an error.
		switch (position) {
		case 0:
			if(mHomeFragment == null)
				mHomeFragment = new HomeFragment();
			
			fragment = mHomeFragment;
			break;
			
		case 1:
			if(mCloudFragment == null)
				mCloudFragment = new CloudFragment();
			
			fragment = mCloudFragment;
			break;
			
		case 2:
			if(mWiFiFragment == null)
				mWiFiFragment = new WiFiFragment();
			
			fragment = mWiFiFragment;
			break;
			
		case 3:
			if(mBluetoothFragment == null)
				mBluetoothFragment = new BluetoothFragment();
			
			fragment = mBluetoothFragment;
			break;
			
		case 4: //Help
			Intent browserIntent = 
            		new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.main_help_url)));
            startActivity(browserIntent);
			return;
			
		case 5:
			if(mAboutFragment == null)
				mAboutFragment = new AboutFragment();
			
			fragment = mAboutFragment;
			break;

		default:
			break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.frame_container, fragment).commit();

			// update selected item
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			
			// Updated only when a fragment was actually shown; for example, a click on Help at
			// position 4 leaves the previous page ID in place.
			currentPageID = position;
		
		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}
		
		// Runs on both branches, so the sleep item matches currentPageID even when no fragment was
		// created.
		updateSleepModeMenuItemVisibility();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title lets onDrawerClosed restore it after the drawer's own title was shown.
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		
		// Undoes the bind from initServices and the receiver registration from onCreate, so
		// neither outlives the activity.
		doUnbindService();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(status_BroadcastReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
		// Tracking the app activity
		CommonUtilities.activityVisible = true;
		// Flags shared through StateConstants that record the activity was started and is not
		// closed.
		StateConstants.isMainActivityManualStartup = true;
		StateConstants.isMainActivityManualClosed = false;
		
		// Both onStart and onResume post a delayed start; each one checks visibility and whether
		// the service is running only when it actually runs.
		StartWiFiDiscoveryServiceAsync();
		
		CommonUtilities.CheckProInstalled(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		
		TraceLog.i(TAG, "onPause");
		
		// Tracking the app activity
		CommonUtilities.activityVisible = false;
		
        StopWiFiDiscoveryService();		
	}

	@Override
	public void onResume() {
		
		TraceLog.i(TAG, "onResume");
		
		// Tracking the app activity
		CommonUtilities.activityVisible = true;
        
		CommonUtilities.CheckProInstalled(this);
		
		StartWiFiDiscoveryServiceAsync();		
		
		super.onResume();
	}

	@Override
	public void onStop() {
		
		// Tracking the app activity
		CommonUtilities.activityVisible = false;
		
		TraceLog.i(TAG, "onStop");
		
		StopWiFiDiscoveryService();
		
	    super.onStop();
	    
	}
	
	
	
	/***************************************************************************************************
	 * Services
	 ***************************************************************************************************/

	private void registerStatusBroadcastReceiver() {
		
		// Local broadcasts stay inside the app process; the receiver is removed again in
		// onDestroy.
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_MAINVIEW_CONNECTIONSTATUS);
		bManager.registerReceiver(status_BroadcastReceiver, intentFilter);
	}
	
	private BroadcastReceiver status_BroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TraceLog.d(TAG, "Incoming Intent: " + intent.getAction());

			// The filter admits only this action, but the check keeps the drawer refresh tied to
			// it if more actions are added later.
			if (intent.getAction().equals(UPDATE_MAINVIEW_CONNECTIONSTATUS)) {
				TraceLog.d(TAG, "Statusupdate-Info received");
				
				updateDrawerItemStates();
			}
		}
	};
	
	/**
	 * The sleep-mode item is visible only on the Home page; this is called after every page change
	 * and after the menu is inflated.
	 */
	public void updateSleepModeMenuItemVisibility(){
		if(SleepModeMenuItem != null){
			if(currentPageID == DrawerItemPosition.Home.getValue())
				SleepModeMenuItem.setVisible(true);
			else
				SleepModeMenuItem.setVisible(false);
		}
	}

	
	/***************************************************************************************************
	 * MENU Support
	 ***************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		// Kept in a field so displayView can change its visibility later without a Menu reference.
		SleepModeMenuItem = menu.findItem(R.id.action_sleepmode);
		
		updateSleepModeMenuItemVisibility();
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // If the nav drawer is open, hide action items related to the content view
	    boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
	    
	    // Closing the drawer recreates the menu, and onCreateOptionsMenu shows the item again.
	    MenuItem item =menu.findItem(R.id.action_sleepmode);
	    if(item != null && drawerOpen)
	    	item.setVisible(false);
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes the home/up icon click to open or close the drawer, so those clicks
		// never reach the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		
		
		 // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_settings:
        		Intent intent = new Intent(this, SettingsActivity.class);
        		startActivity(intent);
                return true;
   
            case R.id.action_sleepmode:
            	// Flips the sleep-mode setting and saves it, then calls startRequiredServices with
            	// the saved value. If Home is shown, it is displayed again and refreshed;
            	// mHomeFragment is non-null there because displayView just created or reused it.
            	Settings.SleepMode = !Settings.SleepMode;
            	Settings.Save(this);
				ApplicationManager.startRequiredServices(this);
    			if(currentPageID == DrawerItemPosition.Home.getValue()){
        			displayView(DrawerItemPosition.Home.getValue());
    				mHomeFragment.UpdateDisplay();
    			}
            	return true;
                
            case R.id.menu_feedback:
            	Intent browserIntent = 
	            		new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.feedback_url)));
	            startActivity(browserIntent);
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }

	}

	/***************************************************************************************************
	 * Services
	 ***************************************************************************************************/

	public GCMRegistrationService getGCMRegistrationService() {
		// Null until onServiceConnected delivers the service, and null again after a disconnect.
		return gcmRegistrationService;
	}

	public void setGCMRegistrationService(GCMRegistrationService value) {
		this.gcmRegistrationService = value;
	}
	
	private ServiceConnection gcm_ServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			try{
				TraceLog.i("ServiceConnection", "onServiceConnected");
				// The binder is cast to the service's LocalBinder; if the cast or call throws, the
				// error is logged and the reference stays null.
				setGCMRegistrationService(((GCMRegistrationService.LocalBinder) service).getService());
			}catch(Exception ex){
				TraceLog.e(TAG, "onServiceConnected: " + ex.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so callers of getGCMRegistrationService see null while the
			// service is gone.
			setGCMRegistrationService(null);
			TraceLog.i("ServiceConnection", "onServiceDisconnected");
		}
	};

	void doBindService() {
		// BIND_AUTO_CREATE creates the service if it is not running; the flag is set without
		// checking what bindService returned.
		bindService(new Intent(this, GCMRegistrationService.class),
				gcm_ServiceConnection, Context.BIND_AUTO_CREATE);
		isGCMServiceBound = true;
	}

	void doUnbindService() {
		if (isGCMServiceBound) {
			unbindService(gcm_ServiceConnection);
			isGCMServiceBound = false;
		}
	}
	

	  
		/***************************************************************************************************
		 * Status methods
		 ***************************************************************************************************/

        private boolean isDiscoveryServiceRunning() {
            // Scans the system's running services for one whose class name equals
            // WiFiDiscoveryService's.
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WiFiDiscoveryService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
        
        
		/***************************************************************************************************
		 * Services
		 ***************************************************************************************************/
        
        private void StartWiFiDiscoveryService(){
            // The service is started only when it is not listed as running.
            if (!isDiscoveryServiceRunning()){
		        Intent wiFiDiscoveryService = new Intent(this, WiFiDiscoveryService.class);
		        startService(wiFiDiscoveryService);
            }
        }
        
        private void StartWiFiDiscoveryServiceAsync(){
    		Handler handler = new Handler();
    		Runnable r = new Runnable() {
    			public void run() {
    				if (CommonUtilities.activityVisible)
    					StartWiFiDiscoveryService();
    			}
    		};
    		// The start is attempted 1000 ms later on the UI thread, with the running check done
    		// at that moment, and only while the activity is still visible.
    		handler.postDelayed(r, 1000);
        }
        
        /**
         * The stop is sent without a running check; any exception is logged rather than thrown
         * into the lifecycle callback.
         */
        private void StopWiFiDiscoveryService(){
    		try{
    	        Intent service = new Intent(this, WiFiDiscoveryService.class);
        		if(service!=null)
        			stopService(service);
			}catch (final Exception ex) {
	    		TraceLog.e(TAG, "StopWiFiDiscoveryService(): Exception: "+ ex.toString());
		    }
        }
}
