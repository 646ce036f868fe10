/*
 * Checks which intents the entries of PrefHelpAndSupportActivity start. The two mail entries wrap
 * an ACTION_SEND in a chooser, taking the subject and recipient from string resources. The web
 * entries open their address with ACTION_VIEW.
 */
package com.garvolix.saycallername.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrefHelpAndSupportActivityTest extends HostTestBase {
    private PrefHelpAndSupportActivity activity;

    /**
     * Fires the entry's click listener directly and returns the next activity it started; activity
     * must be set before this is called.
     */
    private Intent click(String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * subject and address are string resource ids; the recipient list must hold exactly that one
     * address, so it is compared as a one-element array.
     */
    private void assertMail(Intent chooser, int subject, int address) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{app.getString(address)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void mailEntriesOpenAChooserAndWebEntriesTheirAddresses() {
        activity = Robolectric.buildActivity(PrefHelpAndSupportActivity.class).setup().get();

        assertMail(click("HELPSUPPORT_CONTACT_DEV"), R.string.pref_help_support_contact_email_subject,
                R.string.pref_help_support_contact_email);
        assertMail(click("HELPSUPPORT_CONTACT_SUPPORT"), R.string.pref_help_support_supportline_subject,
                R.string.pref_help_support_supportline_email);

        Intent community = click("HELPSUPPORT_ABOUT_GOOGLEPLUS");
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertEquals(app.getString(R.string.pref_help_support_about_google_plus_address), community.getDataString());
        // This entry's data string is compared with its summary resource, not with an address
        // resource.
        assertEquals(app.getString(R.string.pref_help_support_about_artist_web_summary),
                click("HELPSUPPORT_ABOUT_ARTIST_WEBSITE").getDataString());
    }
}
