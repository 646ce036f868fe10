package com.garvolix.saycallername.shakedetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Recognises a shake from accelerometer readings. A reading counts as a jolt when its force is
 * well above gravity; jolts close together count up, and the count starts over after a pause.
 */
public class SCNShakeDetector implements SensorEventListener {
	private static final String TAG = SCNShakeDetector.class.getName();

	// force, in multiples of gravity, above which a reading counts as a jolt
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	// readings within this time after a jolt belong to the same jolt
	private static final long SHAKE_SLOP_TIME_NS = 500L * 1000000L;
	// after this pause without a jolt the count starts over
	private static final long SHAKE_COUNT_RESET_TIME_NS = 3000L * 1000000L;

	private OnShakeListener mListener;
	private long mShakeTimestamp;
	private int mShakeCount;

	public interface OnShakeListener {
		public void onShake(int count);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null) {
			return;
		}

		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			long now = event.timestamp;

			if (mShakeCount > 0 && now - mShakeTimestamp < SHAKE_SLOP_TIME_NS) {
				return;
			}
			if (mShakeCount > 0 && now - mShakeTimestamp > SHAKE_COUNT_RESET_TIME_NS) {
				mShakeCount = 0;
			}

			mShakeTimestamp = now;
			mShakeCount++;
			Log.d(TAG, "shake detected; count=" + mShakeCount);
			mListener.onShake(mShakeCount);
		}
	}
}
