/*
 * Speaks a short announcement when a notification from the package in PACKAGE_WHATSAPP changes
 * state. onServiceConnected builds the audio manager, the speech wrapper, the Bluetooth helper and
 * the ACL receiver, and narrows delivered events to that package; it must run before any event is
 * handled, since the handler uses those fields. Each event reloads preferences into Utils' static
 * fields, passes a chain of gates, reads the notification title into mTextToSpeak and chooses an
 * audio route. On the Bluetooth route speech starts later, from onSCOAudioConnectedListener; on
 * the other routes it starts at once on STREAM_MUSIC. The speech callbacks then undo routing,
 * focus and shake detection and clear mTextToSpeak.
 */
package com.garvolix.saycallername.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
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

public class IncomingWhatsAppDetectionAccessibilityService extends AccessibilityService {
    private static final String TAG = IncomingWhatsAppDetectionAccessibilityService.class.getName();
    private static final String PACKAGE_WHATSAPP = "com.whatsapp";
    /**
     * Static and shared by the event handler and both callback classes; on the Bluetooth route it
     * must still hold the text when the SCO link comes up, and it is cleared after each utterance
     * ends or fails.
     */
    private static String mTextToSpeak;
    private SCNBluetoothHelper mSCNBluetoothHelper;
    private AudioManager mAudioManager;
    private SCNTextToSpeech mSCNTextToSpeech;
    private SCNBTHCallbacks mSCNBtHCallbacks;
    private SCNTTSCallbacks mSCNTTSCallbacks;
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;
    /**
     * Created and registered anew on each speech start while shake-to-stop is on; it is null until
     * the first such start, so the cleanup paths check it for null.
     */
    private SCNShakeDetector mSCNShakeDetector;
    private Sensor mAccelerometer;
    /**
     * Fetched only in onTTSStart, so it stays null if shake-to-stop was never on when speech
     * began.
     */
    private SensorManager mSensorManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(intent, flags, START_STICKY);
    }

    /**
     * Each gate below has the shape (setting on and condition met) or setting off, so a check
     * applies only when its preference is enabled. For example, with mConfigOnlyScreenOff true and
     * the screen on the event is dropped, while with it false the screen state is ignored.
     * Preferences are reloaded first because every gate reads them. The ringer checks drop the
     * event only when the matching mode is both considered and currently active.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called");

        // only when the phone is not in another call!
        if (!Utils.PhoneInCall) {
            // prepare configuration values
            prepareConfigurationValues(getApplicationContext());
            // start as well when quiettimes are enabled but the current time is outside of quiettime
            if (((Utils.mConfigQuietTimesEnabled) && (Utils.IsTimeOutsideQuiettime(getApplicationContext()))) || (!Utils.mConfigQuietTimesEnabled)) {
                // only when the screen is off, if the only_screen_off mode is on
                if (((Utils.mConfigOnlyScreenOff) && (!Utils.isScreenOn(getApplicationContext()))) || (!Utils.mConfigOnlyScreenOff)) {
                    // if silent mode is considered, check wether we are not in silent mode
                    if (!Utils.mConfigConsiderSilentMode || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT)) {
                        // and the same for vibration mode
                        if (!Utils.mConfigConsiderVibrateMode || !Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE)) {
                            // reset the text to speak field
                            switch (event.getEventType()) {
                                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                                    // Clears the text left by the previous notification before
                                    // this one is parsed, unless it may still wait for the
                                    // headset's SCO link.
                                    if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                                        mTextToSpeak = "";
                                    }
                                    break;
                            }
                            Parcelable parcelable = event.getParcelableData();
                            // Only exact Notification instances are parsed, not subclasses. "[]"
                            // is how an empty event text list prints, so events that carry no text
                            // are skipped, as are notifications without a content view.
                            if (parcelable != null && parcelable.getClass() == Notification.class && !TextUtils.equals(event.getText().toString(), "[]")
                                    && ((Notification) parcelable).contentView != null) {
                                // The notification's RemoteViews are inflated into a local view
                                // tree with no parent and reapplied, so the title TextView holds
                                // its text and can be read like a normal view.
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                RemoteViews remoteview = ((Notification) parcelable).contentView;
                                ViewGroup localView = (ViewGroup) inflater.inflate(remoteview.getLayoutId(), null);
                                remoteview.reapply(getApplicationContext(), localView);
                                TextView tvTitle = (TextView) localView.findViewById(android.R.id.title);
                                // a title containing "WhatsApp" means multiple new chats, otherwise it names the sender
                                if (!(tvTitle.getText().toString().contains("WhatsApp"))) {
                                    // The sender resource is used as a format string, and the
                                    // title text fills its placeholder.
                                    mTextToSpeak = String.format(getResources().getString(R.string.tts_whatsapp_sender), tvTitle.getText().toString());
                                } else {
                                    mTextToSpeak = getResources().getString(R.string.tts_whatsapp_multiple_chats);
                                }
                                Log.d(TAG, String.format("onAccessibilityEvent called with result %s", mTextToSpeak));
                                // check which audio method shall be used
                                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                                    // Speech does not start here: the helper's
                                    // onSCOAudioConnectedListener later speaks mTextToSpeak on
                                    // STREAM_VOICE_CALL, which is why the text is kept across
                                    // events on this route.
                                    mSCNBluetoothHelper.start();
                                } else if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                    // Routing set here is undone in onTTSDone, in onTTSError and
                                    // in the shake listener, each under the same headphones
                                    // condition.
                                    Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                } else if (!Utils.mConfigOnlyHeadphones) {
                                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs; an interrupt does not stop a running utterance.
     */
    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt() called");
    }

    /**
     * One receiver instance is registered under two filters, one for ACL connect and one for
     * disconnect; a single unregisterReceiver call removes both registrations.
     */
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        IntentFilter btFilterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter btFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(deviceReceiver, btFilterConnected);
        registerReceiver(deviceReceiver, btFilterDisconnected);
    }

    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver deviceReceiver) {
        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        unregisterReceiver(deviceReceiver);
    }

    /**
     * The callback objects are created before the speech wrapper and the Bluetooth helper that
     * receive them. The service info set at the end narrows events to notification state changes
     * from PACKAGE_WHATSAPP. Its notificationTimeout of 100 sets the minimum gap, in milliseconds,
     * between two delivered events of that type.
     */
    @Override
    // prepare all required preferences and listeners
    protected void onServiceConnected() {
        // set the service information here and adjust the config
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected() called");
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mSCNBtHCallbacks = new SCNBTHCallbacks();
        mSCNTTSCallbacks = new SCNTTSCallbacks();
        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);

        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);

        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.packageNames = new String[]{PACKAGE_WHATSAPP};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
    }

    /**
     * Releases what onServiceConnected and onTTSStart set up: the speech engine, any shake
     * detector still registered, and the ACL receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        // stop the TTS engine
        if (mSCNTextToSpeech != null) {
            mSCNTextToSpeech.stopAndShutdown();
        }
        // unregister an existing shake detector
        if (mSensorManager != null && mSCNShakeDetector != null) {
            mSensorManager.unregisterListener(mSCNShakeDetector);
        }
        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Runs on every event, so preference changes take effect on the next notification without
     * restarting the service. The values land in static Utils fields that the callback classes
     * also read, so those callbacks see the values loaded by the latest event.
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
     * Bluetooth helper callbacks: a headset connect does nothing, while a headset disconnect or
     * the loss of SCO audio stops the current utterance.
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {
        @Override
        public void onHeadsetConnectedListener() {
        }

        @Override
        public void onHeadsetDisconnectListener() {
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // This is where the Bluetooth route actually speaks, on the voice call stream that SCO
            // audio carries.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            mSCNTextToSpeech.stopUtterance();
        }
    }

    /**
     * Speech wrapper callbacks: a start arms shake detection, and done or error tear down the
     * route, the focus and the detector in matching steps.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onTTSStart() {
            // A new detector is built on each start, and mSCNShakeDetector then points at the
            // newest one, which is the one the cleanup paths later unregister.
            if (Utils.mConfigShakeToStopUtterance) {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        Log.d(TAG, "onShake() called");
                        if (mSCNTextToSpeech != null) {
                            // Mirrors the routing cleanup in onTTSDone for an utterance that is
                            // cut short by a shake.
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }
                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }
                    }
                });
                // register the listener for shake detection
                mSensorManager.registerListener(mSCNShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        /**
         * The stream whose focus is released matches the one used to speak: STREAM_VOICE_CALL when
         * the helper is on headset SCO, STREAM_MUSIC otherwise. Focus is touched only when
         * mConfigFocusUtteranceOutput is on.
         */
        @Override
        public void onTTSDone() {
            // check wether we are in bluetooth speaker mode
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                // stop the bluetooth paths
                mSCNBluetoothHelper.stop();
                // reset the audio focus only when configured in preferences
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                // reset the audio focus only when configured in preferences
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }
            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            // Cleared so that a later SCO connect does not repeat this text.
            mTextToSpeak = "";
            // unregister shake detection
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        /**
         * Same teardown as onTTSDone, plus an explicit stop of the utterance before the text is
         * cleared.
         */
        @Override
        public void onTTSError() {
            // check wether we are in bluetooth speaker mode
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                // stop the bluetooth paths
                mSCNBluetoothHelper.stop();
                // reset the audio focus only when configured in preferences
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                // reset the audio focus only when configured in preferences
                if (Utils.mConfigFocusUtteranceOutput)
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);
            }
            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            mSCNTextToSpeech.stopUtterance();
            mTextToSpeak = "";
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        /**
         * Only logs; events are not held back until the engine reports that it is ready.
         */
        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }
    }
}
