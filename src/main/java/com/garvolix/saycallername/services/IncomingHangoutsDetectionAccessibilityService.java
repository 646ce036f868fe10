package com.garvolix.saycallername.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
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

@SuppressWarnings("ConstantConditions")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class IncomingHangoutsDetectionAccessibilityService extends AccessibilityService {

    // Logging tag
    private static final String TAG = IncomingHangoutsDetectionAccessibilityService.class.getName();

    // Hangouts package name
    private static final String PACKAGE_HANGOUTS = "com.google.android.talk";

    // TextToSpeech callbacks
    private SCNTTSCallbacks mSCNTTSCallbacks;
    private SCNTextToSpeech mSCNTextToSpeech;

    // Bluetooth helper callbacks
    private SCNBTHCallbacks mSCNBtHCallbacks;
    private SCNBluetoothHelper mSCNBluetoothHelper;

    // Bluetooth connected device broadcast receiver
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;

    // Audio manager
    private AudioManager mAudioManager;
    /**
     * Static so it outlives one event. It carries the text until the SCO callback speaks it, and
     * is cleared on every new notification event while no headset is used, on completion and on
     * error.
     */
    private static String mTextToSpeak;

    // Shake detection
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SCNShakeDetector mSCNShakeDetector;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(intent, flags, Service.START_STICKY);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        Log.d(TAG, "onAccessibilityEvent() called");

        // Fetch config options
        prepareConfigurationValues(getApplicationContext());

        // if user configured quiet settings, and we are inside quiet hours,
        // do not do anything
        if (!Utils.PhoneInCall &&
                ((Utils.mConfigQuietTimesEnabled &&
                        Utils.IsTimeOutsideQuiettime(getApplicationContext())) ||
                        !Utils.mConfigQuietTimesEnabled) &&
                ((Utils.mConfigOnlyScreenOff &&
                        !Utils.isScreenOn(getApplicationContext())) ||
                        !Utils.mConfigOnlyScreenOff) &&
                (!Utils.mConfigConsiderSilentMode ||
                !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT)) &&
                (!Utils.mConfigConsiderVibrateMode ||
                !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE))) {

            // Fetch Accessibility event type
            int eventType = event.getEventType();

            // setServiceInfo limits delivery to notification-state events, so every event that
            // passes the checks above resets the pending text, unless it may still wait for the
            // headset's SCO link.
            switch (eventType) {

                /**
                 * Notification from someone, so reset
                 * local variables
                 */
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:

                    // be sure we clean-up the local variable
                    if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                        mTextToSpeak = "";
                    }
                    break;

                // do nothing
                default:
                    break;
            }

            /**
             * Try to find out if the notification posted by hangouts
             * is a status notification - Avoid it!
             */
            Parcelable data = event.getParcelableData();
            // An exact class comparison rejects subclasses of Notification. Events without
            // parcelable data, such as toasts, and notifications without a content view are
            // skipped.
            if (data != null && data.getClass() == Notification.class
                    && ((Notification) data).contentView != null) {
                // The list of event texts prints as "[]" when it is empty, so events without text
                // are skipped.
                if (!TextUtils.equals(event.getText().toString(), "[]")) {
                    // handling false positive of Google Hangout workaround
                    // which posts several notification for one single SMS
                    long currentTime = System.currentTimeMillis();
                    // Whole seconds since the shared Hangouts timestamp, using integer division. A
                    // gap of 10,999 ms gives 10, which is not above 10, so at least 11,000 ms must
                    // pass before another notification is spoken. This class only reads the
                    // timestamp.
                    long timeDiff = (currentTime - Utils.mWorkaroundHangoutsDoubleSMSTimeout) / 1000;
                    if (timeDiff > 10) {
                        // retrieve notification view
                        Notification notification = (Notification) data;
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        RemoteViews remoteview = notification.contentView;
                        // Inflates the notification's own layout locally and reapplies its
                        // RemoteViews to it, so the sender shown in the title can be read. The
                        // event text alone does not give it.
                        ViewGroup localView = (ViewGroup) inflater.inflate(remoteview.getLayoutId(), null);
                        remoteview.reapply(getApplicationContext(), localView);

                        // extract notification's title
                        TextView tvTitle = (TextView) localView.findViewById(android.R.id.title);


                        if (event.getText() != null) {
                            // extract the notification status
                            String single_message_missed_called = getResources().getString(R.string.workaround_hangouts_missed_called);
                            String multiple_message_missed_called = getResources().getString(R.string.workaround_hangouts_missed_called_2);
                            String new_message = getResources().getString(R.string.workaround_hangouts_new_messages);

                            // event.getText() is a list, so contains() matches only an element
                            // equal to the whole string. The title check is a substring match. All
                            // three strings come from app resources and are compared with the text
                            // Hangouts shows.
                            if (event.getText().contains(single_message_missed_called) ||
                                    event.getText().contains(multiple_message_missed_called) ||
                                    tvTitle.getText().toString().contains(new_message)) {
                            } else {
                                // since we're not posting a info notification (missedCall)
                                // check if we need to route audio through BT headset or not
                                mTextToSpeak = String.format(getResources().getString(R.string.tts_hangouts_sender), tvTitle.getText().toString());

                                Log.d(TAG,
                                        String.format("onAccessibilityEvent called with result %s",
                                                mTextToSpeak));

                                // The Bluetooth path does not speak here. start() brings up SCO,
                                // and onSCOAudioConnectedListener speaks the static mTextToSpeak.
                                // So the text must be set before start() is called.
                                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                                    mSCNBluetoothHelper.start();
                                } else if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                    // Routing set here is undone in onTTSDone, onTTSError or on a
                                    // shake.
                                    Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                } else if (!Utils.mConfigOnlyHeadphones) {
                                    // With headphones-only enabled and none plugged in, nothing is
                                    // spoken.
                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt() called");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.d(TAG, "onServiceConnected() called");

        // get the audio manager
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // setup the TextToSpeech
        mSCNBtHCallbacks = new SCNBTHCallbacks();
        // Both callback objects exist before the helpers that receive them are constructed.
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);

        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);

        // Create the Bluetooth connected device receiver
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();

        // Register the Bluetooth connected device receiver
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        // setup the accessibility service for
        // usage with Hangouts only
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // set the type of event that a listener for raising events
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        // set the package names that a listener for raising events
        info.packageNames = new String[]{PACKAGE_HANGOUTS};

        // set the type of feedback your service will provide
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;

        // minimum amount of time that must transpire between two
        // AccessibilityEvent of the same type
        info.notificationTimeout = 100;

        // Restricts events to Hangouts notification-state changes, with at least 100 ms between
        // two events of the same type.
        this.setServiceInfo(info);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy() called");

        // shutdown the TextToSpeech module
        if (mSCNTextToSpeech != null)
            mSCNTextToSpeech.stopAndShutdown();

        // disable shake detection
        // and listener
        if (mSensorManager != null && mSCNShakeDetector != null)
            mSensorManager.unregisterListener(mSCNShakeDetector);

        // Unregister the Bluetooth connected device receiver
        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    // Register the Bluetooth connected device receiver
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver bc) {

        Log.d(TAG,
                String.format("registering %s",
                        SCNBluetoothConnectedDeviceReceiver.class.getName()));

        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // One receiver instance is registered for both connect and disconnect.
        registerReceiver(bc, btFilterConnected);
        registerReceiver(bc, btFilterDisconnected);
    }

    // Unregister the Bluetooth connected device receiver
    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver bc) {

        Log.d(TAG,
                String.format("unregistering %s",
                        SCNBluetoothConnectedDeviceReceiver.class.getName()));

        // A single unregisterReceiver call removes the receiver from both filters it was
        // registered with.
        unregisterReceiver(bc);
    }

    /**
     * Preferences are copied into static Utils fields, which the event handler and the speech
     * callbacks read.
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

    // TextToSpeech callbacks
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @Override
        public void onTTSStart() {

            // A new detector is created and registered for each utterance, and only while
            // shake-to-stop is enabled. onTTSDone and onTTSError unregister it.
            if (Utils.mConfigShakeToStopUtterance) {
                // setup shake detection
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {

                        Log.d(TAG, "onShake() called");

                        if (mSCNTextToSpeech != null) {
                            // Restores normal routing before stopping, matching the routing set
                            // when speech started.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                // stop routing audio through headphones
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }

                            // shake event raised, stop any ongoing utterance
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

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @Override
        public void onTTSDone() {

            // After a Bluetooth utterance, the SCO link is released and volume focus goes back to
            // the voice call stream. Otherwise it goes back to the music stream.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();

                // focus the voice call stream
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                // focus the music stream
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                // stop routing audio through headphones
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // be sure we clean-up the local variable
            mTextToSpeak = "";

            // The sensor listener is needed only while speaking, so it is dropped once the
            // utterance ends.
            if (mSensorManager != null && mSCNShakeDetector != null)
                mSensorManager.unregisterListener(mSCNShakeDetector);
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @Override
        public void onTTSError() {

            // Same clean-up as onTTSDone, plus an explicit stop of any utterance still queued.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();

                // focus the voice call stream
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                // focus the music stream
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                // stop routing audio through headphones
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }

            // be sure we clean-up the local variables
            mSCNTextToSpeech.stopUtterance();
            mTextToSpeak = "";

            if (mSensorManager != null && mSCNShakeDetector != null)
                mSensorManager.unregisterListener(mSCNShakeDetector);
        }
    }

    // Bluetooth callbacks
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {

        @Override
        public void onHeadsetConnectedListener() {

        }

        @Override
        public void onHeadsetDisconnectListener() {
            // Losing the headset or its SCO audio cuts the utterance short instead of letting it
            // fall back to another output.
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // Speaks on the voice call stream because that is the stream carried over the SCO link
            // once it is connected.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            // The SCO link is gone, so the speech that needed it is stopped.
            mSCNTextToSpeech.stopUtterance();
        }
    }
}
