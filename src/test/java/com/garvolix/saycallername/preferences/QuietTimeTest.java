/*
 * Tests the quiet-time window. Preferences set quiet time either to the half of today that holds
 * the current hour or to the other half. Each test then checks Utils.IsTimeOutsideQuiettime and
 * pushes a real call and SMS through the two detection services to see whether anything is spoken.
 * Because the window is built from the clock at run time, the tests hold at any hour. A last test
 * picks a start time in the TimePreference dialog and reads back the stored value.
 */
package com.garvolix.saycallername.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.garvolix.saycallername.ContactsStandIn;
import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.TextToSpeechStandIn;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionServiceTest;
import com.garvolix.saycallername.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class QuietTimeTest extends HostTestBase {
    private static final String ANNA = "+4915112345678";

    /**
     * Keeps today's date and the current seconds and milliseconds, changing only the hour and
     * minute.
     */
    private static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /** Quiet time over the half of the day that holds now, or over the other half. */
    private void quietTime(boolean holdingNow) {
        // At 09:00 with holdingNow true, 9 < 12 is true and equals true, so firstHalf is true and
        // the window is 00:00 to 11:59. With holdingNow false it is 12:00 to 23:59, which excludes
        // the current hour.
        boolean firstHalf = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) == holdingNow;
        setPref("GENERAL_QUIETTIME_ENABLED", true);
        setPref("GENERAL_QUIETTIME_START", todayAt(firstHalf ? 0 : 12, 0));
        setPref("GENERAL_QUIETTIME_END", todayAt(firstHalf ? 11 : 23, 59));
    }

    /** What a call and then an SMS from a contact get spoken as. */
    private String[] announceCallAndSms() {
        // One contact row with id "7" and the ANNA number, so both services can resolve the sender
        // to a name.
        ContactsStandIn.install(new String[]{"7", "Anna", ANNA});
        Robolectric.buildService(IncomingCallDetectionService.class).create();
        // The call service's engine is kept before the SMS service is built, so the first result
        // is read from it and the second from whatever speech() returns afterwards.
        TextToSpeechStandIn callSpeech = speech();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, ANNA);
        // 5000 ms is well past the roughly 3 s wait seen in the call service tests.
        idleFor(5000);
        // The call is ended before the SMS arrives, since the SMS service speaks nothing while a
        // call is on.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        Robolectric.buildService(IncomingSMSDetectionService.class).create();
        IncomingSMSDetectionServiceTest.receiveSms(app, ANNA, "Hi");
        return new String[]{callSpeech.getLastSpokenText(), speech().getLastSpokenText()};
    }

    @Test
    public void insideTheQuietTimeNothingIsAnnounced() {
        quietTime(true);
        assertFalse(Utils.IsTimeOutsideQuiettime(app));
        String[] spoken = announceCallAndSms();
        // null rather than an old text means neither event reached the engine.
        assertNull(spoken[0]);
        assertNull(spoken[1]);
    }

    @Test
    public void aQuietTimeOverMidnightHoldsTheHoursOnBothSidesOfIt() {
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        setPref("GENERAL_QUIETTIME_ENABLED", true);
        // At 09:00 the window runs 18:00 to 11:59 across midnight and covers the morning. At 15:00
        // it runs 12:00 to 06:59, ending earlier than it starts, and covers the afternoon. Either
        // way now lies inside, so the check must not report outside.
        setPref("GENERAL_QUIETTIME_START", todayAt(morning ? 18 : 12, 0));
        setPref("GENERAL_QUIETTIME_END", todayAt(morning ? 11 : 6, 59));
        assertFalse(Utils.IsTimeOutsideQuiettime(app));
    }

    @Test
    public void outsideTheQuietTimeCallsAndSmsAreAnnounced() {
        quietTime(false);
        assertTrue(Utils.IsTimeOutsideQuiettime(app));
        String[] spoken = announceCallAndSms();
        assertEquals("Anna is calling", spoken[0]);
        assertEquals("SMS from Anna: Hi", spoken[1]);
    }

    /**
     * Depth-first search of the view tree that returns the first TimePicker found, or null if
     * there is none.
     */
    private static TimePicker findPicker(View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TimePicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    @Test
    public void timePreferenceStoresThePickedTimeAsTheCheckReadsIt() {
        PrefGeneralActivity activity = Robolectric.buildActivity(PrefGeneralActivity.class).setup().get();
        speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TimePreference start = (TimePreference) activity.findPreference(PrefTypes.GENERAL_QUIETTIME_START);

        // performClick needs the preference screen to open the preference's dialog, which must be
        // an AlertDialog so its buttons can be reached.
        start.performClick(activity.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) start.getDialog();
        TimePicker picker = findPicker(dialog.getWindow().getDecorView());
        picker.setCurrentHour(22);
        picker.setCurrentMinute(15);
        // Only the positive button stores the picked time; idle runs queued work before the value
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A fixed pattern and locale keep the 24-hour text independent of the device, so 22 and 15
        // must read back as "22:15".
        assertEquals("22:15", new SimpleDateFormat("HH:mm", Locale.GERMAN)
                .format(new Date(PreferenceController.getPrefQuietTimeStart(app))));
    }
}
