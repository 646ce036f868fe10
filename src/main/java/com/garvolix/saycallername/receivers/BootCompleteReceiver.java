/*
 * Starts the call and SMS detection services after the device finishes booting, but only if the
 * autostart preference is on (it defaults to true) and the telephony system service is available.
 * Broadcasts with any other action are ignored.
 */
package com.garvolix.saycallername.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;

public class BootCompleteReceiver extends BroadcastReceiver {
	private static final String TAG = BootCompleteReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceivedCalled()");

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (PreferenceController.getPrefBasicAutostart(context)) {
				Log.d(TAG, "autostart initiated");

				TelephonyManager mTelephonyService = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				// A null TelephonyManager means neither service starts, including the SMS one.
				if (mTelephonyService != null) {
					Intent intentCall = new Intent(context, IncomingCallDetectionService.class);
					context.startService(intentCall);
					
					Intent intentSMS = new Intent(context, IncomingSMSDetectionService.class);
					context.startService(intentSMS);					
				}
			}
		}
	}
}
