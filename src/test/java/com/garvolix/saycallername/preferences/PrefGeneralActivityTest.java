/*
 * Checks the general settings screen of PrefGeneralActivity under Robolectric. Setting the
 * activity up broadcasts a widget refresh, and most of the options appear only after the
 * text-to-speech engine reports success. The single test then works the volume list, the pitch
 * check, the example entry and the system settings entry through their listeners. Last, it tears
 * the activity down and expects the engine to be shut down.
 */
package com.garvolix.saycallername.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.R;
import com.garvolix.saycallername.widget.SCNQuickAccessWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrefGeneralActivityTest extends HostTestBase {

    @Test
    public void onceSpeechIsReadyTheScreenHoldsItsOptionsAndTheyWork() {
        ActivityController<PrefGeneralActivity> controller = Robolectric.buildActivity(PrefGeneralActivity.class).setup();
        PrefGeneralActivity activity = controller.get();
        // The widget refresh is expected as the first broadcast of setup, so index 0 relies on
        // nothing else being broadcast earlier in this test.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(SCNQuickAccessWidget.class.getName(), refresh.getComponent().getClassName());
        // Before onInit the autostart option is absent, so the screen is filled only once the
        // engine is ready; every later lookup must follow the onInit call below.
        assertNull(activity.findPreference(PrefTypes.GENERAL_AUTOSTART));

        // Only TextToSpeech.SUCCESS is reported here; the failure path is not exercised.
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (String key : new String[]{"CALL_ANNOUNCE_CONTACTS_ONLY", "CALL_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER",
                "CALL_TIME_TO_WAIT", "CALL_MAX_REPEAT_COUNT", "SMS_ANNOUNCE_CONTACTS_ONLY", "SMS_ANNOUNCE_TEXT_MESSAGE",
                "GMAIL_ANNOUNCE_SUBJECT", "GENERAL_AUTOSTART", "GENERAL_CONSIDER_SILENT_MODE", "GENERAL_CONSIDER_VIBRATION_MODE",
                "GENERAL_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES", "GENERAL_ANNOUNCE_ONLY_WHEN_DISPLAY_OFF_ONLY",
                "GENERAL_SHAKE_TO_STOP_ANNOUNCE", "GENERAL_QUIETTIME_ENABLED", "GENERAL_QUIETTIME_START",
                "GENERAL_QUIETTIME_END", "GENERAL_BLUETOOTH", "GENERAL_TEXTTOSPEECH_LOWER_OTHER_AUDIO_STREAMS"}) {
            // The key is passed as the assertion message so that a failure names the missing
            // option.
            assertNotNull(key, activity.findPreference(key));
        }

        ListPreference volume = (ListPreference) activity.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_VOLUME);
        // Ten entries, the tenth labelled "Volume 10", and a default value of "5" pin both the
        // range and the starting level.
        assertEquals(10, volume.getEntryValues().length);
        assertEquals("Volume 10", volume.getEntries()[9].toString());
        assertEquals("5", volume.getValue());

        EditTextPreference pitch = (EditTextPreference) activity.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_PITCH);
        Preference.OnPreferenceChangeListener pitchCheck = pitch.getOnPreferenceChangeListener();
        assertTrue(pitchCheck.onPreferenceChange(pitch, "1.5"));
        // An accepted value shows no dialog; this check must run before the refused inputs, since
        // the latest dialog is kept afterwards.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Both an empty string and "0" are refused; only the dialog left by the second refusal is
        // inspected, and its message must be the invalid-input text.
        assertFalse(pitchCheck.onPreferenceChange(pitch, ""));
        assertFalse(pitchCheck.onPreferenceChange(pitch, "0"));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_pref_invalid_input_description),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());

        Preference example = activity.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_EXAMPLE);
        example.getOnPreferenceClickListener().onPreferenceClick(example);
        // Clicking the example speaks exactly the entry's summary text.
        assertEquals(example.getSummary().toString(), speech().getLastSpokenText());

        Preference system = activity.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_SYSTEM_SETTINGS);
        system.getOnPreferenceClickListener().onPreferenceClick(system);
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        controller.pause().stop().destroy();
        // Pausing, stopping and destroying the activity must shut the engine down.
        assertTrue(speech().isShutdown());
    }
}
