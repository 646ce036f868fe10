/*
 * Shows one contact's detail screen, where custom spoken messages for calls and SMS can be
 * switched on, edited, saved to preferences and played as a test. onCreate looks the contact up
 * from the fragment arguments and starts the platform TTS data check. onActivityResult either
 * creates the Bluetooth and speech helpers or launches the voice-data installer, then binds the
 * views again with the new mTTSAvailable value. A test click copies the typed text into
 * mTextToSpeak. With Bluetooth connected, the text is spoken from the SCO-connected callback on
 * the voice-call stream; otherwise it is spoken at once on the music stream, and the speech
 * callbacks undo the stream focus afterwards.
 */
package com.garvolix.saycallername;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garvolix.saycallername.bluetooth.SCNBluetoothHelper;
import com.garvolix.saycallername.callbacks.SCNBluetoothHelperCallbacks;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.contacts.SCNContactsProvider;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.tts.SCNTextToSpeech;
import com.garvolix.saycallername.utils.Utils;

/**
 * A fragment representing a single Contact detail screen.
 */
public class ContactDetailFragment extends Fragment {
    /**
     * Log tag built from the class name, used by every log call in this fragment.
     */
    private static final String TAG = ContactDetailFragment.class.getName();

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * Request code for TTS engine validation
     */
    private static final int TTS_DATA_CHECK_CODE = 10;

    /**
     * SCNTextToSpeech callbacks
     * @see SCNTTSCallbacks
     */
    private SCNTTSCallbacks mSCNTTSCallbacks;

    /**
     * Text that has to be spoken out
     */
    private String mTextToSpeak;

    /**
     * Instance of SCNTextToSpeech
     * @see SCNTextToSpeech
     */
    private SCNTextToSpeech mSCNTextToSpeech;

    /**
     * SCNBluetoothHelper implementation
     * @see SCNBluetoothHelper
     */
    private SCNBluetoothHelper mSCNBluetoothHelper;

    /**
     * SCNBluetoothHelperCallbacks implementation
     * @see SCNBTHCallbacks
     */
    private SCNBTHCallbacks mSCNBtHCallbacks;

    /**
     * Activity context
     */
    private Context mContext;

    /**
     * Application AudioManager
     */
    private AudioManager mAudioManager;

    /**
     * Flag that indicates whether SCNTextToSpeech instance initialization was successfull or not.
     * 
     * Set by onActivityResult on CHECK_TTS_DATA return result to indicate initialization success
     */
    private boolean mTTSAvailable;

    // UI
    private EditText mEditTextCustomCallMessage;
    /**
     * Holds the custom SMS text; on save it is stored only when the SMS switch is on and the text
     * is non-empty, or stored as-is when the switch is off.
     */
    private EditText mEditTextCustomSMSMessage;

    /**
     * Checked state decides whether the matching message must be non-empty on save, and together
     * with mTTSAvailable whether the message field and test button are enabled.
     */
    private Switch mSwitchCustomCallNotification;
    private Switch mSwitchCustomSMSNotification;

    /**
     * Test buttons read the matching message field and speak it through a Bluetooth headset or the
     * music stream.
     */
    private ImageButton mImageButtonCallSpeakTest;
    private ImageButton mImageButtonSMSSpeakTest;

    private ImageView mImageViewContactPhoto;

    private TextView mTextViewContactName;
    private TextView mTextViewCallSettingsLabel;
    private TextView mTextViewSMSSettingsLabel;

    /**
     * SCNContact contact instance that is presented by this fragment. Looked up in the contact list
     * by the item id passed through the arguments bundle.
     *
     * @see SCNContact
     */
    private SCNContact mSCNContact;

    /**
     * SCNContactsProvider instance, for retrieving the contact stored on the device.
     */
    private SCNContactsProvider mSCNContactsProvider;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactDetailFragment() {
        Log.d(TAG, "constructor called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate() called");

        // Needed so the framework calls onCreateOptionsMenu and the save action appears.
        setHasOptionsMenu(true);

        // The activity is kept as the context for preferences, toasts, the helpers and system
        // services for the fragment's lifetime.
        mContext = getActivity();

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mSCNContactsProvider = new SCNContactsProvider(mContext);

        /* Retrieving the contact by the item id from the bundle arguments */
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // The integer under item_id is passed to mContactList.get; when the key is absent,
            // mSCNContact stays null.
            mSCNContact = mSCNContactsProvider.mContactList.get(getArguments().getInt(ARG_ITEM_ID));
        }

