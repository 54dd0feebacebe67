/*
 * Drives a cold start through the launcher path. The splash activity must hand off to the main
 * activity and finish. Once its looper is drained, the main activity must show the Home page with
 * a six-entry drawer and have the three background services in the set TestDevice.services(true)
 * returns.
 */
package com.velvovel.tapidroid.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.velvovel.tapidroid.GCMRegistrationService;
import com.velvovel.tapidroid.KeepInForegroundService;
import com.velvovel.tapidroid.R;
import com.velvovel.tapidroid.TestDevice;
import com.velvovel.tapidroid.WiFiProviderClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherOpensMainActivityOnHomeAndStartsServices() {
		// setup() runs create, start and resume, so whatever the splash screen does at launch has
		// already happened when its next started intent is read.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Drains posted work, so fragment transactions and service starts queued during setup are
		// visible before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertTrue(shown instanceof HomeFragment);
		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		assertEquals(6, drawer.getAdapter().getCount());

		Set<String> started = TestDevice.services(true);
		assertTrue(started.contains(WiFiProviderClientService.class.getName()));
		assertTrue(started.contains(KeepInForegroundService.class.getName()));
		assertTrue(started.contains(GCMRegistrationService.class.getName()));
	}
}
