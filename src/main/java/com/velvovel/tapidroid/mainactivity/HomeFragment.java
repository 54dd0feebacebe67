/*
 * Shows the home screen of the main activity. After inflating its layout, it caches the status
 * text and image views. Taps on the cloud, WiFi and Bluetooth rows go to the activity's drawer
 * navigation, and taps on the PIN, phone number and help rows open dialogs or a browser. It fills
 * the views from the shared static Settings and StateConstants values and from CommonUtilities
 * queries, and repaints when a local broadcast with UPDATE_MAINVIEW_CONNECTIONSTATUS arrives. The
 * receiver is registered at the end of onCreateView and unregistered in onDestroyView, so it is
 * active only while the view exists.
 */
package com.velvovel.tapidroid.mainactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovel.tapidroid.CommonUtilities;
import com.velvovel.tapidroid.PINDialog;
import com.velvovel.tapidroid.PhoneNumberDialog;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.Settings;
import com.velvovel.tapidroid.StateConstants;
import com.velvovel.tapidroid.TraceLog;

public class HomeFragment extends Fragment {

    private String TAG = "HomeFragment";
    /**
     * Senders post this action through LocalBroadcastManager to make this fragment refresh, and
     * the receiver's filter holds only this value.
     */
    public static final String UPDATE_MAINVIEW_CONNECTIONSTATUS = "com.velvovel.tapidroid.UPDATE_MAINVIEW_CONNECTIONSTATUS";

    TextView textViewUserID;
    TextView textViewIPAddress;
    TextView textViewBluetoothAddress;
    TextView textViewPIN;
    TextView textViewPhoneNumber;
    TextView textViewSleepMode;
    TextView textViewForumLink;
    ImageView imageView_StatusWiFi;
    ImageView imageView_StatusBluetooth;
    ImageView imageView_StatusCloud;
    /**
     * Assigned in onCreateView and kept afterwards, so getRootView returns null until the view has
     * been created once.
     */
    View rootView = null;

