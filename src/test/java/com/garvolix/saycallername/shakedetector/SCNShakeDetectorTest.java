/*
 * Feeds hand-built accelerometer events with chosen nanosecond timestamps straight into the shake
 * detector and records every count it reports. Jolts close together must count up, a reading at
 * rest adds no report, and a jolt after a long pause must restart at 1.
 */
package com.garvolix.saycallername.shakedetector;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.garvolix.saycallername.HostTestBase;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SCNShakeDetectorTest extends HostTestBase {

    @Test
    public void joltsCloseTogetherCountUpAndThePauseStartsOver() {
        final List<Integer> counts = new ArrayList<>();
        SCNShakeDetector detector = new SCNShakeDetector();
        detector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                counts.add(count);
            }
        });

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The jolt's magnitude is about sqrt(900 + 625 + 96.2) ≈ 40.3, far above the 9.81 of a
        // device at rest.
        float[] jolt = {30f, 25f, 9.81f};
        float[] rest = {0f, 0f, 9.81f};
        long second = 1000000000L;
        // The timeline in seconds is 1.0, 1.1, 2.0 (jolts), 2.5 (rest), 3.0 and 7.0 (jolts). Five
        // jolts give four reports, and the last, after a four-second pause, starts over at 1.
        long[] times = {second, second + second / 10, 2 * second, 2 * second + second / 2, 3 * second, 7 * second};
        float[][] readings = {jolt, jolt, jolt, rest, jolt, jolt};
        for (int i = 0; i < times.length; i++) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(times[i]).setValues(readings[i]).build());
        }

        assertEquals(Arrays.asList(1, 2, 3, 1), counts);
    }
}
