/*
 * Checks the speaker wrapper against Robolectric's text-to-speech shadow, reached through speech()
 * and spoken(). A text passed while an utterance is in progress is dropped rather than queued. A
 * text passed after that utterance finishes or fails is spoken. A language chosen before the
 * engine reports ready is in force when speaking begins.
 */
package com.garvolix.saycallername.tts;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;

import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

public class SCNTextToSpeechTest extends HostTestBase {

    /**
     * The callbacks do nothing; these tests observe only what the engine shadow received.
     */
    private SCNTextToSpeech speaker() {
        return new SCNTextToSpeech(app, new SCNTextToSpeechCallbacks() {
            public void onInitialized() { }
            public void onTTSStart() { }
            public void onTTSDone() { }
            public void onTTSError() { }
        });
    }

    @Test
    public void aNewTextIsRefusedWhileOneIsBeingSpokenAndTakenAfterItEndsOrFails() {
        SCNTextToSpeech speaker = speaker();

        speaker.speakText("first", AudioManager.STREAM_MUSIC, false);
        // Marks the utterance as started, so "second" arrives while it is still in progress.
        speech().begin();
        speaker.speakText("second", AudioManager.STREAM_MUSIC, false);
        speech().finish();
        speaker.speakText("third", AudioManager.STREAM_MUSIC, false);

        // "second" never reaches the engine, while "third", passed after finish(), does.
        assertEquals(Arrays.asList("first", "third"), spoken());

        speech().begin();
        // An error ends the in-progress state just as finish() did, so the next text is accepted.
        speech().getUtteranceProgressListener().onError("123456789");
        speaker.speakText("after an error", AudioManager.STREAM_MUSIC, false);
        assertEquals("after an error", speech().getLastSpokenText());
    }

    @Test
    public void aLanguageSetBeforeTheEngineIsReadyIsSpokenIn() {
        SCNTextToSpeech speaker = speaker();
        speaker.setLanguageLocale(Locale.GERMAN);
        // Initialisation is reported by hand after the language was set, so the language must be
        // kept and applied once the engine is ready.
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.speakText("Hallo", AudioManager.STREAM_MUSIC, false);
        assertEquals(Locale.GERMAN, speech().getCurrentLanguage());
    }
}
