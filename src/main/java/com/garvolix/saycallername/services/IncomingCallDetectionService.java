/*
 * Runs as a long-lived Android service that announces incoming callers by speech. onCreate
 * registers a call-state listener, broadcast receivers and a text-to-speech wrapper. When the
 * phone rings, SCNPhoneStateListener checks the preferences copied into static Utils fields. It
 * builds a sentence from the contact name or the spelled digits and starts a
 * TimeToWaitCountdownTimer. When the timer finishes it speaks the text, and SCNTTSCallbacks
 * restores the audio routing and restarts the same timer until the repetition count is used up. A
 * change to idle or off-hook, a shake or a speech error cancels the timer and clears the caller
 * state kept in static fields.
 */
package com.garvolix.saycallername.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.receivers.SCNBluetoothConnectedDeviceReceiver;
import com.garvolix.saycallername.shakedetector.SCNShakeDetector;
import com.garvolix.saycallername.tts.SCNTextToSpeech;
import com.garvolix.saycallername.utils.Utils;

public class IncomingCallDetectionService extends Service {
    private final static String TAG = IncomingCallDetectionService.class.getName();

    // intent types where we attach our IntentReceiver to
    private final static String INTENT_FILTER_PHONE_STATE = "android.intent.action.PHONE_STATE";
    /**
     * Broadcast priority for the PHONE_STATE filter; in an ordered broadcast, receivers with
     * higher values get the intent earlier.
     */
    private final static int INTENT_FILTER_PHONE_STATE_PRIORITY = 999;

    private SCNPhoneStateListener mSCNPhoneStateListener;
    private SCNIncomingCallReceiver mSCNIncomingCallReceiver;
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SCNShakeDetector mSCNShakeDetector;
    private SCNTTSCallbacks mSCNTTSCallbacks;

    private TelephonyManager mTelephonyManager;
    /**
     * Holds the pending announcement and is null when none is scheduled.
     * stopAndNullRepetitionCountDown cancels and clears it, initAndStartRepetitionCountDown
     * replaces it, and onTTSDone restarts it for each repeat.
     */
    private TimeToWaitCountdownTimer mTTWCountDownTimer;
    private AudioManager mAudioManager;
    private SCNTextToSpeech mSCNTextToSpeech;

