package com.garvolix.saycallername;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host, and prints what the screens show: the launcher (the
 * licence check, whose stand-in always refuses), then the main screen as a try sees it, behind the
 * check, with two contacts from the contacts stand-in. Run it with the README's start command.
 */
public class AppStart extends HostTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== " + launcher.getSimpleName());
        System.out.println(shadowOf(dialog).getTitle());
        System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());

        ContactsStandIn.install(new String[]{"1", "Anna Berg", "+4915112345678"},
                new String[]{"2", "Carl Dorn", "+493012345678"});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView_main_contacts);
        shadowOf(list).populateItems();
        System.out.println("== " + MainActivity.class.getSimpleName());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.textView_listItemContact_contentContainer_name)).getText());
        }
    }
}
