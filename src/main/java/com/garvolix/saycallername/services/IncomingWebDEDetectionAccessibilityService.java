package com.garvolix.saycallername.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.Service;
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

/**
 * Announces incoming web.de mail notifications through text to speech.
 */

public class IncomingWebDEDetectionAccessibilityService extends AccessibilityService {

    /** Constant value containing web.de android package name */
    private static final String PACKAGE_WEBDE = "de.web.mobile.android.mail";

    /** Debugging */
    private static final String TAG = IncomingWebDEDetectionAccessibilityService.class.getName();

    /** TextToSpeech instance */
    private SCNTextToSpeech             mSCNTextToSpeech;

    /** Accelerometer stuff */
    private SensorManager               mSensorManager;

    /** Accelerometer stuff */
    private SCNShakeDetector            mSCNShakeDetector;

    /** Accelerometer stuff */
    private Sensor                      mAccelerometer;

    /** Callback instance */
    private SCNTTSCallbacks             mSCNTTSCallbacks;

    /** Audio Manager instance */
    private AudioManager                mAudioManager;

    /** Text to speak */
    private static String               mTextToSpeak;

    /** Callback instance */
    private SCNBTHCallbacks             mSCNBtHCallbacks;

    /** Bluetooth helper instance */
    private SCNBluetoothHelper          mSCNBluetoothHelper;

    /** Bluetooth connection event receiver instance */
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;

    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(i, flags, Service.START_STICKY);
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called");
        // Are we currently in/or are making/taking a call? If yes dont do anything
        if (Utils.PhoneInCall) {
            return;
        }

        // Prepare values which we'll use frequently in here to prevent getting loads of shared prefs
        // reads
        prepareConfigurationValues(getApplicationContext());

        // Do we have quiet times? If we have we have to check if we're inside such
        if (Utils.mConfigQuietTimesEnabled && !Utils.IsTimeOutsideQuiettime(getApplicationContext())) {
            // Returns while the current time lies inside the configured quiet time.
            return;
        }

        // Check if we have enabled only to run when screen is off
        if (Utils.mConfigOnlyScreenOff && Utils.isScreenOn(getApplicationContext())) {
            // The filter is only active on display off and screen is currently on. Leave and return
            return;
        }

