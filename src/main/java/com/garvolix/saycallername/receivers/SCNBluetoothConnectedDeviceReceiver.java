/*
 * Keeps the static Utils.mBluetoothDeviceConnected flag in step with Bluetooth ACL connect and
 * disconnect broadcasts; any other action leaves the flag unchanged.
 */
package com.garvolix.saycallername.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvolix.saycallername.utils.Utils;

public class SCNBluetoothConnectedDeviceReceiver extends BroadcastReceiver {

	private static final String TAG = SCNBluetoothConnectedDeviceReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceived() called");

		if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals( intent.getAction() )) {
			Log.d(TAG, "...bluetooth device connected");
			
			// The flag is not tied to one device, so any disconnect clears it even while another
			// device is still connected.
			Utils.mBluetoothDeviceConnected = true;
		} else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( intent.getAction() )) {
			Log.d(TAG, "...bluetooth device disconnected");
			
			Utils.mBluetoothDeviceConnected = false;
		}

	}
}
