/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no package registry
 * serves and whose push service is Google's. The receiver the manifest names: it passes the push
 * service's intents on to <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
