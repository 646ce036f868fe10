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

/**
 * Reads calendar notifications through accessibility events and speaks their title, either over a
 * Bluetooth headset using SCO or on the music stream. It honours the quiet time, screen-off,
 * headphone and call settings.
 */
public class IncomingCalendarEventDetectionAccessibilityService extends AccessibilityService {
    /**
     * Debug print info constants
     */
    private static final String TAG = IncomingCalendarEventDetectionAccessibilityService.class.getName();
    /**
     * Events are delivered only from this package, through info.packageNames in
     * onServiceConnected.
     */
    private static final String PACKAGE_CALENDAR = "com.android.calendar";

    /**
     * Text-To-Speech (TTS) object
     * ----------------------------
     * Used to convert text to speech and manage the underlying processes involved.
     */
    private SCNTextToSpeech mSCNTextToSpeech;

    /**
     * Shake detectory object
     * This variable is used for shake to stop/revoke the TTS process. Enabling it can be done via the preference menu of the application
     * by enabling it.
     */
    private SCNShakeDetector mSCNShakeDetector;

    /**
     * Sensor manager object
     */
    private SensorManager mSensorManager;

    /**
     * Accelerometer object used to detect shakes
     */
    private Sensor mAccelerometer;

    /**
     * Text-to-speech result
     */
    private static String mTextToSpeak;

    /**
     * Applications AudioManager Object
     * For controlling and managing the applications audio
     */
    private AudioManager mAudioManager;

    /**
     * Bluetooth handling and management
     */
    private SCNBTHCallbacks mSCNBtHCallbacks;
    private SCNBluetoothHelper mSCNBluetoothHelper;

    private SCNTTSCallbacks mSCNTTSCallbacks;

    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;

