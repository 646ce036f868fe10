/*
 * An accessibility service that watches notification events from one mail app, reads the title
 * shown in the notification's layout and speaks a sentence built from it with text-to-speech.
 * onServiceConnected creates the audio, speech and Bluetooth helpers, registers a headset receiver
 * and limits events to that package. onAccessibilityEvent reloads preferences into static Utils
 * fields and checks the call, quiet-time, screen and ringer gates. It then either starts a
 * Bluetooth SCO link, whose connected callback does the speaking, or speaks at once on the music
 * stream. The static mTextToSpeak carries the sentence between these steps, and the speech
 * callbacks clear it and undo routing, volume and shake handling.
 */
package com.garvolix.saycallername.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.bluetooth.SCNBluetoothHelper;
import com.garvolix.saycallername.callbacks.SCNBluetoothHelperCallbacks;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.receivers.SCNBluetoothConnectedDeviceReceiver;
import com.garvolix.saycallername.shakedetector.SCNShakeDetector;
import com.garvolix.saycallername.tts.SCNTextToSpeech;
import com.garvolix.saycallername.utils.Utils;

public class IncomingGMXMailDetectionAccessibilityService extends AccessibilityService {

    private static final String TAG = IncomingGMXMailDetectionAccessibilityService.class.getName();
    private AudioManager mAudioManager;
    private SCNTextToSpeech mSCNTextToSpeech;
    private SCNBluetoothHelper mSCNBluetoothHelper;
    // Handles all callbacks from SCNTextToSpeech
    private SCNTTSCallbacks mSCNTTSCallbacks;
    /**
     * Static, so it is shared by every instance; it must outlive onAccessibilityEvent because on
     * the Bluetooth route the sentence is read later by onSCOAudioConnectedListener, and it is
     * cleared only by onTTSDone, onTTSError or the reset below.
     */
    private static String mTextToSpeak;
    /**
     * The only package whose events reach this service, since onServiceConnected puts it in
     * packageNames.
     */
    private static final String PACKAGE_GMX = "de.gmx.mobile.android.mail";
    // Bluetooth SCO audio callbacks
    private SCNBTHCallbacks mSCNBtHCallbacks;

    // Device Accelerometer. Used to stop TTS on shake gesture
    private Sensor mAccelerometer;

    // Handle to the SensorManager
    private SensorManager mSensorManager;

    // Handle to the shake detector
    private SCNShakeDetector mSCNShakeDetector;

    // Handle to the bluetooth device connection receiver
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(intent, flags, START_STICKY);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called");

        // Preferences are read again on every event, so a changed setting applies to the next
        // notification without restarting the service; the gate below and the callbacks read the
        // resulting Utils fields.
        prepareConfigurationValues(getApplicationContext());

