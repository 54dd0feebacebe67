/*
 * Inflates the about layout and fills its version view with the version label followed by the
 * installed package's version name.
 */
package com.velvovel.tapidroid.mainactivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.TraceLog;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends Fragment {

	private String TAG = "AboutFragment";

	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);

		TextView textViewVersion = (TextView) rootView.findViewById(R.id.TextViewAbout_Version);
		try {
			// Reads the version of this app's own package. If the lookup fails, the version view
			// keeps the layout's text and the error is only logged.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			textViewVersion.setText(getString(R.string.about_version) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			TraceLog.e(TAG, e.toString());
		}
		return rootView;
	}
}
