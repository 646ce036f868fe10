package com.garvolix.saycallername.tts;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Wraps one TextToSpeech engine and reports its progress through SCNTextToSpeechCallbacks. A new
 * text is spoken only while the previous utterance has finished, tracked by mTTSProgressStatus.
 */
public class SCNTextToSpeech {


    private static final String TAG = SCNTextToSpeech.class.getName();

    //constants for TTS progressStatus
    private static final int TTS_PROGRESS_STATE_START = 1000;
    /**
     * speakText proceeds in DONE and ERROR. START blocks it until the listener reports the end of
     * the utterance, or stopUtterance stops a running utterance.
     */
    private static final int TTS_PROGRESS_STATE_DONE  = 2000;
    private static final int TTS_PROGRESS_STATE_ERROR = 3000;

    //context
    private Context mContext;

    //AudioManager
    private AudioManager mAudioManager;

    //SCNTextToSpeechCallbacks interface
    private SCNTextToSpeechCallbacks mCallbacks;

    //the TTS object instance
    private TextToSpeech mObjectTTS;

    //the UtteranceListener for controlling utterance progress
    private TTSOnUtteranceListener mOnUtteranceProgressListener;
    //the OnInitListener for controlling initialization status
    private TTSOnInitListener mOnInitListener;

    //current locale object of TextToSpeech
    private Locale mCurrentLanguageLocale;

    //TTS utteranceId
    private final static String TTS_UTTERANCE_ID = "123456789";

    //current progress status of TTS-Engine
    private int mTTSProgressStatus;


    /**
     * Constructor
     *
     * @param ctx           the application context
     * @param callbacks     the callback interface
     */
    public SCNTextToSpeech(Context ctx, SCNTextToSpeechCallbacks callbacks) {
        // Status starts at DONE so the first speakText is not blocked. The engine itself is ready
        // only once onInitialized is called back.
        Log.d(TAG, "constructor called");

        //set application context
        mContext = ctx;

        //get the AudioManager instance
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        //adopt parameters
        mCallbacks = callbacks;

        //set status flag
        mTTSProgressStatus = TTS_PROGRESS_STATE_DONE;

        //initialize TTS engine
        initTTS();
    }

    /**
     * Initializes the TextToSpeech engine.
     */
    private void initTTS() {
        Log.d(TAG, "initializing TTS");
        // Runs only while all three fields are null, so an instance creates its engine once.
        // stopAndShutdown leaves the fields set, so a shut-down instance is not re-initialized
        // here.
        if (mObjectTTS == null && mOnInitListener == null && mOnUtteranceProgressListener == null) {
            //instantiate the Listeners for TTS
            mOnInitListener = new TTSOnInitListener();
            mOnUtteranceProgressListener = new TTSOnUtteranceListener();

            //instantiate TextToSpeech; initialization is asynchronous
            mObjectTTS = new TextToSpeech(mContext, mOnInitListener);

            //assign utterance progress listener in order to track the utterance progress
            mObjectTTS.setOnUtteranceProgressListener(mOnUtteranceProgressListener);

            Log.d(TAG, "...TTS initialized");
        }
    }


    /**
     * Stops speaking the text and frees all resources.
     */
    public void stopAndShutdown() {
        Log.d(TAG, "releasing TTS...");

        // stop() comes before shutdown() so the current utterance ends before the engine is
        // released.
        if (mObjectTTS != null) {
            mObjectTTS.stop();
            mObjectTTS.shutdown();

            Log.d(TAG, "...TTS released");
        }
    }


    /**
     * Returns whether the text is currently spoken.
     *
     * @return true if the text is spoken, false otherwise
     */
    public boolean isSpeaking() {
        // The constructor always creates mObjectTTS, so this is non-null for any constructed
        // instance.
        return mObjectTTS.isSpeaking();
    }


    /**
     * Sets the language locale.
     *
     * @param languageLocale    the new language locale
     */
    public void setLanguageLocale(Locale languageLocale) {
        // mCurrentLanguageLocale stays null until onInit or speakText has run; the log line shows
        // it as "null" then. The locale is applied to the engine by the next speakText, or by
        // onInit when the engine is not ready yet.
        Log.d(TAG, String.format("TTS language change from %s to %s", mCurrentLanguageLocale, languageLocale));

        //set the language locale
        mCurrentLanguageLocale = languageLocale;
    }


