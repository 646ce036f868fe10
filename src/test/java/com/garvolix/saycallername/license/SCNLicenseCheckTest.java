/*
 * Checks the SCNLicenseCheck launcher activity in Robolectric, where the check ends as not
 * licensed. With a network, it shows the licensing dialog and stores PRODUCT_LICENSED as false.
 * The positive button opens the app's store page and finishes the activity, while the negative
 * button only finishes it. With no mobile or Wi-Fi network info, it goes straight to MainActivity.
 */
package com.garvolix.saycallername.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garvolix.saycallername.MainActivity;
import com.garvolix.saycallername.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SCNLicenseCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void notLicensedShowsDialogSavesRefusalAndBuyOpensMarket() {
        SCNLicenseCheck activity = Robolectric.buildActivity(SCNLicenseCheck.class).setup().get();
        // The dialog is read only after the queued main-looper tasks have run.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.licensing_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.licensing_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // contains() is checked first because getBoolean's default of true would otherwise hide a
        // missing key. False with the key present means the refusal was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("PRODUCT_LICENSED"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRODUCT_LICENSED", true));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=com.garvolix.saycallername", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishes() {
        SCNLicenseCheck activity = Robolectric.buildActivity(SCNLicenseCheck.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Exit starts nothing, not even MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineOpensMainActivity() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the network info for both mobile and Wi-Fi makes the activity see no
        // connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        SCNLicenseCheck activity = Robolectric.buildActivity(SCNLicenseCheck.class).setup().get();

        // No idle is needed here: the offline branch starts MainActivity and finishes during setup
        // itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
