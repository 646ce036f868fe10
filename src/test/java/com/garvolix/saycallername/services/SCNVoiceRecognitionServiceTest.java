package com.garvolix.saycallername.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.speech.RecognizerIntent;

import com.garvolix.saycallername.HostTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;

@Config(shadows = SCNVoiceRecognitionServiceTest.SpeechRecognizerStandIn.class)
public class SCNVoiceRecognitionServiceTest extends HostTestBase {

    /** The host's recognizer: Robolectric's, plus whether it was told to stop and to cancel. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
    public static class SpeechRecognizerStandIn extends ShadowSpeechRecognizerProxy {
        boolean stopped;
        boolean cancelled;

        @Implementation
        protected void stopListening() {
            stopped = true;
        }

        @Implementation
        protected void cancel() {
            cancelled = true;
        }
    }

    @Test
    public void startStopAndCancelReachTheRecognizer() {
        SCNVoiceRecognitionService service = Robolectric.buildService(SCNVoiceRecognitionService.class).create().get();
        SpeechRecognizerStandIn recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        service.onStartListening(new Intent(), null);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        service.onStopListening(null);
        assertTrue(recognizer.stopped);
        service.onCancel(null);
        assertTrue(recognizer.cancelled);
    }
}
