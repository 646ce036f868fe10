/*
 * Turns headset and SCO audio link events from BluetoothHeadsetUtils into calls on the four
 * SCNBluetoothHelperCallbacks methods. Headset events also record the connection state in the
 * shared static flag Utils.mBluetoothDeviceConnected. The callbacks object is dereferenced on
 * every event, so it must not be null.
 */
package com.garvolix.saycallername.bluetooth;

import android.content.Context;
import android.util.Log;

import com.garvolix.saycallername.callbacks.SCNBluetoothHelperCallbacks;
import com.garvolix.saycallername.utils.Utils;

public class SCNBluetoothHelper extends BluetoothHeadsetUtils {
	private static final String 			TAG = SCNBluetoothHelper.class.getName();

	private Context 					mContext = null;
	private SCNBluetoothHelperCallbacks mBTHCallbacks = null;

	public SCNBluetoothHelper(Context ctx, SCNBluetoothHelperCallbacks callbacks) {
		super(ctx);
		Log.d(TAG, "constructor() called");
		this.mContext = ctx;
		this.mBTHCallbacks = callbacks;
	}
	
	@Override
	public void onHeadsetDisconnected() {
		Log.d(TAG, "onHeadsetDisconnected() called");
		// The flag is updated before the listener runs, so the listener already sees the new
		// state.
		Utils.mBluetoothDeviceConnected = false;
		this.mBTHCallbacks.onHeadsetDisconnectListener();
	}
	
	@Override
	public void onHeadsetConnected() {
		Log.d(TAG, "onHeadsetConnected() called");
		Utils.mBluetoothDeviceConnected = true;
		this.mBTHCallbacks.onHeadsetConnectedListener();
	}

	@Override
	public void onScoAudioDisconnected() {
		// SCO events only forward the call; they leave the shared connection flag unchanged.
		Log.d(TAG, "onScoAudioDisconnected() called");
		this.mBTHCallbacks.onSCOAudioDisconnectedListener();
	}
	
	@Override
	public void onScoAudioConnected() {
		Log.d(TAG, "onScoAudioConnected() called");
		this.mBTHCallbacks.onSCOAudioConnectedListener();
	}
}