        // Do not run if silent mode is considered and the device is in silent mode
        if (Utils.mConfigConsiderSilentMode && Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT)) {
            return;
        }

        // Do not run if vibrate mode is considered and the device is in vibrate mode
        if (Utils.mConfigConsiderVibrateMode && Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // It's web.de notification, so it needs to be processed.
        int eventType = event.getEventType();
        switch (eventType) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                // Reset the already processed notification string and start over, unless it may
                // still wait for the headset's SCO link
                if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                    mTextToSpeak = "";
                }
                break;
        }

        Parcelable parcelable = event.getParcelableData();
        // The class is compared exactly, so only a plain Notification gets through and subclasses
        // do not. A notification without a content view has no title to read.
        if (parcelable != null && parcelable.getClass() == Notification.class
                && ((Notification) parcelable).contentView != null) {
            // Ok, we have a Notification here. Extract the sender from its content view.
            String eventText = event.getText().toString();
            // getText() returns a list, and an empty list turns into "[]" when converted to a
            // string. A notification event with no text is dropped here.
            if (TextUtils.equals(eventText, "[]")) {
                // Event without any text. Ignore it
                return;
            } else {
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                Notification nf = (Notification) parcelable;
                RemoteViews remoteview = nf.contentView;
                // The notification's own layout is inflated with no parent and the RemoteViews are
                // applied to it. This fills in the texts so the title can be read from
                // android.R.id.title.
                ViewGroup localView = (ViewGroup) inflater.inflate(remoteview.getLayoutId(), null);
                remoteview.reapply(getApplicationContext(), localView);

                // Easiest thing I could come up with to do the string extraction. Based on the
                // filter it's the title field of the notification. At least its the sender.
                TextView tvTitle = (TextView) localView.findViewById(android.R.id.title);

                // The window title gets sometimes changed in a different language..that sucks :)
                // So we need to check if this is one on our list, because its default behavior in
                // web.de app.
                if (!isWorkaroundNeeded(tvTitle.getText().toString())) {

                    // An empty title falls back to an announcement without a sender.
                    if (!TextUtils.isEmpty(tvTitle.getText().toString())) {
                        mTextToSpeak = String.format(getResources().getString(R.string.tts_webde_sender), tvTitle.getText().toString());
                    } else {
                        // No sender. Announce the notification only.
                        mTextToSpeak = getResources().getString(R.string.tts_webde_only);
                    }
                } else {
                    // The title contains one of the known English or German placeholder texts, so
                    // a generic announcement replaces the title.
                    mTextToSpeak = getResources().getString(R.string.tts_webde_another);
                }

                // If headphones-only is enabled but no headphones are plugged in, none of the
                // branches below runs and the notification stays silent.
                Log.d(TAG, String.format("onAccessibilityEvent called with result %s", mTextToSpeak));

                // If bluetooth is configured and connected. Queue it there instead of classic devices
                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                    // Nothing is spoken here. The helper opens the SCO channel and
                    // onSCOAudioConnectedListener speaks mTextToSpeak once it is up, so the text
                    // must already be set before this call.
                    mSCNBluetoothHelper.start();
                }
                // .. otherwise if headphones only mode is set and headphones are plugged in
                else if (Utils.mConfigOnlyHeadphones
                        && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                    // If we're told to use headphones only, route the utterance through the
                    // plugged in headphones
                    Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                    // The headphone routing switched on here is switched back off in onTTSDone, in
                    // onTTSError and by a shake.
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                } else if (!Utils.mConfigOnlyHeadphones) {
                    // If we don't run in headphones only mode, process it through the speaker.
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                }
            }
        }
    }

    private boolean isWorkaroundNeeded(String title) {
        // indexOf is case-sensitive and matches anywhere in the title, so a sender name that
        // contains the placeholder text also triggers the generic announcement.
        if (title.indexOf(getResources().getString(R.string.workaround_EN_webde)) > -1
                // In case the notification window title is in German
                || title.indexOf(getResources().getString(R.string.workaround_GER_webde)) > -1
                ) {
            return true;
        }
        return false;
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt() called");
    }

    /**
     * Registers {@link SCNBluetoothConnectedDeviceReceiver} a receiver to handle intents like the
     * device got connected and disconnected.
     */
    private void registerBluetoothDeviceReceiver(
            SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        // In case the BT device gets connected or disconnected
        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(deviceReceiver, btFilterConnected);
        registerReceiver(deviceReceiver, btFilterDisconnected);
    }

    private void unregisterBluetoothDeviceReceiver(
            SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        // A single unregisterReceiver call removes the receiver for every filter it was registered
        // with.
        unregisterReceiver(deviceReceiver);
    }

    /**
     * Called by the system immediately after the system has connected to this service
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected() called");
        // Get manager instance
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Create a new callback instance
        mSCNBtHCallbacks = new SCNBTHCallbacks();
        // Both callback objects must exist before the TTS and Bluetooth helpers that receive them
        // are built.
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        // Create a new TTS instance
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);
        // Our bluetooth helper to switch between SCO when the headset gets connected
        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        // The receiver is registered here for both connect and disconnect and is unregistered in
        // onDestroy.
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        // Construct an new instance of AccessibilityServiceInfo
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only notification state changes from the web.de package reach this service, so
        // onAccessibilityEvent needs no package check of its own.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.packageNames = new String[] {
            PACKAGE_WEBDE
        };
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        // Events of the same type that arrive within 100 ms of each other are delivered as one.
        info.notificationTimeout = 100;

        // Set the provided serviceInfo
        setServiceInfo(info);
    }

    /**
     * Shutdown the TTS instance, unregister the sensor listener and the bluetooth receiver when
     * this service is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        // Stop playing and shut down the TTS instance
        if (mSCNTextToSpeech != null) {
            // This stops any speech still playing and releases the TTS engine.
            mSCNTextToSpeech.stopAndShutdown();
        }

        // Unregister sensors
        if (mSensorManager != null && mSCNShakeDetector != null) {
            // Only needed if a shake listener was registered during an utterance.
            mSensorManager.unregisterListener(mSCNShakeDetector);
        }

        // Unregister bluetooth broadcast receiver
        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Read out and store static values from shared preferences. Dont query SharedPreferences
     * directly from an loop. Do it this way.
     * 
     * @param ctx
     */
    private void prepareConfigurationValues(Context ctx) {
        // These values go into static fields in Utils, which the code elsewhere reads instead of
        // querying SharedPreferences.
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
     * Our bluetooth helper callback listener to determine if the sco audio is either connected or not
     * and what to do then.
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {

        /**
         * A headset got connected to the system.
         */
        @Override
        public void onHeadsetConnectedListener() {
        }

        /**
         * Our headset BT device removed from system. 
         */
        @Override
        public void onHeadsetDisconnectListener() {
            // Stops the speech when the headset goes away, so it does not carry on through another
            // output.
            mSCNTextToSpeech.stopUtterance();
        }

        /**
         * Bluetooth helper class informed us that SCO channel is now connected. So processing can go
         * on. the already processed str param gets played back
         * through the tts instance now
         */
        @Override
        public void onSCOAudioConnectedListener() {
            // The text is read when this callback fires, not when start() was called, so it holds
            // whatever onAccessibilityEvent last stored; onTTSDone and onTTSError clear it
            // afterwards. The voice call stream is used because the audio goes out over the SCO
            // link.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        /**
         * Our SCO channel has been disconnected. Stop the utterance.
         */
        @Override
        public void onSCOAudioDisconnectedListener() {
            // Without the SCO channel the voice call audio has nowhere to go, so the utterance is
            // stopped.
            mSCNTextToSpeech.stopUtterance();
        }
    }

    /**
     * Handle the statement once the utterance is either done or failed.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {
        @Override
        public void onTTSStart() {
            // A new shake detector is registered each time speech starts, but only when
            // shake-to-stop is enabled. It is unregistered again in onTTSDone, onTTSError and
            // onDestroy.
            if (Utils.mConfigShakeToStopUtterance) {
                // Get and register accelerometer sensor listeners
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        Log.d(TAG, "onShake() called");
                        // Check if we're in headset mode and theres a headset plugged in. If this
                        // is the case, route the audio back before stopping the utterance.
                        if (mSCNTextToSpeech != null) {
                            // The headphone routing is undone before stopping, matching the
                            // routing set before speaking.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }
                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }
                    }
                });

                mSensorManager.registerListener(mSCNShakeDetector, mAccelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        /**
         * This reverses the setup made for the utterance: it stops an active SCO session, gives
         * back the stream focus of the stream that was used, undoes headphone routing, clears the
         * text and removes the shake listener.
         */
        @Override
        public void onTTSDone() {
            // Is the headset SCO session active?
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                // The SCO channel is still running, so we need to stop the SCO channel here.
                mSCNBluetoothHelper.stop();
                // Are we configured to only change the dominant stream temporary?
                if (Utils.mConfigFocusUtteranceOutput) {
                    // We're done. Give audio focus back to the BT headset
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                // Without SCO the utterance went out on the music stream, so that stream is the
                // one released.
                if (Utils.mConfigFocusUtteranceOutput) {
                    // We're done. The audio output has been done through main speaker and
                    // not a connected headset through SCO. So switch back to normal again
                    // BUT..
                    // Only when we actually want to.
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
                }
            }

            // Check if we also had headphones connected? If yes route the audio back.
            if (Utils.mConfigOnlyHeadphones
                    && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // Clean buffered text out
            mTextToSpeak = "";

            // See above. If sensor listeners had been registered unregister them now
            if (mSensorManager != null && mSCNShakeDetector != null) {
                // mSensorManager stays set after the first registration. This call therefore also
                // runs for later utterances where shake-to-stop was off, and passes the detector
                // from the last registration.
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        /**
         * This does the same cleanup as onTTSDone and also stops the utterance explicitly.
         */
        @Override
        public void onTTSError() {
            // Is the headset SCO session active?
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                // The SCO channel is still running, so we need to stop the SCO channel here.
                mSCNBluetoothHelper.stop();
                // Are we configured to only change the dominant stream temporary?
                if (Utils.mConfigFocusUtteranceOutput) {
                    // We're done. Give audio focus back to the BT headset
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                if (Utils.mConfigFocusUtteranceOutput) {
                    // We're done. The audio output has been done through main speaker and
                    // not a connected headset through SCO. So switch back to normal again
                    // BUT..
                    // Only when we actually want to.
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
                }
            }

            // Check if we also had headphones connected? If yes route the audio back.
            if (Utils.mConfigOnlyHeadphones
                    && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // Stop the utterance service
            mSCNTextToSpeech.stopUtterance();
            // Clean buffered text out
            mTextToSpeak = "";

            // See above. If sensor listeners had been registered unregister them now
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }
    }
}