        // 1) Check if phone is currently not in a call
        // 2) If quiet times are enabled: check if the current time is outside the quiet time
        // 3) If "only when display is off" is enabled: check if screen/display is off
        // 4) If "consider silent mode" is enabled: check that the ringer is not in silent mode
        // 5) If "consider vibrate mode" is enabled: check that the ringer is not in vibrate mode
        if (!Utils.PhoneInCall
                && (!Utils.mConfigQuietTimesEnabled || Utils.IsTimeOutsideQuiettime(getApplicationContext()))
                && (!Utils.mConfigOnlyScreenOff || !Utils.isScreenOn(getApplicationContext()))
                && (!Utils.mConfigConsiderSilentMode
                || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT))
                && (!Utils.mConfigConsiderVibrateMode
                || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE))) {

            final int eventType = event.getEventType();

            // Only notification-state events reset the text; any other type keeps the previous
            // string.
            switch (eventType) {
                // Notification
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    // reset the string, unless it may still wait for the headset's SCO link
                    if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                        mTextToSpeak = "";
                    }
                    break;
                default:
                    break;
            }

            // check if this notification is a GMX Mail notification, and retrieve the name of the person who mailed.
            final Parcelable parcelable = event.getParcelableData();
            // getClass() equality rejects Notification subclasses. "[]" is the toString() of an
            // empty text list, so events carrying no text are skipped, as are notifications
            // without a content view.
            if (parcelable != null && parcelable.getClass() == Notification.class
                    && !TextUtils.equals(event.getText().toString(), "[]")
                    && ((Notification) parcelable).contentView != null) {
                // The notification's RemoteViews are inflated into a local view tree and their
                // actions reapplied, so the standard title TextView holds the text the
                // notification displays; that title is taken as the sender.
                final Notification notification = (Notification) parcelable;
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RemoteViews remoteviews = notification.contentView;
                ViewGroup localView = (ViewGroup) inflater.inflate(remoteviews.getLayoutId(), null);
                remoteviews.reapply(getApplicationContext(), localView);
                TextView textView = (TextView) localView.findViewById(android.R.id.title);

                // Three outcomes: a title containing a marker gives tts_gmx_another; a plain title
                // such as "A. Sender" is formatted into tts_gmx_sender; an empty title gives
                // tts_gmx_only.
                if (!isWorkaroundNeeded(textView.getText().toString())) {
                    if (!TextUtils.isEmpty(textView.getText().toString()))
                        mTextToSpeak = String.format(getResources().getString(R.string.tts_gmx_sender), textView.getText().toString());
                    else
                        mTextToSpeak = getResources().getString(R.string.tts_gmx_only);
                }
                else
                    mTextToSpeak = getResources().getString(R.string.tts_gmx_another);

                Log.d(TAG, String.format("onAccessibilityEvent called with result %s", mTextToSpeak));

                // check if bluetooth scoAudio is connected and was enabled from preferences
                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                    // Nothing is spoken here; once SCO audio is up, onSCOAudioConnectedListener
                    // speaks mTextToSpeak on the voice-call stream, which is why the reset above
                    // is skipped on this route.
                    mSCNBluetoothHelper.start();
                } else {
                    // With headphones-only on, speech happens only when headphones are plugged in,
                    // after routing audio to them; without headphones nothing is spoken.
                    // onTTSDone, onTTSError and onShake route audio back.
                    if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                        Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                        mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                    } else if (!Utils.mConfigOnlyHeadphones) {
                        // No headphone restriction, so the sentence plays on the music stream
                        // through the current output.
                        mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                    }
                }
            }
        }
    }

    // Checks whether the title contains one of the localized workaround markers
    private boolean isWorkaroundNeeded(String input)
    {
        // True when the title contains either localized marker string from resources; the test is
        // case-sensitive, and indexOf returns -1 only when a marker is absent.
        return ((input.indexOf(getResources().getString(R.string.workaround_EN_gmx)) > -1 || (input.indexOf(getResources().getString(R.string.workaround_GER_gmx)) > -1)) ? true : false);
    }

    @Override
    public void onInterrupt() {
        // Only logs; there is no ongoing feedback to cancel here.
        Log.d(TAG, "onInterrupt() called");
    }

    // Registers bluetooth device broadcast receiver
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver broadcastReceiver) {
        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        // Connect and disconnect are registered as two filters for the same receiver; the single
        // unregisterReceiver call in unregisterBluetoothDeviceReceiver removes both.
        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(broadcastReceiver, btFilterConnected);
        registerReceiver(broadcastReceiver, btFilterDisconnected);
    }

    // Unregisters bluetooth device broadcast receiver
    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver broadcastReceiver) {
        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onServiceConnected() {
        // The callback objects are created before the speech wrapper and Bluetooth helper that
        // receive them, and all are ready before setServiceInfo lets events arrive.
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected() called");

        // Gets instance to the AudioManager
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Register bluetooth SCO callbacks
        mSCNBtHCallbacks = new SCNBTHCallbacks();

        // Register all callbacks from the SCNTextToSpeech
        mSCNTTSCallbacks = new SCNTTSCallbacks();

        // Initializes the Text To Speech framework
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);

        // Get instance of SCNBluetoothHelper
        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);

        // register bluetooth device receiver for handling headset connect/disconnect for text to speech
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        this.registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // Only notification-state changes are delivered, so the switch in onAccessibilityEvent
        // always sees that type.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        info.packageNames = new String[]
                {PACKAGE_GMX};

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;

        // Events of the same type are delivered at most once per 100 milliseconds.
        info.notificationTimeout = 100;

        // Settings made here replace the service configuration for this connection.
        this.setServiceInfo(info);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");

        // Speech is shut down first, then any shake detector that an unfinished utterance left
        // registered, then the headset receiver registered in onServiceConnected.
        if (mSCNTextToSpeech != null) {
            mSCNTextToSpeech.stopAndShutdown();
        }

        if (mSensorManager != null && mSCNShakeDetector != null)
            mSensorManager.unregisterListener(mSCNShakeDetector);

        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Copies each preference into a static Utils field; mConfigShakeToStopUtterance and
     * mConfigFocusUtteranceOutput are read later by the speech callbacks, and mConfigTTSVolume is
     * not read in this class.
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
        Utils.mConfigQuietTimesEnabled = PreferenceController.getPrefQuietTimeEnabled(ctx);
    }

    /**
     * Reacts to the Bluetooth helper: speech starts when SCO audio comes up and stops when the
     * headset or its SCO link goes away.
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {
        @Override
        public void onHeadsetConnectedListener() {
            // nothing to do
        }

        @Override
        public void onHeadsetDisconnectListener() {
            // Stop any utterance currently in progress
            // after the headset has been disconnected
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            // Losing the SCO link mid-sentence stops speech instead of letting it continue on
            // another output.
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // The text stored in onAccessibilityEvent is spoken only now that the headset's voice
            // link exists, on the voice-call stream it carries.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }
    }

    // TTS specific communication callbacks
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {
        /**
         * A new detector is created for each utterance, overwriting the fields; onTTSDone,
         * onTTSError and onShake unregister it, so each registration is removed when speech ends.
         */
        @Override
        public void onTTSStart() {
            if (Utils.mConfigShakeToStopUtterance) {
                // Register for the shake gesture
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {

                    @Override
                    public void onShake(int count) {
                        Log.d(TAG, "onShake() called");
                        if (mSCNTextToSpeech != null) {
                            // Routing is undone before stopping, matching onTTSDone, which a
                            // stopped utterance does not reach.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager))
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);

                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }

                    }
                });

                // SENSOR_DELAY_UI gives the detector accelerometer samples at the user-interface
                // rate while speech runs.
                mSensorManager.registerListener(
                        mSCNShakeDetector,
                        mAccelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }

        @Override
        public void onTTSError() {
            // The error path mirrors onTTSDone: end SCO if it was used, apply volume focus with
            // false to the stream that was used, voice-call for SCO and music otherwise, then undo
            // headphone routing.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else if (Utils.mConfigFocusUtteranceOutput)
                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager))
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);

            // Unlike the done path, the utterance is stopped here as well.
            mSCNTextToSpeech.stopUtterance();
            // Cleared so a later SCO connection does not speak the failed sentence again.
            mTextToSpeak = "";
            if (mSensorManager != null && mSCNShakeDetector != null)
                mSensorManager.unregisterListener(mSCNShakeDetector);
        }

        @Override
        public void onTTSDone() {
            // Runs after a full utterance: the SCO link is closed so the headset returns to
            // normal, and focus handling is applied to the stream matching the route.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else if (Utils.mConfigFocusUtteranceOutput)
                Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager))
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);

            // Cleared so a later SCO connect callback without a new notification finds no text;
            // the shake detector from onTTSStart is then unregistered if one exists.
            mTextToSpeak = "";
            if (mSensorManager != null && mSCNShakeDetector != null)
                mSensorManager.unregisterListener(mSCNShakeDetector);

        }
    }
}
