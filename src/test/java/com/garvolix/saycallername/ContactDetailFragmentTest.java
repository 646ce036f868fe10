/*
 * Checks ContactDetailFragment as opened from MainActivity. Before each test, two contacts are
 * installed, the second one gets a saved and enabled custom call message, and its row is clicked.
 * The fragment starts a speech data check for a result, and its controls stay disabled until that
 * result passes. The tests answer the check, then drive the switches, the text fields, the save
 * menu item and the speak-test button, and read back what PreferenceController stored.
 */
package com.garvolix.saycallername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.preferences.PreferenceController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ContactDetailFragmentTest extends HostTestBase {
    private MainActivity activity;
    private SCNContact ben;

    @Before
    public void openBensDetail() {
        ContactsStandIn.install(new String[]{"1", "Anna", "+4915112345678"}, new String[]{"2", "Ben", "+493012345"});
        ben = new SCNContact(app.getContentResolver());
        // This SCNContact only serves as the key for the PreferenceController calls. Its id
        // matches the second installed contact, the one the click below opens.
        ben.setContactId("2");
        PreferenceController.saveContactCustomCallMessage(app, ben, "Ben rings");
        PreferenceController.saveContactCustomCallMessageEnabled(app, ben, true);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_main_contacts);
        shadowOf(list).populateItems();
        // Position 1 opens the contact with id 2, whose messages were saved above.
        shadowOf(list).performItemClick(1);
        // The fragment transaction is committed asynchronously, so the main looper must run before
        // the detail views exist.
        idle();
    }

    private void passTtsDataCheck() {
        // Takes the check request the fragment started for a result and answers it with PASS,
        // which is what enables the controls.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void passedDataCheckEnablesTheControlsWithTheSavedTexts() {
        Switch callSwitch = view(R.id.switch_contact_detail_custom_call_notification);
        // Before the check is answered, even the speak-test button is disabled.
        assertFalse(activity.findViewById(R.id.imageButton_contact_detail_custom_sms_notification_speaktest).isEnabled());

        passTtsDataCheck();

        assertTrue(callSwitch.isChecked());
        assertTrue(callSwitch.isEnabled());
        EditText callText = view(R.id.editText_contact_detail_custom_call_notification);
        assertEquals("Ben rings", callText.getText().toString());
        assertTrue(callText.isEnabled());
        assertTrue(activity.findViewById(R.id.imageButton_contact_detail_custom_sms_notification_speaktest).isEnabled());
    }

    @Test
    public void aFailedDataCheckOpensTheInstallScreenWithoutAwaitingItsResult() {
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        idle();

        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.intent.getAction());
        // Robolectric records -1 as the request code for an activity started with plain
        // startActivity rather than for a result.
        assertEquals(-1, install.requestCode); // no result comes back to start it again
        // After a failed check the controls stay disabled.
        assertFalse(view(R.id.switch_contact_detail_custom_call_notification).isEnabled());
    }

    @Test
    public void saveStoresEnabledTextsAndRefusesAnEmptyOne() {
        passTtsDataCheck();
        ((Switch) view(R.id.switch_contact_detail_custom_sms_notification)).setChecked(true);
        ((EditText) view(R.id.editText_contact_detail_custom_sms_notification)).setText("Ben writes");

        // With the SMS switch on and its text filled in, saving stores both the flag and the text
        // and shows the saved toast.
        shadowOf(activity).clickMenuItem(R.id.action_save_contact_detail_tts_settings);
        assertEquals(app.getString(R.string.toast_contactdetail_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceController.getContactCustomSMSMessageEnabled(app, ben));
        assertEquals("Ben writes", PreferenceController.getContactCustomSMSMessage(app, ben));

        ((EditText) view(R.id.editText_contact_detail_custom_sms_notification)).setText("");
        shadowOf(activity).clickMenuItem(R.id.action_save_contact_detail_tts_settings);
        // An empty text with its switch on is refused: the empty-message toast shows, and the
        // earlier stored SMS text stays as it was.
        assertEquals(app.getString(R.string.toast_contactdetail_emtpy_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Ben writes", PreferenceController.getContactCustomSMSMessage(app, ben));

        ((EditText) view(R.id.editText_contact_detail_custom_call_notification)).setText("");
        ((EditText) view(R.id.editText_contact_detail_custom_sms_notification)).setText("Ben texts");
        shadowOf(activity).clickMenuItem(R.id.action_save_contact_detail_tts_settings);
        // Emptying the enabled call text blocks the save even though the SMS text is valid, and
        // the stored call text stays unchanged.
        assertEquals(app.getString(R.string.toast_contactdetail_emtpy_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Ben rings", PreferenceController.getContactCustomCallMessage(app, ben));
    }

    @Test
    public void speakTestSpeaksTheText() {
        passTtsDataCheck();
        activity.findViewById(R.id.imageButton_contact_detail_custom_call_notification_speaktest).performClick();
        // The speak-test button speaks the call message, here the saved one that was loaded into
        // the field.
        assertEquals("Ben rings", speech().getLastSpokenText());
    }
}
