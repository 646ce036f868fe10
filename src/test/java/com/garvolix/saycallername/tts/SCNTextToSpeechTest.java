package com.garvolix.saycallername.tts;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;

import org.junit.Test;

import java.util.Arrays;

public class SCNTextToSpeechTest extends HostTestBase {

    @Test
    public void aNewTextIsRefusedWhileOneIsBeingSpoken() {
        SCNTextToSpeech speaker = new SCNTextToSpeech(app, new SCNTextToSpeechCallbacks() {
            public void onInitialized() { }
            public void onTTSStart() { }
            public void onTTSDone() { }
            public void onTTSError() { }
        });

        speaker.speakText("first", AudioManager.STREAM_MUSIC, false);
        speech().begin();
        speaker.speakText("second", AudioManager.STREAM_MUSIC, false);
        speech().finish();
        speaker.speakText("third", AudioManager.STREAM_MUSIC, false);

        assertEquals(Arrays.asList("first", "third"), spoken());
    }
}
