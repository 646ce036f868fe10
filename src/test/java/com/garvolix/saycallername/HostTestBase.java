/*
 * Gives each Robolectric test the application, the TextToSpeechStandIn and AudioManagerStandIn
 * shadows, and reset static Utils flags. Its helpers write default shared preferences, add the
 * accelerometer and jolt it, and run the main looper now or after a delay. Others reach the latest
 * TextToSpeech instance and the speech it recorded.
 */
package com.garvolix.saycallername;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.garvolix.saycallername.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

/**
 * Runs a test in Robolectric, the app's host, with the host's speech engine and a fresh process
 * state (Utils keeps it in static fields, which outlive one test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextToSpeechStandIn.class, AudioManagerStandIn.class})
public abstract class HostTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetProcessState() {
        // Each flag is put back to its starting value so that the order of tests does not matter.
        Utils.PhoneInCall = false;
        Utils.mBluetoothDeviceConnected = false;
        Utils.mWorkaroundHangoutsDoubleSMSTimeout = 0L;
    }

    // Booleans and Longs keep their types; any other value is cast to String, so an Integer would
    // throw ClassCastException.
    protected void setPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit() writes synchronously, so code run right afterwards sees the value.
        editor.commit();
    }

    /** The device's accelerometer, which the host's sensor manager holds only once it is added. */
    protected SensorManager accelerometer() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /** One jolt well over the shake threshold. */
    protected static void shake(SensorManager sensors) {
        // The values give sqrt(30² + 30² + 9.81²) ≈ 43.5 m/s², about 4.4 g, above
        // SCNShakeDetector's 2.5 g threshold. Each call uses the same fixed timestamp, so to one
        // detector a second call falls inside the slop time and is not counted again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setTimestamp(1000000000L)
                .setValues(new float[]{30f, 30f, 9.81f})
                .build());
    }

    protected static void idle() {
        // Runs every task now due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due, which is
        // how delayed posts are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static TextToSpeech tts() {
        // Returns the most recently created instance, so a test must call this after the code
        // under test has created its engine.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    protected static TextToSpeechStandIn speech() {
        // Shadow.extract yields a TextToSpeechStandIn because the class's @Config installs it as
        // the TextToSpeech shadow.
        return Shadow.extract(tts());
    }

    protected static List<String> spoken() {
        return speech().getSpokenTextList();
    }
}
