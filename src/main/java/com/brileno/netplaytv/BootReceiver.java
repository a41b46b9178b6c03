/*
 * Starts TVService when the device finishes booting or after this app's package is replaced.
 */
package com.brileno.netplaytv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int sdk = android.os.Build.VERSION.SDK_INT;

	 	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent sIntent = new Intent(context, TVService.class);
			// From Android O, a service started from the background must be started with
			// startForegroundService.
			if (sdk < android.os.Build.VERSION_CODES.O)
            	context.startService(sIntent);
            else
            	context.startForegroundService(sIntent);
		}

		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
			Intent sIntent = new Intent(context, TVService.class);
			if (sdk < android.os.Build.VERSION_CODES.O)
            	context.startService(sIntent);
            else
            	context.startForegroundService(sIntent);
		}
	}
}