    public View getRootView() {
        return rootView;
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        this.textViewUserID = (TextView) rootView.findViewById(R.id.textViewCloudID);
        this.textViewIPAddress = (TextView) rootView.findViewById(R.id.TextViewIPAddress);
        this.textViewBluetoothAddress = (TextView) rootView.findViewById(R.id.textViewBluetoothAddress);
        this.textViewPIN = (TextView) rootView.findViewById(R.id.TextViewPIN);
        this.textViewPhoneNumber = (TextView) rootView.findViewById(R.id.TextViewPhoneNumber);

        this.textViewSleepMode = (TextView) rootView.findViewById(R.id.TextViewSleepMode);

        this.imageView_StatusWiFi = (ImageView)rootView.findViewById(R.id.imageView_StatusWiFi);
        this.imageView_StatusCloud = (ImageView)rootView.findViewById(R.id.imageView_StatusCloud);
        this.imageView_StatusBluetooth = (ImageView)rootView.findViewById(R.id.imageView_StatusBluetooth);

        LinearLayout layoutCloud = (LinearLayout)rootView.findViewById(R.id.linearLayoutCloud);
        layoutCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation handler casts the host to MainActivity, so the fragment must be
                // hosted by that activity; the drawer position passed selects which screen it
                // displays.
                MainActivity activity = ((MainActivity) getActivity());
                activity.displayView(MainActivity.DrawerItemPosition.Cloud.getValue());
            }
        });

        LinearLayout layoutWiFi = (LinearLayout)rootView.findViewById(R.id.linearLayoutWiFi);
        layoutWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = ((MainActivity) getActivity());
                activity.displayView(MainActivity.DrawerItemPosition.WiFi.getValue());
            }
        });

        LinearLayout layoutBluetooth = (LinearLayout)rootView.findViewById(R.id.linearLayoutBluetooth);
        layoutBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = ((MainActivity) getActivity());
                activity.displayView(MainActivity.DrawerItemPosition.Bluetooth.getValue());
            }
        });

        RelativeLayout layoutPIN = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutPIN);
        layoutPIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PINDialog.Show(v.getContext());
            }
        });

        RelativeLayout layoutPhoneNumber = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutPhoneNumber);
        layoutPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneNumberDialog.Show(v.getContext());
            }
        });

        RelativeLayout layoutHelp = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutHelp);
        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help address comes from a string resource and is handed to whatever app
                // handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(HomeFragment.this.getString(R.string.main_help_url)));
                startActivity(browserIntent);
            }
        });

        // The view fields are all assigned above, so the first fill can reach them; the receiver
        // is registered only after this first fill.
        this.UpdateDisplayValues();
        this.RegisterStatusBroadcastReceiver();
        return rootView;
    }

    // ***** BroadcastReceiver for status messages *****
    private BroadcastReceiver status_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TraceLog.d(TAG, "Incoming Intent: " + intent.getAction());
            // The filter registers only this action, and this check makes any other action a no-op
            // apart from the log line.
            if (intent.getAction().equals(UPDATE_MAINVIEW_CONNECTIONSTATUS)) {
                TraceLog.d(TAG, "Statusupdate-Info received");
                UpdateDisplayValues();
            }
        }
    };

    /**
     * Registers with the activity's LocalBroadcastManager, the same instance onDestroyView uses to
     * unregister, so each view creation adds exactly one registration.
     */
    private void RegisterStatusBroadcastReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this.getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HomeFragment.UPDATE_MAINVIEW_CONNECTIONSTATUS);
        bManager.registerReceiver(status_BroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // The view registers the receiver again when it is created again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(status_BroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Public entry point so code outside the package can trigger the same repaint as a broadcast.
     */
    public void UpdateDisplay() {
        this.UpdateDisplayValues();
    }

    void UpdateDisplayValues() {
        FragmentActivity activity = getActivity();
        // Skips everything while the fragment is not attached, because the resource lookups and
        // CommonUtilities calls below need the activity.
        if (activity != null) {
            // Sleep mode shows the banner and also makes every active row use the sleep icon
            // instead of the active one.
            if (Settings.SleepMode)
                textViewSleepMode.setVisibility(View.VISIBLE);
            else
                textViewSleepMode.setVisibility(View.GONE);
            // Both addresses are read up front even if their rows end up showing placeholder text.
            String IP = CommonUtilities.getIPAddrString(this.getActivity());
            String BTMAC = CommonUtilities.getBluetoothMACAddress();
            if (textViewIPAddress != null) {
                // The WiFi row shows the IP with the active or sleep icon only while WiFi is
                // connected; otherwise it shows the no-address text and the inactive icon.
                if (CommonUtilities.getWiFiConnected(this.getActivity())) {
                    textViewIPAddress.setText(IP);
                    if (Settings.SleepMode)
                        imageView_StatusWiFi.setImageResource(R.drawable.ic_home_points_sleepmode);
                    else
                        imageView_StatusWiFi.setImageResource(R.drawable.ic_home_points_active);
                } else {
                    textViewIPAddress.setText(getText(R.string.main_noipaddress));
                    imageView_StatusWiFi.setImageResource(R.drawable.ic_home_points_inactive);
                }
            }
            // The Bluetooth row shows the MAC address only when Bluetooth is reported available;
            // the other branch shows the no-address text and the inactive icon.
            if ((textViewBluetoothAddress != null) && (CommonUtilities.getBluetoothAvailable())) {
                textViewBluetoothAddress.setText(BTMAC);
                if (Settings.SleepMode)
                    imageView_StatusBluetooth.setImageResource(R.drawable.ic_home_points_sleepmode);
                else
                    imageView_StatusBluetooth.setImageResource(R.drawable.ic_home_points_active);
            } else {
                textViewBluetoothAddress.setText(getText(R.string.main_nobtaddress));
                imageView_StatusBluetooth.setImageResource(R.drawable.ic_home_points_inactive);
            }
            if (textViewUserID != null) {
                // The cloud row has four states. Push service off shows not active, and no
                // internet shows no connection, both with the inactive icon. While initializing it
                // shows the init label and leaves the icon unchanged. Otherwise it shows the
                // account ID with the active or sleep icon.
                if (Settings.ActivatePushNotificationService) {
                    if (StateConstants.isConnectedToInternet) {
                        if (StateConstants.isInitializing)
                            textViewUserID.setText(getText(R.string.main_label_cloudinit));
                        else {
                            String DisplayID = Settings.AccountID;
                            // A nine-character ID is split into three groups of three for
                            // readability, so "123456789" becomes "123 456 789"; any other length
                            // is shown unchanged.
                            if (Settings.AccountID.length() == 9)
                                DisplayID = Settings.AccountID.substring(0, 3) + " " + Settings.AccountID.substring(3, 6) + " " + Settings.AccountID.substring(6, 9);
                            // A blank account ID shows the initialization text instead of an empty
                            // field.
                            if (!CommonUtilities.isNullOrBlank(Settings.AccountID))
                                textViewUserID.setText(DisplayID);
                            else
                                textViewUserID.setText(getText(R.string.init_gcm_id));
                            if (Settings.SleepMode)
                                imageView_StatusCloud.setImageResource(R.drawable.ic_home_points_sleepmode);
                            else
                                imageView_StatusCloud.setImageResource(R.drawable.ic_home_points_active);
                        }
                    } else {
                        textViewUserID.setText(getText(R.string.main_nointernetconnection));
                        imageView_StatusCloud.setImageResource(R.drawable.ic_home_points_inactive);
                    }
                } else {
                    imageView_StatusCloud.setImageResource(R.drawable.ic_home_points_inactive);
                    textViewUserID.setText(getText(R.string.main_cloudnotactive));
                }
            }
            if (textViewPIN != null) {
                // The hidden PIN becomes one asterisk per character, so "1234" shows as "****",
                // and an empty PIN shows empty text.
                if (!Settings.ShowPIN) {
                    String PIN_hidden = "";
                    for (int i = 0; i < Settings.AccountPWD.length(); i++) {
                        PIN_hidden += "*";
                    }
                    textViewPIN.setText(PIN_hidden);
                } else {
                    // With a blank PIN the text is left as it was, but the view is still made
                    // visible.
                    if (!CommonUtilities.isNullOrBlank(Settings.AccountPWD))
                        textViewPIN.setText(getString(R.string.main_label_pin) + " " + Settings.AccountPWD);
                    textViewPIN.setVisibility(View.VISIBLE);
                }
            }
            if (textViewPhoneNumber != null) {
                // Only an exactly empty number shows the placeholder; a number made of spaces is
                // displayed as it stands.
                if (Settings.OwnPhoneNumber.equals(""))
                    textViewPhoneNumber.setText(getText(R.string.main_nophonenumber));
                else
                    textViewPhoneNumber.setText(Settings.OwnPhoneNumber);
            }
        }
    }
}
