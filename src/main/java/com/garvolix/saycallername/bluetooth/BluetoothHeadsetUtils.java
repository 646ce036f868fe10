/*
 * Manages a Bluetooth SCO audio link for a subclass. start() registers a receiver for SCO audio
 * and headset connection broadcasts and asks AudioManager for SCO, and stop() undoes both. The
 * receiver turns those broadcasts into the four abstract callbacks. mIsStarted guards against
 * registering or unregistering twice, and mIsOnHeadsetSco records whether SCO is up, so a
 * disconnect callback only follows a connect.
 */
package com.garvolix.saycallername.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

/**
 * Brings up Bluetooth SCO audio to a connected headset and reports the SCO and headset states to
 * the subclass.
 */
public abstract class BluetoothHeadsetUtils {
	private static final String TAG = BluetoothHeadsetUtils.class.getName();

	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * True from a start() that registered the receiver until the next stop(). unregisterReceiver
	 * throws for a receiver that is not registered, so stop() relies on this flag.
	 */
	private boolean mIsStarted;
	private boolean mIsOnHeadsetSco;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				// A missing extra reads as SCO_AUDIO_STATE_ERROR, which matches neither branch and
				// is ignored.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				Log.d(TAG, "SCO audio state=" + state);

				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					mIsOnHeadsetSco = true;
					onScoAudioConnected();
				} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && mIsOnHeadsetSco) {
					mIsOnHeadsetSco = false;
					onScoAudioDisconnected();
				}
			} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				Log.d(TAG, "headset connection state=" + state);

				if (state == BluetoothProfile.STATE_CONNECTED) {
					onHeadsetConnected();
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					onHeadsetDisconnected();
				}
			}
		}
	};

	public BluetoothHeadsetUtils(Context ctx) {
		this.mContext = ctx;
		this.mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Listens for the SCO and headset states and asks for SCO audio, when a Bluetooth adapter is
	 * on.
	 */
	public void start() {
		Log.d(TAG, "start() called");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter, or one that is off, nothing is registered and mIsStarted stays false,
		// so a later stop() does nothing.
		if (!mIsStarted && adapter != null && adapter.isEnabled()) {
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);
			mIsStarted = true;

			mAudioManager.startBluetoothSco();
		}
	}

	/**
	 * Stops SCO audio and the listening.
	 */
	public void stop() {
		Log.d(TAG, "stop() called");

		if (mIsStarted) {
			mIsStarted = false;
			// Cleared here because, once the receiver is gone, no DISCONNECTED report can clear
			// it.
			mIsOnHeadsetSco = false;
			mContext.unregisterReceiver(mReceiver);
			mAudioManager.stopBluetoothSco();
		}
	}

	public boolean isOnHeadsetSco() {
		return mIsOnHeadsetSco;
	}

	public abstract void onHeadsetConnected();

	public abstract void onHeadsetDisconnected();

	public abstract void onScoAudioConnected();

	public abstract void onScoAudioDisconnected();
}
