/*
 * Drives the speech recognition service through its binder interface as an outside client would,
 * and checks both directions. Each client request must reach the platform recognizer, and each
 * recognizer callback must reach the client. Two shadows stand in for the host's recognizer proxy
 * and permission checker so the service can run under Robolectric. The single test then grants
 * RECORD_AUDIO, binds, starts, stops, starts again, cancels and destroys, in that order, asserting
 * after each step on the one recognizer it found.
 */
package com.garvolix.saycallername.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.AttributionSource;
import android.content.Context;
import android.content.Intent;
import android.content.PermissionChecker;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.speech.IRecognitionListener;
import android.speech.IRecognitionService;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.garvolix.saycallername.HostTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = {SCNVoiceRecognitionServiceTest.SpeechRecognizerStandIn.class, SCNVoiceRecognitionServiceTest.PermissionCheckerStandIn.class})
public class SCNVoiceRecognitionServiceTest extends HostTestBase {

    /** The host's recognizer: Robolectric's, plus whether it was told to stop and to cancel. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
    public static class SpeechRecognizerStandIn extends ShadowSpeechRecognizerProxy {
        /**
         * Set only by the two overridden calls below; the test reads them directly after idle().
         */
        boolean stopped;
        boolean cancelled;

        /**
         * Replaces the proxy's stopListening, so a stop request only records itself in stopped.
         */
        @Implementation
        protected void stopListening() {
            stopped = true;
        }

        /**
         * Replaces the proxy's cancel, so a cancel request only records itself in cancelled.
         */
        @Implementation
        protected void cancel() {
            cancelled = true;
        }
    }

    /** The host's permission checker, which Robolectric lacks: it answers from the app's granted permissions. */
    @Implements(PermissionChecker.class)
    public static class PermissionCheckerStandIn {
        /**
         * The preflight check delegates with a null message, so both checks always give the same
         * answer.
         */
        @Implementation
        protected static int checkPermissionForPreflight(Context context, String permission, AttributionSource source) {
            return checkPermissionAndStartDataDelivery(context, permission, source, null);
        }

        @Implementation
        protected static int checkPermissionAndStartDataDelivery(Context context, String permission, AttributionSource source, String message) {
            // Answers from the app's own grant state: a granted permission maps to
            // PERMISSION_GRANTED and anything else to PERMISSION_HARD_DENIED. The grant made at
            // the start of the test therefore decides the answer.
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                    ? PermissionChecker.PERMISSION_GRANTED : PermissionChecker.PERMISSION_HARD_DENIED;
        }

        @Implementation
        protected static void finishDataDelivery(Context context, String op, AttributionSource source) {
        }
    }

    @Test
    public void aBoundClientStartsStopsAndCancelsTheRecognizerAndHearsItsCallbacks() throws Exception {
        // Granted before the service is built and bound, so every permission check made afterwards
        // sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<SCNVoiceRecognitionService> controller = Robolectric.buildService(SCNVoiceRecognitionService.class).create();
        IRecognitionService service = IRecognitionService.Stub.asInterface(controller.get().onBind(new Intent(RecognitionService.SERVICE_INTERFACE)));
        final List<String> heard = new ArrayList<>();
        final Binder clientBinder = new Binder();
        // A dynamic proxy plays the client. asBinder always returns the same Binder, so the
        // service sees one client identity across start, stop and cancel. Every other call is
        // recorded as its method name plus its first argument, e.g. "onResults " followed by the
        // bundle's text, or the name alone when there are no arguments.
        IRecognitionListener client = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRecognitionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return clientBinder;
                    }
                    heard.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });

        service.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), client, app.getAttributionSource());
        idle();
        SpeechRecognizerStandIn recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        // End of speech is signalled before the stop, so the expected order of the client's calls
        // is onEndOfSpeech, then onResults.
        recognizer.triggerOnEndOfSpeech();
        service.stopListening(client);
        idle();
        assertTrue(recognizer.stopped);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hallo welt")));
        // Results delivered after stopListening must still reach the client; only cancel is
        // expected to end a session.
        recognizer.triggerOnResults(results);
        // The expectation builds the results entry by concatenating the same Bundle object, so it
        // matches the text the listener proxy recorded for args[0].
        assertEquals(Arrays.asList("onEndOfSpeech", "onResults " + results), heard);

        // A second session with the same client is started and cancelled. The assertion reads the
        // recognizer found earlier, so the cancel must reach that same instance.
        service.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), client, app.getAttributionSource());
        service.cancel(client, false);
        idle();
        assertTrue(recognizer.cancelled);

        // Destroying the service must also destroy its recognizer.
        controller.destroy();
        assertTrue(recognizer.isDestroyed());
    }
}
