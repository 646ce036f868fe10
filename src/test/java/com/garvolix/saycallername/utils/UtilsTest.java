/*
 * Checks two audio helpers. One spells a number character by character. The other raises one
 * stream for speech while lowering the others, and later puts every stream back as it was. For the
 * voice-call stream, the raised level is the stored level plus the speech-volume preference,
 * capped at the stream's maximum.
 */
package com.garvolix.saycallername.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioManager;

import com.garvolix.saycallername.HostTestBase;

import org.junit.Test;

public class UtilsTest extends HostTestBase {

    @Test
    public void numbersAreSpelledSignBySign() {
        // Each character, the sign included, is preceded by a space; empty input gives null rather
        // than an empty string.
        assertEquals(" + 4 9 3 0", Utils.translateTextToDigits("+4930"));
        assertEquals(" 5", Utils.translateTextToDigits("5"));
        assertNull(Utils.translateTextToDigits(""));
    }

    @Test
    public void focusLowersTheOtherStreamsAndSetsTheSpeechVolumeThenRestoreBringsAllBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);

        // Starting from ring 7, music 2 and alarm 1, focusing on music sets it to 5, lowers ring
        // to 3 and leaves alarm at 1.
        Utils.focusVolumeDominateStream(app, audio, AudioManager.STREAM_MUSIC, true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Passing false restores music to 2 and ring to 7, so the focus call must have kept the
        // earlier levels.
        Utils.focusVolumeDominateStream(app, audio, AudioManager.STREAM_MUSIC, false);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void voiceCallFocusAddsTheSettingToTheStoredLevelUpToTheMaximum() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        // The preference is stored as a string.
        setPref("GENERAL_TEXTTOSPEECH_VOLUME", "2");
        // The stored voice-call level 1 plus the setting 2 gives 3.
        Utils.focusVolumeDominateStream(app, audio, AudioManager.STREAM_VOICE_CALL, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        setPref("GENERAL_TEXTTOSPEECH_VOLUME", "10");
        // A setting of 10 exceeds the stream's maximum, so the level is capped at max.
        Utils.setPreferenceTTSVolumeToStream(app, audio, AudioManager.STREAM_VOICE_CALL);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Ends the focus begun above, so the saved levels are put back.
        Utils.focusVolumeDominateStream(app, audio, AudioManager.STREAM_VOICE_CALL, false);
    }
}