    /**
     * These fields are static, so every instance of the service and all inner classes share them
     * for the current ring. onCreate sets them to empty strings and zero rather than null, so the
     * equals and isEmpty checks in onCallStateChanged do not throw.
     */
    private static String mFoundContactName;
    private static String mIncomingCallPhoneNumber;
    /**
     * Counts the finished utterances of the current call; onTTSDone compares it with
     * Utils.mConfigRepetitions to decide whether to repeat.
     */
    private static int mRepetitionCounter;
    private static String mTextToSpeak;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and registers every listener anew.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() called");
        // Returning null means no client can bind; the service is only started.
        return null;
    }

    private void registerBluetoothDeviceReceiver(
            SCNBluetoothConnectedDeviceReceiver bc) {
        Log.d(TAG, String.format("registering %s",
                SCNBluetoothConnectedDeviceReceiver.class.getName()));
        IntentFilter btFilterConnected = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // One receiver is registered under two filters so it gets both connect and disconnect
        // events of Bluetooth links.
        registerReceiver(bc, btFilterConnected);
        registerReceiver(bc, btFilterDisconnected);
    }

    private void unregisterBluetoothDeviceReceiver(
            SCNBluetoothConnectedDeviceReceiver bc) {
        Log.d(TAG, String.format("unregistering %s",
                SCNBluetoothConnectedDeviceReceiver.class.getName()));
        // One unregisterReceiver call removes every filter registered for this receiver, so both
        // registrations are undone.
        unregisterReceiver(bc);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() called");

        // get audioManager
        mAudioManager = (AudioManager) getApplication().getSystemService(
                Context.AUDIO_SERVICE);

        // register a new intent handler to be able to get notified about
        // incoming calls
        mSCNIncomingCallReceiver = new SCNIncomingCallReceiver();
        mSCNPhoneStateListener = new SCNPhoneStateListener(
                getApplicationContext());
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        // The wrapper is given the callbacks object, so its start, done and error events arrive in
        // SCNTTSCallbacks, which drives routing and repeats.
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(),
                mSCNTTSCallbacks);

        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        // The receiver and listener must be the same objects later passed to the unregister
        // methods in onDestroy; other instances would leave these registrations in place.
        registerIncomingCallReceiver(mSCNIncomingCallReceiver);
        registerTelephonyManager(mSCNPhoneStateListener);

        // load the configuration values
        prepareConfigurationValues(getApplicationContext());

        // reset some internal values
        resetPhoneNumberAndContactName();
        // Static fields outlive a destroyed service object, so a recreated service clears the
        // counter, caller and text left by the previous one.
        resetRepetitionCounter();
        resetTextToSpeak();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");

        // unregister observer
        this.unregisterTelephonyManager(this.mSCNPhoneStateListener);
        this.unregisterIncomingCallReceiver(this.mSCNIncomingCallReceiver);

        // kill tts
        if (this.mSCNTextToSpeech != null) {
            // Shutting down the engine stops any utterance that is still playing when the service
            // ends.
            this.mSCNTextToSpeech.stopAndShutdown();
        }

        // unregister shake detector
        if (this.mSensorManager != null && this.mSCNShakeDetector != null) {
            // Only a detector created during an utterance is removed here; the sensor manager is
            // null if no utterance ever ran with shake-to-stop on.
            this.mSensorManager.unregisterListener(this.mSCNShakeDetector);
        }

        // stop and null repetition class if it is not null
        this.stopAndNullRepetitionCountDown();

        this.unregisterBluetoothDeviceReceiver(this.mSCNBtConDeviceReceiver);
    }

    // incoming call receiver
    private void registerIncomingCallReceiver(SCNIncomingCallReceiver bc) {
        Log.d(TAG, String.format("registering %s",
                SCNIncomingCallReceiver.class.getName()));
        IntentFilter filter;

        // register a PHONE_STATE_CHANGED intent handler
        filter = new IntentFilter(INTENT_FILTER_PHONE_STATE);
        // Sets the PHONE_STATE receiver's priority for ordered delivery.
        filter.setPriority(IncomingCallDetectionService.INTENT_FILTER_PHONE_STATE_PRIORITY);

        this.registerReceiver(bc, filter);
    }

    private void unregisterIncomingCallReceiver(SCNIncomingCallReceiver bc) {
        Log.d(TAG, String.format("unregistering %s",
                SCNIncomingCallReceiver.class.getName()));
        this.unregisterReceiver(bc);
    }

    private void registerTelephonyManager(SCNPhoneStateListener ps) {
        Log.d(TAG, String.format("registering %s",
                SCNPhoneStateListener.class.getName()));
        this.mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_CALL_STATE makes the system call onCallStateChanged on each ringing, off-hook or
        // idle transition.
        this.mTelephonyManager.listen(ps, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterTelephonyManager(SCNPhoneStateListener ps) {
        Log.d(TAG, String.format("unregistering %s",
                SCNPhoneStateListener.class.getName()));
        this.mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops all callbacks for this listener object.
        this.mTelephonyManager.listen(ps, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Copies each preference into static Utils fields read by the listener, callbacks and timer.
     * It runs in onCreate and on every call state change, so an edited preference applies from the
     * next call event without restarting the service.
     */
    private void prepareConfigurationValues(Context ctx) {
        Log.d(TAG, "prepareConfigurationValues() called");

        // reload some configuration values
        Utils.mConfigConsiderSilentMode = PreferenceController
                .getPrefBasicConsiderSilentMode(ctx);
        Utils.mConfigConsiderVibrateMode = PreferenceController
                .getPrefBasicConsiderVibrateMode(ctx);
        Utils.mConfigOnlyHeadphones = PreferenceController
                .getPrefBasicHeadphonesOnly(ctx);
        Utils.mConfigOnlyScreenOff = PreferenceController
                .getPrefBasicAnnounceWhenDisplayOffOnly(ctx);
        Utils.mConfigShakeToStopUtterance = PreferenceController
                .getPrefBasicShakeToStopUtterance(ctx);
        Utils.mConfigBluetoothHeadsetEnabled = PreferenceController
                .getPrefBluetoothHeadsetEnabled(ctx);

        Utils.mConfigRepetitions = PreferenceController
                .getPrefTTSRepeatCountMax(ctx);
        // The preference is in seconds; multiplying by 1000 gives the milliseconds CountDownTimer
        // expects, so 3 becomes 3000.
        Utils.mConfigTimeToWait = PreferenceController
                .getPrefTTSTimeToWaitBeforeAnnouncement(ctx) * 1000;
        Utils.mConfigFocusUtteranceOutput = PreferenceController
                .getPrefTTSFocusUtterance(ctx);
        Utils.mConfigTTSVolume = PreferenceController.getPrefTTSVolume(ctx);

        Utils.mConfigCallContactsOnly = PreferenceController
                .getPrefCallAnnounceContactsOnly(ctx);
        Utils.mConfigCallWithheldText = PreferenceController
                .getPrefCallTextWithheldNumber(ctx);

        Utils.mConfigQuietTimesEnabled = PreferenceController.getPrefQuietTimeEnabled(ctx);
    }

    private void stopAndNullRepetitionCountDown() {
        Log.d(TAG, "stopAndNullRepetitionCountDown() called");

        // The null check lets this run when nothing is pending, such as on idle after a call that
        // was never announced.
        if (this.mTTWCountDownTimer != null) {
            this.mTTWCountDownTimer.cancel();
            this.mTTWCountDownTimer = null;
        }
    }

    private void initAndStartRepetitionCountDown(String textToSpeak,
                                                 int audioStreamType) {
        Log.d(TAG, "initAndStartRepetitionCountDown() called with param=" + textToSpeak
                + "; " + audioStreamType);

        // prepare a countdowntimer for the next repetitions
        this.mTTWCountDownTimer = new TimeToWaitCountdownTimer(
                Utils.mConfigTimeToWait, 1000);
        // The text and stream are copied into the timer, so clearing the static caller fields
        // after scheduling does not change what is spoken or repeated.
        this.mTTWCountDownTimer.prepareFinishParams(textToSpeak,
                audioStreamType);

        this.mTTWCountDownTimer.start();
    }

    private void resetPhoneNumberAndContactName() {
        Log.d(TAG, "resetPhoneNumberAndContactName() called");
        // Empty strings, not null, so later equals and isEmpty calls on these fields do not throw.
        mFoundContactName = "";
        mIncomingCallPhoneNumber = "";
    }

    private void resetRepetitionCounter() {
        Log.d(TAG, "resetRepetitionCounter() called");
        mRepetitionCounter = 0;
    }

    private void resetTextToSpeak() {
        Log.d(TAG, "resetTextToSpeak() called");
        mTextToSpeak = "";
    }

    /**
     * Receives the engine's events for each utterance and undoes the audio setup made for it;
     * onTTSDone also schedules the repeats.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onTTSStart() {
            // check if headphones are plugged in
            if (Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                // Headphone routing is switched on for the utterance and switched back off in
                // onTTSDone, onTTSError or the shake handler.
                Utils.routeAudioThroughHeadPhones(mAudioManager, true);
            }

            // register shake listener
            if (Utils.mConfigShakeToStopUtterance) {
                // create a new sensor manager instance
                mSensorManager = (SensorManager) getSystemService(IncomingCallDetectionService.SENSOR_SERVICE);
                mAccelerometer = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                // create a new shake detector instance
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector
                        .setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                            @Override
                            public void onShake(int count) {
                                Log.d(TAG, "onShake() called");
                                if (mSCNTextToSpeech != null) {
                                    // In the shake handler, routing is undone only under the
                                    // headphones-only setting.
                                    if (Utils.mConfigOnlyHeadphones) {
                                        if (Utils
                                                .isHeadPhonesPluggedIn(mAudioManager)) {
                                            Utils.routeAudioThroughHeadPhones(
                                                    mAudioManager, false);
                                        }
                                    }
                                    mSCNTextToSpeech.stopUtterance();
                                    // A stop reports no onTTSDone, so the detector is unregistered here.
                                    mSensorManager.unregisterListener(mSCNShakeDetector);
                                    // Cancelling the countdown and resetting the counter end the
                                    // whole announcement, so no repeat follows a shake.
                                    stopAndNullRepetitionCountDown();
                                    resetPhoneNumberAndContactName();
                                    resetRepetitionCounter();
                                }
                            }
                        });

                // register the new shake detector instance
                mSensorManager.registerListener(mSCNShakeDetector,
                        mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void onTTSDone() {
            if (Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            // If Bluetooth SCO carried the speech, the SCO link is closed and the audio mode set
            // back to normal. Otherwise the music-stream focus taken for the utterance is released
            // when that preference is on.
            if (mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                if (Utils.mConfigFocusUtteranceOutput) {
                    // release the volume focus of the utterance stream
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_MUSIC, false);
                }
            }

            // unregister the shake listener
            if (mSensorManager != null && mSCNShakeDetector != null) {
                // Removing the detector keeps a later shake from stopping speech or resetting
                // state between repeats.
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }

            // increase repetition count
            mRepetitionCounter += 1;

            // if text has to be repeated, announce sender 'repeate-config-count' times
            if (mRepetitionCounter <= Utils.mConfigRepetitions) {
                // wait until tts has stopped speaking
                while (mSCNTextToSpeech.isSpeaking()) {
                    // Polls every 500 ms on the calling thread until the engine is silent, so a
                    // restart never overlaps a running utterance; an interrupt is only logged and
                    // the loop goes on.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Restarting the same timer waits the configured delay again and speaks the same
                // text. With mConfigRepetitions 2, the counter is 1 after the first utterance and
                // 2 after the second; both are at most 2, so two repeats follow. After the third
                // it is 3 and the cycle stops, giving three announcements.
                mTTWCountDownTimer.start();
            }
        }

        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }

        @Override
        public void onTTSError() {
            if (Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            if (mAudioManager.isBluetoothScoOn()) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                if (Utils.mConfigFocusUtteranceOutput) {
                    // release the volume focus of the utterance stream
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_MUSIC, false);
                }
            }

            // An error ends the whole announcement. Speech stops, the shared text and caller are
            // cleared and the countdown is cancelled, so no repeat is scheduled.
            mSCNTextToSpeech.stopUtterance();
            resetTextToSpeak();
            resetPhoneNumberAndContactName();
            stopAndNullRepetitionCountDown();

            // unregister the shake listener
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }
    }

    // listens for call state changes and announces incoming calls
    public class SCNPhoneStateListener extends PhoneStateListener {
        private final String TAG = SCNPhoneStateListener.class.getName();

        private Context mContext;

        /**
         * The constructor resets the counter and caller, and onCreate resets them again after
         * building this listener.
         */
        public SCNPhoneStateListener(Context c) {
            super();
            Log.d(TAG, "SCNPhoneStateListener constructor called");

            // target we'll use to load resources etc.
            mContext = c;

            // set/reset some properties when object is instanciated
            resetRepetitionCounter();
            resetPhoneNumberAndContactName();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // reload the config values on every call state change
            prepareConfigurationValues(mContext);

            SCNContact contact;

            // Every branch sets Utils.PhoneInCall: true for ringing and off-hook, false for idle
            // and for any other state value.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle ends any announcement that is speaking or waiting, then clears the
                    // counter and the caller.
                    Log.d(TAG, "TelephonyManager.CALL_STATE_IDLE");

                    // phone is idle - for saftey purpose stop all local running processes, etc..
                    mSCNTextToSpeech.stopUtterance();
                    // A stop reports no onTTSDone, so the shake detector is unregistered here.
                    if (mSensorManager != null && mSCNShakeDetector != null) {
                        mSensorManager.unregisterListener(mSCNShakeDetector);
                    }
                    stopAndNullRepetitionCountDown();

                    // reset some properties when phone is idle again
                    resetRepetitionCounter();
                    resetPhoneNumberAndContactName();

                    // set phone-in-call property
                    Utils.PhoneInCall = false;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Answering the call silences the announcement at once, with the same cleanup
                    // as idle; only the in-call flag differs.
                    Log.d(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

                    // phone is offhook - for saftey purpose stop all local running processes, etc..
                    mSCNTextToSpeech.stopUtterance();
                    // A stop reports no onTTSDone, so the shake detector is unregistered here.
                    if (mSensorManager != null && mSCNShakeDetector != null) {
                        mSensorManager.unregisterListener(mSCNShakeDetector);
                    }
                    stopAndNullRepetitionCountDown();

                    // reset some properties when phone is offhook - for saftey purpose
                    resetPhoneNumberAndContactName();
                    resetRepetitionCounter();

                    // set phone-in-call property
                    Utils.PhoneInCall = true;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    // The quiet-time test reduces to: quiet times are off, or the current time is
                    // outside them. If it fails, ringing only sets the in-call flag and nothing is
                    // spoken.
                    Log.d(TAG, "TelephonyManager.CALL_STATE_RINGING");

                    // set phone-in-call property
                    Utils.PhoneInCall = true;

                    // do not process during quiet times
                    if ((Utils.mConfigQuietTimesEnabled && Utils.IsTimeOutsideQuiettime(mContext))
                            || !Utils.mConfigQuietTimesEnabled) {

                        // reset the reading state
                        resetRepetitionCounter();
                        // Counter and text are cleared for each new ring so a previous call's
                        // state does not carry over. The next test then requires the screen to be
                        // off when that preference is on. It also requires the ringer not to be
                        // silent or vibrate when the matching preference is on.
                        resetTextToSpeak();

                        // check screen state and ringer mode settings
                        if (((Utils.mConfigOnlyScreenOff && !Utils.isScreenOn(mContext)) || (!Utils.mConfigOnlyScreenOff))
                                && (!Utils.mConfigConsiderSilentMode
                                || !Utils.obtainRingerMode(mAudioManager,
                                        AudioManager.RINGER_MODE_SILENT))
                                && (!Utils.mConfigConsiderVibrateMode
                                || !Utils.obtainRingerMode(mAudioManager,
                                        AudioManager.RINGER_MODE_VIBRATE))) {

                            // get contact object by phone number
                            contact = Utils.obtainContactByPhoneNumber(mContext, incomingNumber);

                            // Utils.obtainContactByPhoneNumber returns null when no contact
                            // matches; with contacts-only on, such a call is skipped.
                            if ((Utils.mConfigCallContactsOnly && contact != null)
                                    || (!Utils.mConfigCallContactsOnly)) {

                                // An empty number keeps the previous value, which the reset at the
                                // end of the prior ring or in onCreate leaves as an empty string.
                                if (!TextUtils.isEmpty(incomingNumber)) {
                                    mIncomingCallPhoneNumber = incomingNumber;
                                }

                                if (contact != null) {
                                    mFoundContactName = contact.getName();
                                } else {
                                    mFoundContactName = "";
                                }

                                // A number of "0" gets the configured withheld-number text as its
                                // name, so the named-sentence branch is used for it.
                                if (mIncomingCallPhoneNumber.equals("0")) {
                                    mFoundContactName = Utils.mConfigCallWithheldText;
                                }

                                // If there is not contact found, tell user by spelling him the phone number
                                if (TextUtils.isEmpty(mFoundContactName)) {
                                    // Without a name, the number goes through
                                    // Utils.translateTextToDigits and into the no-contact
                                    // sentence; a found name goes into the tts_cal_sender
                                    // sentence.
                                    String digitsToSpeech = Utils
                                            .translateTextToDigits(mIncomingCallPhoneNumber);

                                    mTextToSpeak = String.format(
                                            getResources().getString(
                                                    R.string.tts_cal_sender_no_contact),
                                            digitsToSpeech);
                                } else {
                                    // otherwise use the saved name and tell it to the user
                                    mTextToSpeak = String.format(
                                            getResources().getString(R.string.tts_cal_sender),
                                            mFoundContactName);

                                    // Check if custom call message is enabled instead of the default one
                                    if (contact != null && PreferenceController
                                            .getContactCustomCallMessageEnabled(mContext, contact)) {
                                        // When enabled for the contact, the custom message
                                        // replaces the whole sentence, not only the name.
                                        mTextToSpeak = PreferenceController
                                                .getContactCustomCallMessage(mContext, contact);
                                    }
                                }

                                // if bluetooth is connected and preference is set to true
                                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                                    // Outputs are checked in order. A connected Bluetooth device
                                    // with the headset preference on uses the voice-call stream.
                                    // Otherwise, headphones-only with headphones plugged uses the
                                    // music stream, and headphones-only off uses the music stream
                                    // anyway. With headphones-only on and none plugged, nothing is
                                    // scheduled. Each branch cancels a pending timer before
                                    // starting a new one.
                                    stopAndNullRepetitionCountDown();
                                    initAndStartRepetitionCountDown(mTextToSpeak, AudioManager.STREAM_VOICE_CALL);
                                }

                                // otherwise if headphones are plugged in and preference equals true
                                else if (Utils.mConfigOnlyHeadphones
                                        && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                    stopAndNullRepetitionCountDown();
                                    initAndStartRepetitionCountDown(mTextToSpeak, AudioManager.STREAM_MUSIC);
                                }

                                // otherwise if preference is set to false (speak even though without headphones or bluetooth)
                                else if (!Utils.mConfigOnlyHeadphones) {
                                    stopAndNullRepetitionCountDown();
                                    initAndStartRepetitionCountDown(mTextToSpeak,
                                            AudioManager.STREAM_MUSIC);
                                }
                            }

                            // reset phone number and contact details
                            resetPhoneNumberAndContactName();
                        }
                    }
                    break;

                // Any other state value gets the stop, cancel and reset done for idle, and the
                // in-call flag is cleared.
                default:
                    mSCNTextToSpeech.stopUtterance();
                    stopAndNullRepetitionCountDown();
                    resetPhoneNumberAndContactName();
                    resetRepetitionCounter();

                    // set phone-in-call property
                    Utils.PhoneInCall = false;
                    break;
            }
        }
    }

    /**
     * Registered for PHONE_STATE in onCreate, it only logs; all call handling is in
     * SCNPhoneStateListener.
     */
    public class SCNIncomingCallReceiver extends BroadcastReceiver {
        private final String TAG = SCNIncomingCallReceiver.class.getName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called");

            // nothing to do here, calls are handled by the phone state listener
        }
    }

    /**
     * Provides the delay before each announcement and is restarted by onTTSDone for each repeat.
     * onFinish reads the text and stream stored by prepareFinishParams.
     */
    public class TimeToWaitCountdownTimer extends CountDownTimer {
        private final String TAG = TimeToWaitCountdownTimer.class.getName();

        private String mTextToSpeak;
        private int mAudioStreamType;

        public TimeToWaitCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            Log.d(TAG, "constructor called");
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "onFinish() called");

            Log.d(TAG, "audio manager mode=" + mAudioManager.getMode());

            // if the user wants to use bluetooth and a bluetooth headset is connected - wait for voice_call stream
            if (Utils.mConfigBluetoothHeadsetEnabled && Utils.bluetoothConnected()) {
                // Waits up to 3000 ms in 500 ms steps, at most six sleeps, for the SCO link before
                // speaking. An interrupted sleep does not add to count, so the wait then lasts
                // longer.
                int count = 0;
                while (!mAudioManager.isBluetoothScoOn() && count < 3000) {
                    try {
                        Thread.sleep(500);
                        count += 500;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If the engine is still speaking, this firing is skipped and nothing is rescheduled,
            // so a running utterance is not cut off.
            if (!mSCNTextToSpeech.isSpeaking()) {
                // finally speak the text
                mSCNTextToSpeech.speakText(this.mTextToSpeak, this.mAudioStreamType, true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "onTick() called");
        }

        /**
         * Must be called before start, so onFinish has a text and a stream to use.
         */
        public void prepareFinishParams(String textToSpeak, int audioStreamType) {
            this.mTextToSpeak = textToSpeak;
            this.mAudioStreamType = audioStreamType;
        }
    }
}
