/*
 * Checks MainActivity with three installed contacts, the third without a number. The list shows
 * only the two with numbers. A tap opens the detail fragment, and popping the back stack removes
 * it. The menu starts both settings screens. Creating the activity starts the two announcing
 * services unless the autostart preference is false.
 */
package com.garvolix.saycallername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.saycallername.preferences.PrefGeneralActivity;
import com.garvolix.saycallername.preferences.PrefHelpAndSupportActivity;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

public class MainActivityTest extends HostTestBase {

    @Before
    public void installContacts() {
        ContactsStandIn.install(new String[]{"1", "Anna", "+4915112345678"},
                new String[]{"2", "Ben", "+493012345"},
                new String[]{"3", "Carl", null});
    }

    @Test
    public void listsContactsAndShowsTheChosenOnesDetailUntilBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView_main_contacts);
        shadowOf(list).populateItems();

        // The contact without a number is left out, which leaves only two rows.
        assertEquals(2, list.getChildCount());
        assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.textView_listItemContact_contentContainer_name)).getText().toString());
        assertEquals("Ben", ((TextView) list.getChildAt(1).findViewById(R.id.textView_listItemContact_contentContainer_name)).getText().toString());
        ImageView photo = list.getChildAt(1).findViewById(R.id.imageView_listItemContact_contentContainer_photo);
        // ContactsStandIn answers photo queries with no rows, so the placeholder drawable is
        // shown.
        assertEquals(R.drawable.ic_no_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());

        shadowOf(list).performItemClick(1);
        idle();
        // The detail view exists only after idle() has run the fragment transaction.
        assertEquals("Ben", ((TextView) activity.findViewById(R.id.textView_contact_detail_name)).getText().toString());

        // Back, as the framework does it first (Robolectric's onBackPressed only finishes)
        activity.getFragmentManager().popBackStackImmediate();
        // Once the entry is popped, the fragment's views are gone from the hierarchy and
        // findViewById finds nothing.
        assertNull(activity.findViewById(R.id.textView_contact_detail_name));
    }

    @Test
    public void menuOpensTheSettingsScreensAndAutostartStartsTheAnnouncers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication application = shadowOf(app);
        // Services are read back in start order: call detection first, then SMS. No autostart
        // preference was set, so the default already starts them.
        assertEquals(IncomingCallDetectionService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        assertEquals(IncomingSMSDetectionService.class.getName(), application.getNextStartedService().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_main_general_settings);
        assertEquals(PrefGeneralActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_main_help_support);
        assertEquals(PrefHelpAndSupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Both earlier services were already taken from the queue, so the null below shows that a
        // false GENERAL_AUTOSTART stops a new activity from starting either service.
        setPref("GENERAL_AUTOSTART", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(application.getNextStartedService());
    }
}
