package com.garvolix.saycallername;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's audio: Robolectric's, plus whether Bluetooth SCO audio has been asked for.
 */
@Implements(AudioManager.class)
public class AudioManagerStandIn extends ShadowAudioManager {
    private boolean scoStarted;

    @Implementation
    protected void startBluetoothSco() {
        scoStarted = true;
    }

    @Implementation
    protected void stopBluetoothSco() {
        scoStarted = false;
    }

    public boolean isScoStarted() {
        return scoStarted;
    }
}
