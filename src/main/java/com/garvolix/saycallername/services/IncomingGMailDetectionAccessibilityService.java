/*
 * Reads new Gmail notifications aloud. The service only accepts notification-state events from the
 * Gmail package, and it sets that filter itself once connected. For each event it reloads the
 * user's preferences into static Utils fields and checks them against the call, quiet-time, screen
 * and ringer state. It then inflates the notification's content view to read its texts, builds the
 * sentence in mTextToSpeak, and speaks it on one of three routes: a Bluetooth headset once SCO
 * audio is up, wired headphones, or the music stream. The text-to-speech callbacks undo the audio
 * changes, clear the text and unregister the shake detector that the start callback registered.
 * onServiceConnected must run before any event, because it creates the audio manager, helpers and
 * speech engine that the handlers use.
 */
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

public class IncomingGMailDetectionAccessibilityService extends AccessibilityService {
    private static final String TAG = IncomingGMailDetectionAccessibilityService.class.getName();
    /**
     * Shared between onAccessibilityEvent, which fills it, and the Bluetooth callback, which
     * speaks it later once SCO connects. It is static, so it holds one pending announcement at a
     * time, and onTTSDone and onTTSError reset it to empty.
     */
    private static String mTextToSpeak;
    /**
     * This field and mSensorManager stay null until the first onTTSStart with shake-to-stop
     * enabled, which is why the cleanup code checks both for null.
     */
    private Sensor mAccelerometer;
    private AudioManager mAudioManager;
    private SCNBluetoothHelper mSCNBluetoothHelper;
    private SCNBluetoothConnectedDeviceReceiver mSCNBtConDeviceReceiver;
    private SCNBTHCallbacks mSCNBtHCallbacks;
    private SCNShakeDetector mSCNShakeDetector;
    private SCNTTSCallbacks mSCNTTSCallbacks;
    private SCNTextToSpeech mSCNTextToSpeech;
    private SensorManager mSensorManager;