    /**
     * Speaks the passed text
     *
     * @param textToSpeech              text to speak
     * @param audioManagerStreamFlag    audiosteam to use
     * @param incomingCall              whether the text is spoken for an incoming call
     */
    public void speakText(String textToSpeech, int audioManagerStreamFlag, boolean incomingCall) {
    // Does nothing, and raises no callback, if the engine is missing or an utterance is still in
    // progress.
    Log.d(TAG, String.format("speakText() called with param %s", textToSpeech));

        int tempAudioStream = audioManagerStreamFlag;

        //check if TTS audio focus has been requested
        Utils.mConfigFocusUtteranceOutput = PreferenceController.getPrefTTSFocusUtterance(mContext);

        //check if TTS is initialized and free
        if (mObjectTTS != null && mTTSProgressStatus != TTS_PROGRESS_STATE_START) {

            //set the initial language locale, unless one has been set
            if (mCurrentLanguageLocale == null) {
                mCurrentLanguageLocale = mObjectTTS.getLanguage();
            }
            // Applies the set language, else the engine's own current language. Pitch is reread
            // from preferences on every call, so changes apply without re-initializing. A
            // non-numeric pitch value throws NumberFormatException.
            mObjectTTS.setLanguage(mCurrentLanguageLocale);
            //set the pitch of generated speech
            mObjectTTS.setPitch(Float.parseFloat(PreferenceController.getPrefTTSPitch(mContext)));


            //set bluetooth on if supported and present
            Log.d(TAG, String.valueOf(mAudioManager.isMusicActive()));
            // Bluetooth SCO routing applies only to incoming-call announcements. This class never
            // resets the mode or the SCO state it sets here.
            if (incomingCall && Utils.mConfigBluetoothHeadsetEnabled && Utils.bluetoothConnected()) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            }

            //alter stream on active music
            if (Utils.isStreamActive(AudioManager.STREAM_MUSIC) && tempAudioStream == AudioManager.STREAM_MUSIC) {
                // With music already playing on the requested stream, the announcement and its
                // volume change go to the alarm stream instead.
                tempAudioStream = AudioManager.STREAM_ALARM;
            }

            //set volume before request speak stream
            if (Utils.mConfigFocusUtteranceOutput) {
                // The focus path stores all stream volumes and lowers the others. Restoring them
                // needs focusVolumeDominateStream(..., false), which this class never calls.
                Utils.focusVolumeDominateStream(mContext, mAudioManager, tempAudioStream, true);
            } else {
                Utils.setPreferenceTTSVolumeToStream(mContext, mAudioManager, tempAudioStream);
            }

            //create Map for utterance speaking
            HashMap<String , String> hashMap = new HashMap<>();
            // Every utterance uses the same ID, so the listener cannot tell utterances apart.
            // QUEUE_FLUSH drops anything still queued.
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TTS_UTTERANCE_ID);
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(tempAudioStream));

            //start speaking the passed text
            mObjectTTS.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, hashMap);
        }


    }


    /**
     * Stops the current playback of an utterance.
     */
    public void stopUtterance() {
    Log.d(TAG, "stopUtterance() called");

        // stop() is skipped when nothing is being spoken. A stopped utterance reports no onDone,
        // so the state is set back to DONE here.
        if (mObjectTTS != null && mObjectTTS.isSpeaking()) {
            mObjectTTS.stop();
            mTTSProgressStatus = TTS_PROGRESS_STATE_DONE;
        }
    }


    /**
     * Implements the UtteranceProgressListener.
     * Used to keep track of the current TTS progress status.
     */
    public class TTSOnUtteranceListener extends UtteranceProgressListener {

        private final String TAG = TTSOnUtteranceListener.class.getName();

        /**
         * START blocks further speakText calls until onDone or stopUtterance.
         */
        @Override
        public void onStart(String utteranceId) {
            Log.d(TAG, String.format("TTS started; ID=%s", utteranceId));
            mTTSProgressStatus = TTS_PROGRESS_STATE_START;

            //notify listener
            mCallbacks.onTTSStart();
        }

        /**
         * DONE lets speakText start a new utterance. stopUtterance sets it too.
         */
        @Override
        public void onDone(String utteranceId) {
            Log.d(TAG, String.format("TTS done; ID=%s", utteranceId));
            mTTSProgressStatus = TTS_PROGRESS_STATE_DONE;

            //notify listener
            mCallbacks.onTTSDone();
        }

        /**
         * ERROR ends the utterance as well, so speakText may start a new one.
         */
        @Override
        public void onError(String utteranceId) {
            Log.d(TAG, String.format("TTS error occurred; ERRID=%s", utteranceId));
            mTTSProgressStatus = TTS_PROGRESS_STATE_ERROR;

            //notify listener
            mCallbacks.onTTSError();
        }
    }


    /**
     * Implements the OnInitListener.
     * Used to keep track of the current TTS init status.
     */
    public class TTSOnInitListener implements TextToSpeech.OnInitListener {

        private final String TAG = TTSOnInitListener.class.getName();

        /**
         * onInitialized is called back only on SUCCESS with the engine field set. Any other status
         * produces just the log line.
         */
        @Override
        public void onInit(int status) {
            Log.d(TAG, String.format("onInit() called with status %s", String.valueOf(status)));

            //TTS is initialized and ready for use
            if (status == TextToSpeech.SUCCESS && mObjectTTS != null) {
                //set the language locale, unless one has been set
                if (mCurrentLanguageLocale == null) {
                    mCurrentLanguageLocale = mObjectTTS.getLanguage();
                }
                mObjectTTS.setLanguage(mCurrentLanguageLocale);
                //set the pitch of generated speech
                mObjectTTS.setPitch(Float.parseFloat(PreferenceController.getPrefTTSPitch(mContext)));

                //notify listener
                mCallbacks.onInitialized();
            }
        }
    }
}
