/*
 * Implements a platform RecognitionService by delegating to a SpeechRecognizer that is created in
 * onCreate and destroyed in onDestroy. onStartListening stores the client's Callback and starts
 * the recognizer with SCNVoiceResultListener attached, and that listener relays each recognizer
 * event to the stored Callback. Cancel and stop requests are passed straight to the recognizer. A
 * single recognizer and a single mCallback serve all sessions, so each new start replaces the
 * client that receives events.
 */
package com.garvolix.saycallername.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

public class SCNVoiceRecognitionService extends RecognitionService {
    private static final String TAG = SCNVoiceRecognitionService.class.getName();
    private Context mContext;
    private SpeechRecognizer mSpeechRecognizer;
    private SCNVoiceResultListener mSCNVoiceResultListener;
    /**
     * Overwritten by each onStartListening and null until the first start; every relaying listener
     * callback writes to it.
     */
    private Callback mCallback;

    public SCNVoiceRecognitionService() {
        Log.d(TAG, "constructor called");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() called");
        super.onCreate();
        mContext = getApplicationContext();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mSCNVoiceResultListener = new SCNVoiceResultListener();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() called");
        // The recognizer created in onCreate is released with the service.
        mSpeechRecognizer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCancel(Callback listener) {
        Log.d(TAG, "onCancel() called");
        mSpeechRecognizer.cancel();
    }

    @Override
    protected void onStopListening(Callback listener) {
        Log.d(TAG, "onStopListening() called");
        mSpeechRecognizer.stopListening();
    }

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        Log.d(TAG, "onStartListening() called");
        // The recognizer's callbacks are passed on to the client that started this session.
        mCallback = listener;
        mSpeechRecognizer.setRecognitionListener(mSCNVoiceResultListener);
        // The recognizer gets a fresh intent that holds only ACTION_RECOGNIZE_SPEECH, so extras
        // carried by recognizerIntent are not passed on.
        mSpeechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    /**
     * Every callback logs and passes its value on to the client's Callback. onEvent has no
     * counterpart there and only logs.
     */
    private class SCNVoiceResultListener implements RecognitionListener {
        /**
         * Shadows the outer TAG, so lines logged from this listener carry the inner class name.
         */
        private final String TAG = SCNVoiceResultListener.class.getName();

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech() called");
            try {
                // RemoteException arises when the client's binder can no longer be reached; it is
                // logged and dropped so that the recognizer's callback returns normally.
                mCallback.readyForSpeech(params);
            } catch (RemoteException e) {
                Log.d(TAG, "onReadyForSpeech() could not reach the client");
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech() called");
            try {
                mCallback.beginningOfSpeech();
            } catch (RemoteException e) {
                Log.d(TAG, "onBeginningOfSpeech() could not reach the client");
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            Log.d(TAG, "onRmsChanged() called");
            try {
                mCallback.rmsChanged(rmsdB);
            } catch (RemoteException e) {
                Log.d(TAG, "onRmsChanged() could not reach the client");
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived() called");
            try {
                mCallback.bufferReceived(buffer);
            } catch (RemoteException e) {
                Log.d(TAG, "onBufferReceived() could not reach the client");
            }
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndOfSpeech() called");
            try {
                mCallback.endOfSpeech();
            } catch (RemoteException e) {
                Log.d(TAG, "onEndOfSpeech() could not reach the client");
            }
        }

        @Override
        public void onError(int error) {
            Log.d(TAG, "onError() called");
            try {
                // The error code is passed through unchanged, so the client sees the same
                // SpeechRecognizer ERROR_ constant the recognizer reported.
                mCallback.error(error);
            } catch (RemoteException e) {
                Log.d(TAG, "onError() could not reach the client");
            }
        }

        @Override
        public void onResults(Bundle results) {
            Log.d(TAG, "onResults() called");
            try {
                // The results Bundle is forwarded as is, so keys such as
                // SpeechRecognizer.RESULTS_RECOGNITION reach the client untouched.
                mCallback.results(results);
            } catch (RemoteException e) {
                Log.d(TAG, "onResults() could not reach the client");
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults() called");
            try {
                mCallback.partialResults(partialResults);
            } catch (RemoteException e) {
                Log.d(TAG, "onPartialResults() could not reach the client");
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent() called");
        }
    }
}