    /**
     * Extends SCNBluetoothHelperCallbacks
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {

        @Override
        public void onHeadsetConnectedListener() {
        }

        /**
         * Speech stops when the headset goes away, so it does not continue on the phone speaker.
         */
        @Override
        public void onHeadsetDisconnectListener() {
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // Speaks the stored text on the voice call stream once the SCO link is up, since that
            // is the stream the headset receives.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            mSCNTextToSpeech.stopUtterance();
        }
    }

    /**
     * Usage callback class. Used to monitor for Text-To-Speech system events to handle to respective actions.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onTTSStart() {
            // A new detector is created and registered for each utterance only while shake-to-stop
            // is enabled. It is unregistered in onTTSDone, onTTSError, on a shake and in onDestroy.
            if(Utils.mConfigShakeToStopUtterance) {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mAccelerometer = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        Log.d(TAG, "onShake() called");

                        if (mSCNTextToSpeech != null) {
                            // Headphone routing is undone before stopping, because stopping may
                            // not lead to onTTSDone.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }
                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }
                    }
                });

                // Register shake listener
                mSensorManager.registerListener(mSCNShakeDetector, mAccelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void onTTSDone() {
            // The SCO link is closed only if this utterance used it. Volume focus is released on
            // the same stream the speech used: voice call for Bluetooth, music otherwise.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if(Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                if(Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
                }
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // Cleared so a later SCO connection does not replay an announcement that has already
            // finished.
            mTextToSpeak = "";

            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        @Override
        public void onTTSError() {
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if(Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                if(Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
                }
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            // Unlike onTTSDone, the utterance is stopped explicitly so that no partial output
            // continues after the error.
            mSCNTextToSpeech.stopUtterance();
            mTextToSpeak = "";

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
     * Used to handle what to do when the service starts
     * For further controlling how the service functions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(intent, flags, START_STICKY);
    }

    /**
     * Handle incoming event type
     * Responsible for processing and handling events that occur on the device
     *
     * @param event
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called");

        prepareConfigurationValues(getApplicationContext());

        // Preferences are reloaded on every event, so a change in settings applies to the next
        // notification without restarting the service. Nothing is announced during a call, inside
        // quiet time when quiet time is enabled, or while the screen is on when screen-off-only is
        // set.
        if(!Utils.PhoneInCall &&
                (Utils.mConfigQuietTimesEnabled && Utils.IsTimeOutsideQuiettime(getApplicationContext())
                        || (!Utils.mConfigQuietTimesEnabled)) &&
                (Utils.mConfigOnlyScreenOff && !Utils.isScreenOn(getApplicationContext())
                        || !Utils.mConfigOnlyScreenOff) &&
                (!Utils.mConfigConsiderSilentMode
                        || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT))
                        && (!Utils.mConfigConsiderVibrateMode
                        || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE))) {

            int eventType = event.getEventType();
            switch (eventType) {
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    // Only notification state events are subscribed, so any stale text is cleared
                    // before a new event is parsed, unless it may still wait for the headset's SCO
                    // link.
                    if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                        mTextToSpeak = "";
                    }
                    break;
            }

            Parcelable parcelable = event.getParcelableData();

            // An event whose text list is empty stringifies to "[]"; such notifications are
            // skipped. Only data of exactly the Notification class is read; a subclass is skipped
            // as well, and so is a notification without a content view.
            if (null != parcelable && parcelable.getClass() == Notification.class && !TextUtils.equals(event.getText().toString(), "[]")
                    && ((Notification) parcelable).contentView != null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                RemoteViews remoteviews = ((Notification) parcelable).contentView;
                // The notification's content layout is inflated locally and reapplied so the title
                // TextView holds the notification's own title text.
                ViewGroup localView = (ViewGroup) inflater.inflate(remoteviews.getLayoutId(), null);
                remoteviews.reapply(getApplicationContext(), localView);
                TextView tvTitle = (TextView) localView.findViewById(android.R.id.title);
                mTextToSpeak = tvTitle.getText().toString();
                mTextToSpeak = String.format(getResources().getString(R.string.tts_calendar_appointment_in_brief), mTextToSpeak);
                Log.d(TAG, String.format("onAccessibilityEvent called with result %s", mTextToSpeak));
                // mTextToSpeak must be set before start(), because with Bluetooth the speech only
                // begins later in onSCOAudioConnectedListener, which reads this field.
                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                    mSCNBluetoothHelper.start();
                } else if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                    // Audio is switched to the headphones before speaking; onTTSDone, onTTSError
                    // and the shake listener switch it back.
                    Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                } else if (!Utils.mConfigOnlyHeadphones) {
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                }
            }
        }
    }

    /**
     * Service interrupted callback
     */
    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt() called");
    }

    /**
     * Registers the Bluetooth Device receiver
     *
     * @param deviceReceiver
     */
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        registerReceiver(deviceReceiver, btFilterConnected);
        registerReceiver(deviceReceiver, btFilterDisconnected);
    }

    /**
     * Unregisters the Bluetooth Device receiver
     *
     * @param deviceReceiver
     */
    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        unregisterReceiver(deviceReceiver);
    }

    /**
     * Run once connected to the service.
     * During this process the TTS engine, the Bluetooth helper and the device receiver are initialized
     * and the service info is set.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected() called");
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mSCNBtHCallbacks = new SCNBTHCallbacks();
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        // The TTS engine and Bluetooth helper are created here and not in onCreate, so events that
        // arrive before the connection would find them null.
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);
        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        // The same receiver instance is registered for both connect and disconnect, so the single
        // unregisterReceiver call in onDestroy removes both registrations.
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        // Set the service info
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        /**
         * Set the type of events that this service wants to listen to.  Others
         * won't be passed to this service.
         */
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        /**
         * If you only want this service to work with specific applications, set their
         * package names here.  Otherwise, when the service is activated, it will listen
         * to events from all applications.
         */
        info.packageNames = new String[]{PACKAGE_CALENDAR};
        /**
         * Set the type of feedback your service will provide. Some common feedback types are below.
         *
         * FEEDBACK_SPOKEN - Text to Speech
         * FEEDBACK_HAPTIC - Haptic feedback, such as vibration.
         * FEEDBACK_AUDIBLE - Sound (not speech) feedback.
         * FEEDBACK_VISUAL - Visual feedback.
         * FEEDBACK_GENERIC - Generic feedback
         */
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        /**
         * Minimum interval in milliseconds between two events of the same type.
         */
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    /**
     * Runs when the service is destroyed.
     * Clean up, release or remove resource or objects no longer needed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        if (mSCNTextToSpeech != null) {
            mSCNTextToSpeech.stopAndShutdown();
        }

        // Unregisters the shake detector if the service is destroyed before the current utterance
        // has finished or failed.
        if (mSensorManager != null && mSCNShakeDetector != null) {
            mSensorManager.unregisterListener(mSCNShakeDetector);
        }

        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Prepare configuration values relevant to later logic.
     *
     * @param ctx Applications context
     */
    private void prepareConfigurationValues(Context ctx) {
        // The values are copied into static Utils fields, which the callbacks and Utils helpers
        // read in place of passed parameters.
        Log.d(TAG, "prepareConfigurationValues() called");
        Utils.mConfigConsiderSilentMode = PreferenceController.getPrefBasicConsiderSilentMode(ctx);
        Utils.mConfigConsiderVibrateMode = PreferenceController.getPrefBasicConsiderVibrateMode(ctx);
        Utils.mConfigOnlyHeadphones = PreferenceController.getPrefBasicHeadphonesOnly(ctx);
        Utils.mConfigOnlyScreenOff = PreferenceController.getPrefBasicAnnounceWhenDisplayOffOnly(ctx);
        Utils.mConfigShakeToStopUtterance = PreferenceController.getPrefBasicShakeToStopUtterance(ctx);
        Utils.mConfigBluetoothHeadsetEnabled =
                PreferenceController.getPrefBluetoothHeadsetEnabled(ctx);
        Utils.mConfigFocusUtteranceOutput = PreferenceController.getPrefTTSFocusUtterance(ctx);
        Utils.mConfigTTSVolume = PreferenceController.getPrefTTSVolume(ctx);
        Utils.mConfigQuietTimesEnabled = PreferenceController.getPrefQuietTimeEnabled(ctx);
    }
}
