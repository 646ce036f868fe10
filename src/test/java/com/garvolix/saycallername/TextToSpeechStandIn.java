package com.garvolix.saycallername;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's speech engine: Robolectric's, which records what is spoken, except that an utterance
 * goes on (isSpeaking() true) until the test begins and finishes it, or it is stopped.
 */
@Implements(TextToSpeech.class)
public class TextToSpeechStandIn extends ShadowTextToSpeech {
    private boolean speaking;

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        speaking = true;
        return super.speak(text, queueMode, params, null);
    }

    @Implementation
    protected boolean isSpeaking() {
        return speaking;
    }

    @Implementation
    @Override
    protected int stop() {
        speaking = false;
        return super.stop();
    }

    /** The engine reports the start of the current utterance. */
    public void begin() {
        getUtteranceProgressListener().onStart("123456789");
    }

    /** The engine reports the end of the current utterance. */
    public void finish() {
        speaking = false;
        getUtteranceProgressListener().onDone("123456789");
    }
}