        // The check result comes back later in onActivityResult; until then mTTSAvailable is false
        // and the speech and Bluetooth helpers are null.
        prepareTTSDataCheckIntent();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The speech helper exists only if the data check passed, so it may still be null here.
        if (mSCNTextToSpeech != null) {
            mSCNTextToSpeech.stopAndShutdown();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called");


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        // This first binding runs before the TTS check result arrives, so the controls start
        // disabled and are bound again in onActivityResult.
        initViewComponents(rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called");

        super.onActivityResult(requestCode, resultCode, data);

        // Results arrive here from the check started in onCreate.
        if (requestCode == TTS_DATA_CHECK_CODE) {
            // Only a passing voice-data check makes speech available; every other result code
            // takes the install path.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.d(TAG, "TTS_DATA_CHECK successfull. Initializing...");
                mTTSAvailable = true;

                // The callback objects are created first because they are passed into the helper
                // constructors.
                mSCNBtHCallbacks = new SCNBTHCallbacks();
                mSCNTTSCallbacks = new SCNTTSCallbacks();

                // These are the only places the helpers are created, so the test buttons and
                // callbacks can use them only after a passing check.
                mSCNBluetoothHelper = new SCNBluetoothHelper(mContext, mSCNBtHCallbacks);
                mSCNTextToSpeech = new SCNTextToSpeech(mContext, mSCNTTSCallbacks);

                // Binds the view again so the controls that were first bound disabled are enabled
                // now that mTTSAvailable is true; fields and listeners are reassigned from the
                // same view.
                initViewComponents(getView());

            } else {
                Log.d(TAG, "TTS_DATA_CHECK not successfull. Installation initiated...");

                // With this false, the message fields, switches and test buttons stay disabled in
                // the binding below.
                mTTSAvailable = false;

                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // The install screen is started without a request code, so its result does not
                // come back through this method as a failed check that would start it again.
                startActivity(installTTSIntent);

                initViewComponents(getView());

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the save action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_contact_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For the save action this flag is both the returned value and the choice between the
        // saved toast and the empty-message toast.
        boolean success;

        if (item.getItemId() == R.id.action_save_contact_detail_tts_settings) {
            success = true;

            // The call switch on with text saves the flag and the text; on with empty text saves
            // nothing for calls and marks failure. For example, call on with "Boss calling" and
            // SMS on with empty text saves the call settings, leaves SMS unchanged and shows the
            // long toast.
            if (mSwitchCustomCallNotification.isChecked()) {
                if (!TextUtils.isEmpty(mEditTextCustomCallMessage.getText().toString())) {
                    PreferenceController.saveContactCustomCallMessageEnabled(mContext, mSCNContact, true);
                    PreferenceController.saveContactCustomCallMessage(mContext, mSCNContact, mEditTextCustomCallMessage.getText().toString());
                } else {
                    success = false;
                }
            } else {
                // When switched off, the typed text is still saved, even if empty, so it comes
                // back on the next visit while the flag is stored as false.
                PreferenceController.saveContactCustomCallMessage(mContext, mSCNContact, mEditTextCustomCallMessage.getText().toString());
                PreferenceController.saveContactCustomCallMessageEnabled(mContext, mSCNContact, false);
            }

            // SMS is handled on its own path with the same rules, so one section can save while
            // the other fails.
            if (mSwitchCustomSMSNotification.isChecked()) {
                if (!TextUtils.isEmpty(mEditTextCustomSMSMessage.getText().toString())) {
                    PreferenceController.saveContactCustomSMSMessageEnabled(mContext, mSCNContact, true);
                    PreferenceController.saveContactCustomSMSMessage(mContext, mSCNContact, mEditTextCustomSMSMessage.getText().toString());
                } else {
                    success = false;
                }
            } else {
                PreferenceController.saveContactCustomSMSMessage(mContext, mSCNContact, mEditTextCustomSMSMessage.getText().toString());
                PreferenceController.saveContactCustomSMSMessageEnabled(mContext, mSCNContact, false);
            }

            if (success) {
                Toast.makeText(mContext, getString(R.string.toast_contactdetail_saved), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.toast_contactdetail_emtpy_message), Toast.LENGTH_LONG).show();
            }

        } else {
            // Items other than save are passed to the default handling.
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /**
     * Executing CHECK_TTS_DATA intent to check whether Android Text to Speech Engine is aready initialized.
     */
    private void prepareTTSDataCheckIntent() {
        Log.d(TAG, "prepareTTSDataCheckIntent() called");

        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(
                TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult with TTS_DATA_CHECK_CODE.
        startActivityForResult(checkTTSIntent, TTS_DATA_CHECK_CODE);
    }

    /**
     * Initializing UI components
     *
     * @param v - View instance onto whose items OnClickListener's are placed.
     */
    private void initViewComponents(View v) {

        // Runs once from onCreateView and again from onActivityResult, each time finding the views
        // in v again and replacing fields and listeners.
        mImageViewContactPhoto = (ImageView) v.findViewById(R.id.imageView_contact_detail_photo);

        mImageButtonCallSpeakTest = (ImageButton) v.findViewById(R.id.imageButton_contact_detail_custom_call_notification_speaktest);
        mImageButtonSMSSpeakTest = (ImageButton) v.findViewById(R.id.imageButton_contact_detail_custom_sms_notification_speaktest);

        mTextViewContactName = (TextView) v.findViewById(R.id.textView_contact_detail_name);
        mTextViewCallSettingsLabel = (TextView) v.findViewById(R.id.textView_contact_detail_custom_call_label);
        mTextViewSMSSettingsLabel = (TextView) v.findViewById(R.id.textView_contact_detail_custom_sms_label);

        mSwitchCustomCallNotification = (Switch) v.findViewById(R.id.switch_contact_detail_custom_call_notification);
        mSwitchCustomSMSNotification = (Switch) v.findViewById(R.id.switch_contact_detail_custom_sms_notification);

        mEditTextCustomCallMessage = (EditText) v.findViewById(R.id.editText_contact_detail_custom_call_notification);
        mEditTextCustomSMSMessage = (EditText) v.findViewById(R.id.editText_contact_detail_custom_sms_notification);

        // Inputs, test buttons and switches are first enabled only if the TTS check passed.
        mEditTextCustomCallMessage.setEnabled(mTTSAvailable);
        mEditTextCustomSMSMessage.setEnabled(mTTSAvailable);

        mImageButtonCallSpeakTest.setEnabled(mTTSAvailable);
        mImageButtonSMSSpeakTest.setEnabled(mTTSAvailable);

        mSwitchCustomCallNotification.setEnabled(mTTSAvailable);
        mSwitchCustomSMSNotification.setEnabled(mTTSAvailable);

        mTextViewContactName.setSelected(true);
        mTextViewCallSettingsLabel.setSelected(true);
        mTextViewSMSSettingsLabel.setSelected(true);

        // Switch states come from the stored per-contact flags.
        mSwitchCustomCallNotification.setChecked(PreferenceController.getContactCustomCallMessageEnabled(mContext, mSCNContact));
        mSwitchCustomSMSNotification.setChecked(PreferenceController.getContactCustomSMSMessageEnabled(mContext, mSCNContact));

        mEditTextCustomCallMessage.setEnabled(mSwitchCustomCallNotification.isChecked());
        mEditTextCustomSMSMessage.setEnabled(mSwitchCustomSMSNotification.isChecked());

        String messageCall = PreferenceController.getContactCustomCallMessage(mContext, mSCNContact);
        String messageSMS = PreferenceController.getContactCustomSMSMessage(mContext, mSCNContact);

        // A stored message replaces the field text only when it is non-empty; otherwise the field
        // keeps what the layout or the user gave it.
        if (!TextUtils.isEmpty(messageCall)) {
            mEditTextCustomCallMessage.setText(messageCall);
        }

        if (!TextUtils.isEmpty(messageSMS)) {
            mEditTextCustomSMSMessage.setText(messageSMS);
        }

        // Falls back to a placeholder drawable when the contact has no photo.
        if (mSCNContact.getPhoto() != null) {
            mImageViewContactPhoto.setImageBitmap(mSCNContact.getPhoto());
        } else {
            mImageViewContactPhoto
                    .setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_photo));
        }

        // A null or empty name is shown as "Unknown".
        if (!TextUtils.isEmpty(mSCNContact.getName())) {
            mTextViewContactName.setText(mSCNContact.getName());
        } else {
            mTextViewContactName.setText("Unknown");
        }

        // A message field and its test button are enabled only while their switch is on and TTS is
        // available.
        mSwitchCustomCallNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEditTextCustomCallMessage.setEnabled(isChecked && mTTSAvailable);
                mImageButtonCallSpeakTest.setEnabled(isChecked && mTTSAvailable);
            }
        });
        mSwitchCustomSMSNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEditTextCustomSMSMessage.setEnabled(isChecked && mTTSAvailable);
                mImageButtonSMSSpeakTest.setEnabled(isChecked && mTTSAvailable);
            }
        });

        // Needs non-empty text and a created speech helper. The text goes into mTextToSpeak
        // because on the Bluetooth path it is spoken later, from onSCOAudioConnectedListener. Each
        // path calls the focus helper with true for the stream it uses; the speech callbacks call
        // it again with false.
        mImageButtonCallSpeakTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mEditTextCustomCallMessage.getText()) && mSCNTextToSpeech != null) {

                    mTextToSpeak = mEditTextCustomCallMessage.getText().toString();

                    if (Utils.bluetoothConnected()) {
                        Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, true);
                        mSCNBluetoothHelper.start();
                    } else {
                        Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, true);
                        mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                    }
                }
            }
        });

        // Same flow as the call test but for the SMS field; both buttons share mTextToSpeak, so
        // the latest click decides what is spoken.
        mImageButtonSMSSpeakTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(mEditTextCustomSMSMessage.getText()) && mSCNTextToSpeech != null) {

                    mTextToSpeak = mEditTextCustomSMSMessage.getText().toString();

                    if (Utils.bluetoothConnected()) {
                        Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, true);
                        mSCNBluetoothHelper.start();
                    } else {
                        Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, true);
                        mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_MUSIC, false);
                    }
                }
            }
        });

    }


    /**
     * SCNBluetoothHelper callbacks implementation
     *
     * @see SCNBluetoothHelperCallbacks
     * @see SCNBluetoothHelper
     */
    private class SCNBTHCallbacks implements SCNBluetoothHelperCallbacks {


        /**
         * Connection of a headset needs no action; speech waits for SCO audio instead.
         */
        @Override
        public void onHeadsetConnectedListener() {

        }

        @Override
        public void onHeadsetDisconnectListener() {

            // Losing the headset stops any utterance in progress.
            mSCNTextToSpeech.stopUtterance();
        }

        @Override
        public void onSCOAudioConnectedListener() {
            // Speech for the Bluetooth path starts only here, once SCO audio is up, on the
            // voice-call stream that carries SCO audio.
            mSCNTextToSpeech.speakText(mTextToSpeak, AudioManager.STREAM_VOICE_CALL, false);
        }

        @Override
        public void onSCOAudioDisconnectedListener() {
            // Speech stops when SCO audio drops.
            mSCNTextToSpeech.stopUtterance();
        }
    }

    /**
     * SCNTextToSpeech callbacks implementation
     *
     * @see SCNTextToSpeechCallbacks
     * @see SCNTextToSpeech
     */
    private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

        @Override
        public void onTTSStart() {
            //Dont do anything d00d
        }

        @Override
        public void onTTSDone() {

            // Checks the SCO state to tell which path was used: stop SCO and release the
            // voice-call stream focus, or release the music stream focus.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);

            }

            // Clears the shared text once an utterance has finished.
            mTextToSpeak = "";
        }


        @Override
        public void onTTSError() {
            // The error path does the same cleanup as onTTSDone and also stops the current
            // utterance.
            if (mSCNBluetoothHelper.isOnHeadsetSco()) {
                mSCNBluetoothHelper.stop();
                Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_VOICE_CALL, false);
            } else {
                Utils.focusVolumeDominateStream(getActivity().getApplicationContext(), mAudioManager, AudioManager.STREAM_MUSIC, false);

            }

            mSCNTextToSpeech.stopUtterance();

            mTextToSpeak = "";
        }

        @Override
        public void onInitialized() {
            // Initialization needs no action here; speaking is only triggered by the test buttons
            // and the SCO callback.
            Log.d(TAG, "onInitialized() called");
        }
    }

}