    /**
     * Used in setServiceInfo as the only package whose events reach onAccessibilityEvent.
     */
    private static final String PACKAGE_GMAIL_GM = "com.google.android.gm";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand() called");
        return super.onStartCommand(intent, flags, Service.START_STICKY);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "onAccessibilityEvent() called");
        // Reread on every event, so a changed setting takes effect on the next notification
        // without restarting the service. The callbacks read the same static fields.
        prepareConfigurationValues(getApplicationContext());

        // Nothing is announced while a call is active.
        if (!Utils.PhoneInCall) {
            // Reduces to "continue if quiet times are off, or if they are on and now is outside
            // them". For example, with quiet times enabled and the clock inside the window, both
            // parts are false and the method returns.
            if (!(Utils.mConfigQuietTimesEnabled && Utils.IsTimeOutsideQuiettime(getApplicationContext())
                    || !Utils.mConfigQuietTimesEnabled)) {
                return;
            }
            // Same pattern: continue if the screen-off-only setting is off, or if it is on and the
            // screen is currently off.
            if (!(Utils.mConfigOnlyScreenOff && !Utils.isScreenOn(getApplicationContext())
                    || !Utils.mConfigOnlyScreenOff)) {
                return;
            }
            // Each ringer mode only blocks the announcement when its own setting asks for it.
            if (Utils.mConfigConsiderSilentMode && Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_SILENT)) {
                return;
            }
            if (Utils.mConfigConsiderVibrateMode && Utils.obtainRingerMode(mAudioManager, AudioManager.RINGER_MODE_VIBRATE)) {
                return;
            }

            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                    // The service subscribes only to this event type, so every event starts from
                    // an empty announcement, unless one may still wait for the headset's SCO link.
                    if (!(Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled)) {
                        mTextToSpeak = "";
                    }
                    break;
            }

            // Process data only from Gmail notification that has a content view
            Parcelable parcelableData = event.getParcelableData();
            // The class must equal Notification exactly, and notifications without a remote
            // content view are ignored.
            if (parcelableData != null
                    && parcelableData.getClass() == Notification.class
                    && ((Notification) parcelableData).contentView != null) {

                // getText() returns a list, and an empty list prints as "[]", so events that carry
                // no text are dropped before any inflation.
                if (TextUtils.equals(event.getText().toString(), "[]")) {
                    return;
                }

                // Inflate the notification's remote layout to read its texts
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RemoteViews views = ((Notification) parcelableData).contentView;
                // Inflated without a parent. reapply then runs the RemoteViews actions, such as
                // set-text, on these local views, so the TextViews end up holding the
                // notification's real strings.
                ViewGroup local = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
                views.reapply(getApplicationContext(), local);

                // Both texts come from the platform's standard title and text2 view ids in the
                // inflated layout.
                TextView tvTitle = (TextView) local.findViewById(android.R.id.title);
                TextView tvSubject = (TextView) local.findViewById(android.R.id.text2);

                // The marker check comes before both version branches, so a title holding either
                // localized marker always gives the generic announcement.
                if (isWorkaroundNeeded(tvTitle.getText().toString())) {
                    mTextToSpeak = getResources().getString(R.string.tts_gmail_another);
                } else if (isAndroidSDKVersion40x()) {
                    // On API 14 and 15 the title holds sender and subject together. A title of two
                    // characters or fewer leaves mTextToSpeak as it was.
                    String text = tvTitle.getText().toString();
                    if (!TextUtils.isEmpty(text) && text.length() > 2) {
                        // The title holds "sender: subject"; split it at the first ": "
                        int startPos = text.indexOf(": ");
                        // Example: "Ann: Lunch" gives startPos 3, so sender is "Ann" and subject
                        // is "Lunch".
                        if (startPos != -1) {
                            String sender = text.substring(0, startPos);
                            String subject = text.substring(startPos + 2, text.length());
                            if (Utils.mConfigGMailAnnounceSubject) {
                                mTextToSpeak = String
                                        .format(getResources().getString(R.string.tts_gmail_sender_subject), sender, subject);
                            } else {
                                mTextToSpeak = String
                                        .format(getResources().getString(R.string.tts_gmail_sender), sender);
                            }
                        } else {
                            // No separator found, so the sender is unknown
                            mTextToSpeak = getResources().getString(R.string.tts_gmail_only);
                        }
                    }
                } else {
                    // On other versions the title is used as the sender and text2 as the subject.
                    if (Utils.mConfigGMailAnnounceSubject) {
                        mTextToSpeak = String
                                .format(getResources().getString(R.string.tts_gmail_sender_subject),
                                        tvTitle.getText().toString(),
                                        tvSubject.getText().toString());
                    } else {
                        mTextToSpeak = String
                                .format(getResources().getString(R.string.tts_gmail_sender),
                                        tvTitle.getText().toString());
                    }

                }

                Log.d(TAG, String.format("onAccessibilityEvent called with result %s", mTextToSpeak));


                // On the Bluetooth route nothing is spoken here. start() eventually leads to
                // onSCOAudioConnectedListener, which speaks the stored mTextToSpeak.
                if (Utils.bluetoothConnected() && Utils.mConfigBluetoothHeadsetEnabled) {
                    mSCNBluetoothHelper.start();
                } else if (Utils.mConfigOnlyHeadphones
                        && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                    // Audio is routed to the headphones first; onTTSDone, onTTSError and onShake
                    // undo this. If headphones-only is set but none are plugged in, no branch
                    // matches and nothing is spoken.
                    Utils.routeAudioThroughHeadPhones(mAudioManager, true);
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                } else if (!Utils.mConfigOnlyHeadphones) {
                    mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                }
            }
        }
    }

    private boolean isAndroidSDKVersion40x() {
        Log.d(TAG, "isAndroidSDKVersion40x() called");
        // True only for API 14 and 15, since JELLY_BEAN is 16.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * indexOf > -1 works as a contains check against both resource strings.
     */
    private boolean isWorkaroundNeeded(String s) {
        // True if the title contains one of the localized workaround markers
        return s.indexOf(getResources().getString(R.string.workaround_EN_gmail)) > -1
                || s.indexOf(getResources().getString(R.string.workaround_GER_gmail)) > -1;
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt() called");
    }

    /**
     * Turns Bluetooth helper events into speech actions on the shared text-to-speech object.
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {
        @Override
        public void onHeadsetConnectedListener() {
            // nothing to do
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // STREAM_VOICE_CALL is the stream carried over SCO; onTTSDone restores that same stream
            // when SCO was in use.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onHeadsetDisconnectListener() {
            // Speech is cut off as soon as the headset or its SCO link goes away, so it does not
            // continue on the phone speaker.
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            mSCNTextToSpeech.stopUtterance();
        }
    }

    /**
     * Handles the speech lifecycle: onTTSStart adds the optional shake-to-stop, and done and error
     * reverse the routing and focus set up for the utterance.
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {
        @Override
        public void onInitialized() {
            Log.d(TAG, "onInitialized() called");
        }

        @Override
        public void onTTSStart() {
            // A new SensorManager lookup and a new detector are made on every start, replacing the
            // previous references.
            if (Utils.mConfigShakeToStopUtterance) {
                // Only register the shake detector while TTS is running
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mAccelerometer = mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSCNShakeDetector = new SCNShakeDetector();
                mSCNShakeDetector.setOnShakeListener(new SCNShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake(int count) {
                        Log.d(TAG, "onShake() called");
                        if (mSCNTextToSpeech != null) {
                            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                                // Undoes the headphone routing from onAccessibilityEvent, because
                                // onTTSDone will not run after a stop.
                                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
                            }
                            mSCNTextToSpeech.stopUtterance();
                            // A stop reports no onTTSDone, so the detector is unregistered here.
                            mSensorManager.unregisterListener(mSCNShakeDetector);
                        }
                    }
                });
                mSensorManager.registerListener(mSCNShakeDetector,
                        mAccelerometer,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void onTTSDone() {
            // isOnHeadsetSco tells whether the Bluetooth route was used. If so, SCO is stopped and
            // focus is released on the voice-call stream; otherwise it is released on the music
            // stream, matching the stream passed to speakText.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if (Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                if (Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_MUSIC, false);
                }
            }

            // Reverses the routing done on the headphones route of onAccessibilityEvent.
            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            // Clears the text so a later SCO connect does not repeat an old announcement.
            mTextToSpeak = "";
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }

        @Override
        public void onTTSError() {
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                if (Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_VOICE_CALL, false);
                }
            } else {
                if (Utils.mConfigFocusUtteranceOutput) {
                    Utils.focusVolumeDominateStream(getApplicationContext(), mAudioManager,
                            AudioManager.STREAM_MUSIC, false);
                }
            }

            if (Utils.mConfigOnlyHeadphones && Utils.isHeadPhonesPluggedIn(mAudioManager)) {
                Utils.routeAudioThroughHeadPhones(mAudioManager, false);
            }
            // Unlike onTTSDone, an error also stops the current utterance explicitly before the
            // state is reset.
            mSCNTextToSpeech.stopUtterance();
            mTextToSpeak = "";
            if (mSensorManager != null && mSCNShakeDetector != null) {
                mSensorManager.unregisterListener(mSCNShakeDetector);
            }
        }
    }

    /**
     * The same receiver is registered twice so it gets both ACL connect and disconnect broadcasts.
     * A single unregisterReceiver call removes both registrations.
     */
    private void registerBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver receiver) {
        Log.d(TAG, String.format("registering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        IntentFilter connectedFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, connectedFilter);
        registerReceiver(receiver, disconnectFilter);
    }

    private void unregisterBluetoothDeviceReceiver(SCNBluetoothConnectedDeviceReceiver receiver) {
        Log.d(TAG, String.format("unregistering %s", SCNBluetoothConnectedDeviceReceiver.class.getName()));
        unregisterReceiver(receiver);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "onServiceConnected() called");

        // Used for ringer-mode checks, headphone detection, audio routing and volume focus.
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        mSCNBtHCallbacks = new SCNBTHCallbacks();
        // Both callbacks are created first because the speech and Bluetooth helpers take them in
        // their constructors.
        mSCNTTSCallbacks = new SCNTTSCallbacks();

        mSCNTextToSpeech = new SCNTextToSpeech(getApplicationContext(), mSCNTTSCallbacks);
        mSCNBluetoothHelper = new SCNBluetoothHelper(getApplicationContext(), mSCNBtHCallbacks);

        // React on bluetooth device connect/disconnect
        mSCNBtConDeviceReceiver = new SCNBluetoothConnectedDeviceReceiver();
        // Registered for the lifetime of the service and removed in onDestroy.
        registerBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Set here in code rather than read from resources: only notification-state events, only
        // from Gmail, and at most one event of a type per 100 ms.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.packageNames = new String[]{PACKAGE_GMAIL_GM};
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");

        if (mSCNTextToSpeech != null) {
            // Shuts down the speech engine before the sensor listener and the Bluetooth receiver
            // are released.
            mSCNTextToSpeech.stopAndShutdown();
        }

        if (mSensorManager != null
                && mSCNShakeDetector != null) {
            mSensorManager.unregisterListener(mSCNShakeDetector);
        }
        unregisterBluetoothDeviceReceiver(mSCNBtConDeviceReceiver);
    }

    /**
     * Copies each preference into its static Utils field, where the gates in onAccessibilityEvent
     * and the callbacks read them.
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
        Utils.mConfigGMailAnnounceSubject = PreferenceController.getPrefGMailAnnounceSubject(ctx);
    }


}
