/*
 * Listens for incoming SMS broadcasts and reads the sender aloud with text-to-speech, as a contact
 * name or spoken digits, optionally followed by the message body. onCreate builds the audio,
 * speech and Bluetooth helpers, registers the SMS and Bluetooth ACL receivers and copies
 * preferences into static Utils fields; onDestroy unregisters them. For each SMS the receiver
 * reloads preferences, applies its gates, builds the static mTextToSpeak and then either starts
 * the Bluetooth helper, whose SCO-connected callback speaks the text on the voice-call stream, or
 * speaks it at once on the music stream. The speech callbacks start a shake detector when
 * configured; when speech ends or fails, they stop SCO, hand back focus, undo headphone routing
 * and clear the shared text and name.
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
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.bluetooth.SCNBluetoothHelper;
import com.garvolix.saycallername.callbacks.SCNBluetoothHelperCallbacks;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.receivers.SCNBluetoothConnectedDeviceReceiver;
import com.garvolix.saycallername.shakedetector.SCNShakeDetector;
import com.garvolix.saycallername.tts.SCNTextToSpeech;
import com.garvolix.saycallername.utils.Utils;

public class IncomingSMSDetectionService extends Service {

    private static final String TAG = IncomingSMSDetectionService.class.getName();

    private AudioManager mAudioManager;
    private SCNTextToSpeech mSCNTextToSpeech;
    private SCNIncomingSMSReceiver mSCNIncomingSMSReceiver;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SCNShakeDetector mSCNShakeDetector;
    private SCNBluetoothHelper mSCNBluetoothHelper;
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;
    private SCNBTHCallbacks mSCNBtHCallbacks;
    private SCNTTSCallbacks mSCNTTSCallbacks;

    private static final String INTENT_FILTER_RECEIVED_SMS = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Sets the receiver's priority for ordered delivery of the SMS broadcast; receivers with a
     * higher priority get the broadcast first.
     */
    private static final int INTENT_FILTER_RECEIVED_SMS_PRIORITY = 999; // max is 1000
    /**
     * Static and shared by the receiver and both callback classes. Reset to an empty string, never
     * null, so TextUtils.isEmpty and String.format always get a value.
     */
    private static String mFoundContactName;
    /**
     * Must survive past onReceive: on the Bluetooth path it is read only later, in
     * onSCOAudioConnectedListener, once the SCO link is up.
     */
    private static String mTextToSpeak;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand() called");

        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate again and re-registers both receivers. The intent, which may be null on such a
        // restart, is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, "onBind() called");

        // Returning null means clients cannot bind; the service only works in the started state.
        return null;
    }

    /**
     * Registers bluetooth device connectivity changes receiver
     */
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver bc) {

        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));

        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Both filters share one receiver object, so the single unregisterReceiver call in
        // unregisterBluetoothDeviceReceiver removes both registrations.
        registerReceiver(bc, btFilterConnected);
        registerReceiver(bc, btFilterDisconnected);
    }

    /**
     * Unregisters bluetooth device connectivity changes receiver
     */
    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver bc) {

        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));

        // The receiver must still be registered; Android throws IllegalArgumentException for one
        // that is not.
        unregisterReceiver(bc);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d(TAG, "onCreate() called");


        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mSCNIncomingSMSReceiver = new SCNIncomingSMSReceiver(getApplicationContext());
        mSCNBtHCallbacks = new SCNBTHCallbacks();
        // The callback objects are built before the speech wrapper and the Bluetooth helper
        // because those constructors take them.
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);
        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();

        // Receivers registered without a handler are delivered on the main thread, which is busy
        // running onCreate. No SMS is handled before the calls below finish, and onReceive reloads
        // the preferences itself anyway.
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
        registerIncomingSMSReceiver(mSCNIncomingSMSReceiver);
        prepareConfigurationValues(getApplicationContext());
        resetTextToSpeak();
        resetContactName();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "onDestroy() called");

        unregisterIncomingSMSReceiver(mSCNIncomingSMSReceiver);

        if (mSCNTextToSpeech != null) {

            mSCNTextToSpeech.stopAndShutdown();
        }

        // The shake detector exists only after an utterance has started with shake-to-stop
        // enabled, so both references may still be null here.
        if (mSensorManager != null && mSCNShakeDetector != null) {

            mSensorManager.unregisterListener(mSCNShakeDetector);
        }

        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Reacts to the speech engine's lifecycle and undoes the audio setup that onReceive and the
     * Bluetooth path made for one utterance.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onTTSStart() {

            // This reads the static preference from the last prepareConfigurationValues call, so
            // it reflects settings as of the most recent SMS.
            if (Utils.mConfigShakeToStopUtterance) {

                // Each utterance start builds a new sensor manager, accelerometer and detector.
                // The detector is unregistered by onShake, onTTSDone, onTTSError or onDestroy.
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();

                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {

                    @Override
                    public void onShake(int count) {

                        Log.d(TAG, "onShake() called");

                        if (mSCNTextToSpeech != null) {

                            // Headphone routing is switched on only under this same condition (see
                            // onReceive), so the same test decides whether to switch it back off.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {

                                // reset voice routing back to Phone speaker
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }

                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }
                    }
                });

                // SENSOR_DELAY_UI gives a sampling rate suited to user-facing gestures, enough to
                // pick up a shake without the fastest rate.
                mSensorManager.registerListener(mSCNShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void onTTSDone() {

            // Audio went over SCO, so the link is stopped. Focus, when it was asked for, is handed
            // back for STREAM_VOICE_CALL, otherwise released for STREAM_MUSIC.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {

                mSCNBluetoothHelper.stop();

                if (Utils.mConfigFocusUtteranceOutput) {

                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            }
            else if (Utils.mConfigFocusUtteranceOutput) {

                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }

            // Undoes the routeAudioThroughHeadPhones(true) done in onReceive when the
            // headphones-only option and plugged-in headphones both hold.
            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {

                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // With the text cleared, a later SCO connection not started by a new SMS finds an
            // empty string instead of repeating the old message.
            resetTextToSpeak();
            resetContactName();

            // stop listening on shake sensor
            if (mSensorManager != null && mSCNShakeDetector != null) {

                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        @Override
        public void onTTSError() {

            // Runs the same cleanup as onTTSDone. It also calls stopUtterance so a failed
            // utterance is ended before the shared text is cleared.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {

                mSCNBluetoothHelper.stop();

                if (Utils.mConfigFocusUtteranceOutput) {

                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            }
            else if (Utils.mConfigFocusUtteranceOutput) {

                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {

                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            mSCNTextToSpeech.stopUtterance();

            resetTextToSpeak();
            resetContactName();

            // stop listening on shake sensor
            if (mSensorManager != null && mSCNShakeDetector != null) {

                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        @Override
        public void onInitialized() {

            Log.d(TAG, "onInitialized() called");
        }
    }

    /**
     * Bridges Bluetooth headset events to speech. On the Bluetooth path, speaking is triggered
     * from here and not from onReceive.
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {

        @Override
        public void onHeadsetConnectedListener() {}

        @Override
        public void onHeadsetDisconnectListener() {

            // The headset dropped, so speech is stopped and voice-call focus handed back if
            // focusing is enabled.
            mSCNTextToSpeech.stopUtterance();

            if (Utils.mConfigFocusUtteranceOutput) {

                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            }
        }

        @Override
        public void onSCOAudioConnectedListener() {

            // Speaks the text that onReceive stored before calling mSCNBluetoothHelper.start(). It
            // uses STREAM_VOICE_CALL because SCO carries that stream to the headset.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onSCOAudioDisconnectedListener() {

            // Losing SCO mid-utterance ends the speech, and the voice-call focus is released in
            // the same way as on headset disconnect.
            mSCNTextToSpeech.stopUtterance();

            if (Utils.mConfigFocusUtteranceOutput) {

                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            }
        }
    }

    /**
     * As a non-static inner class, the receiver reaches the service's fields, helpers and
     * getResources directly.
     */
    public class SCNIncomingSMSReceiver extends BroadcastReceiver {

        private final String TAG = SCNIncomingSMSReceiver.class.getName();
        private Context mContext;

        public SCNIncomingSMSReceiver(Context c) {

            Log.d(TAG, "SCNIncomingSMSReceiver constructor called");

            mContext = c;
            // Clears the static name and text that the service's other code also reads.
            resetContactName();
            resetTextToSpeak();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive() called");

            if (INTENT_FILTER_RECEIVED_SMS.equals(intent.getAction())) {

                String messageSender = "";
                String messageBody = "";

                // Preferences are reloaded on every SMS, so changed settings apply without
                // restarting the service.
                prepareConfigurationValues(mContext);

                // Nothing is announced during a call. Otherwise, with quiet times enabled, the
                // current time must fall outside the quiet period; for example, an SMS inside the
                // quiet period is dropped silently.
                if (!Utils.PhoneInCall && ((Utils.mConfigQuietTimesEnabled && Utils.IsTimeOutsideQuiettime(mContext)) ||
                        (!Utils.mConfigQuietTimesEnabled))) {

                    Bundle bundle = intent.getExtras();

                    // Any exception thrown below is caught and only logged, so a malformed
                    // broadcast drops that SMS without stopping the service.
                    try {

                        if (bundle != null) {

                            // A long SMS arrives as several PDUs. The loop concatenates their
                            // bodies in order, for example parts "Hel", "lo " and "there" give
                            // "Hello there", and keeps the sender of the last part.
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            SmsMessage[] msgs = new SmsMessage[pdus.length];

                            for (int i = 0; i < msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                messageSender = msgs[i].getOriginatingAddress();
                                messageBody += msgs[i].getMessageBody();
                            }

                            // messageBody starts as "" and += never yields null, so in practice
                            // only a null originating address stops processing here.
                            if (messageSender != null && messageBody != null) {

                                // The timestamp is stored before the gates below, so it is set for
                                // every SMS with a sender, including ones that end up not spoken.
                                Utils.mWorkaroundHangoutsDoubleSMSTimeout = System.currentTimeMillis();

                                // Clears values from the previous SMS. mFoundContactName is only
                                // assigned when a contact is found, so an old name could otherwise
                                // be reused. The text stays while it may still wait for the
                                // headset's SCO link.
                                resetContactName();
                                if (!(Utils.mConfigBluetoothHeadsetEnabled && Utils.bluetoothConnected())) {
                                    resetTextToSpeak();
                                }

                                // With the screen-off option on, the SMS is announced only while
                                // the screen is off; with it off, the screen state is ignored.
                                if (((Utils.mConfigOnlyScreenOff && !Utils.isScreenOn(mContext)) ||
                                        (!Utils.mConfigOnlyScreenOff))) {

                                    // A ringer option that is on keeps the SMS quiet while the
                                    // ringer is in its mode; an option that is off is ignored.
                                    if (!Utils.mConfigConsiderSilentMode || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT)) {

                                        if (!Utils.mConfigConsiderVibrateMode || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE)) {

                                            // A null result means the number matched no contact.
                                            SCNContact contact = Utils.obtainContactByPhoneNumber(mContext, messageSender);

                                            // && binds tighter than ||, so the SMS is announced
                                            // unless the contacts-only option is on and no contact
                                            // was found.
                                            if ((Utils.mConfigSMSContactsOnly) && (contact != null) || (!Utils.mConfigSMSContactsOnly)) {

                                                if (contact != null) {

                                                    mFoundContactName = contact.getName();
                                                }

                                                // An empty name means no contact, or a contact with
                                                // an empty name. The sender's number is then spoken
                                                // as digits in place of a name.
                                                if (TextUtils.isEmpty(mFoundContactName)) {

                                                    String digitsToSpeech = Utils.translateTextToDigits(messageSender);

                                                    if (Utils.mConfigSMSReadMessageContent) {

                                                        // The resource string takes two arguments: the
                                                        // spoken sender, then the message body.
                                                        mTextToSpeak = String.format(getResources().getString(R.string.tts_sms_sender_content), digitsToSpeech, messageBody);
                                                    }
                                                    else {

                                                        mTextToSpeak = String.format(getResources().getString(R.string.tts_sms_sender), digitsToSpeech);
                                                    }
                                                }
                                                else {

                                                    if (contact != null) {

                                                        // A per-contact custom message replaces the standard
                                                        // phrase. When content is read, the body follows it
                                                        // after a single space.
                                                        if (PreferenceController.getContactCustomSMSMessageEnabled(mContext, contact)) {

                                                            if (Utils.mConfigSMSReadMessageContent) {

                                                                mTextToSpeak = String.format("%s %s", PreferenceController.getContactCustomSMSMessage(mContext, contact), messageBody);
                                                            }
                                                            else {

                                                                mTextToSpeak = String.format("%s", PreferenceController.getContactCustomSMSMessage(mContext, contact));
                                                            }
                                                        }
                                                        else {

                                                            if (Utils.mConfigSMSReadMessageContent) {

                                                                mTextToSpeak = String.format(getResources().getString(R.string.tts_sms_sender_content), mFoundContactName, messageBody);
                                                            }
                                                            else {

                                                                mTextToSpeak = String.format(getResources().getString(R.string.tts_sms_sender), mFoundContactName);
                                                            }
                                                        }
                                                    }
                                                }

                                                // Picks the output. The Bluetooth path speaks later
                                                // from the SCO callback, and plugged-in headphones
                                                // get the music stream routed to them. If
                                                // headphones-only is set and none are plugged in,
                                                // nothing is spoken.
                                                if (Utils.mConfigBluetoothHeadsetEnabled && Utils.bluetoothConnected()) {

                                                    mSCNBluetoothHelper.start();
                                                }
                                                else if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {

                                                    // The routing is switched on before speaking and
                                                    // switched back off in onTTSDone, onTTSError or
                                                    // onShake.
                                                    Utils.routeAudioThroughHeadPhones(mAudioManager,true);
                                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                                }
                                                else if (!Utils.mConfigOnlyHeadphones) {

                                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Exception e) {

                        // The exception detail is not logged; only the fact that an exception
                        // occurred is recorded.
                        Log.d(TAG, "Exception occurred in onReceived()");
                    }
                }
            }
        }
    }

    private void registerIncomingSMSReceiver(SCNIncomingSMSReceiver bc) {

        Log.d(TAG, String.format("registering %s", SCNIncomingSMSReceiver.class.getName()));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_FILTER_RECEIVED_SMS);
        // Without this priority, the receiver would take the default priority in the ordered SMS
        // broadcast.
        intentFilter.setPriority(INTENT_FILTER_RECEIVED_SMS_PRIORITY);

        registerReceiver(bc, intentFilter);
    }

    private void unregisterIncomingSMSReceiver(SCNIncomingSMSReceiver bc) {

        Log.d(TAG, String.format("unregistering %s", SCNIncomingSMSReceiver.class.getName()));

        // Like the Bluetooth variant, this call fails if the receiver is not currently registered.
        unregisterReceiver(bc);
    }

    /**
     * Copies preferences into static Utils fields, which the receiver and the callbacks read
     * without touching preferences themselves. It is called from onCreate and again on every SMS.
     */
    private void prepareConfigurationValues(Context ctx) {

        Log.d(TAG, "prepareConfigurationValues() called");

        Utils.mConfigConsiderSilentMode = PreferenceController.getPrefBasicConsiderSilentMode(ctx);
        Utils.mConfigConsiderVibrateMode = PreferenceController.getPrefBasicConsiderVibrateMode(ctx);
        Utils.mConfigOnlyHeadphones = PreferenceController.getPrefBasicHeadphonesOnly(ctx);
        Utils.mConfigOnlyScreenOff = PreferenceController.getPrefBasicAnnounceWhenDisplayOffOnly(ctx);
        Utils.mConfigShakeToStopUtterance = PreferenceController.getPrefBasicShakeToStopUtterance(ctx);
        Utils.mConfigBluetoothHeadsetEnabled = PreferenceController.getPrefBluetoothHeadsetEnabled(ctx);
        Utils.mConfigFocusUtteranceOutput = PreferenceController.getPrefTTSFocusUtterance(ctx);
        Utils.mConfigTTSVolume = PreferenceController.getPrefTTSVolume(ctx);
        Utils.mConfigSMSContactsOnly = PreferenceController.getPrefSMSAnnounceContactsOnly(ctx);
        Utils.mConfigSMSReadMessageContent = PreferenceController.getPrefSMSAnnounceMessage(ctx);
        Utils.mConfigQuietTimesEnabled = PreferenceController.getPrefQuietTimeEnabled(ctx);
    }

    private void resetContactName() {

        Log.d(TAG, "resetContactName() called");
        // An empty string is used instead of null, so the isEmpty check in onReceive sends a
        // cleared name to the spoken-digits branch.
        mFoundContactName = "";
    }

    private void resetTextToSpeak() {

        Log.d(TAG, "resetTextToSpeak() called");
        mTextToSpeak = "";
    }
}
