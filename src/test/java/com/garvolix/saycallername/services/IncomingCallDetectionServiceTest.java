/*
 * Drives IncomingCallDetectionService through TelephonyManager call states under Robolectric and
 * checks what is spoken and when. Each test starts with one contact, id "7", and a created
 * service. A ring is announced only after about 3 s of clock time. After each finished utterance
 * it is repeated, up to CALL_MAX_REPEAT_COUNT times. Answering or a shake stops it and releases
 * the accelerometer listener. Setting the state back to idle between rings lets the next ring be
 * announced.
 */
package com.garvolix.saycallername.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.garvolix.saycallername.ContactsStandIn;
import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.preferences.PreferenceController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

public class IncomingCallDetectionServiceTest extends HostTestBase {
    private static final String ANNA = "+4915112345678";

    private TelephonyManager telephony;

    @Before
    public void startService() {
        ContactsStandIn.install(new String[]{"7", "Anna", ANNA});
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Robolectric.buildService(IncomingCallDetectionService.class).create();
    }

    private void ring(String number) {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    @Test
    public void contactIsAnnouncedAfterTheWaitAndRepeatedUpToTheCount() {
        // With a repeat count of 1 the text is spoken twice in all: the first time plus one
        // repeat.
        setPref("CALL_MAX_REPEAT_COUNT", "1");
        ring(ANNA);

        // 2900 ms stays silent and 3100 ms is spoken, which brackets the wait between the ring and
        // the announcement.
        idleFor(2900);
        assertTrue(spoken().isEmpty());
        idleFor(200);
        assertEquals(Collections.singletonList("Anna is calling"), spoken());

        // finish ends the current utterance; the repeat comes only after that, about another 3 s
        // later.
        speech().finish();
        idleFor(3100);
        assertEquals(Arrays.asList("Anna is calling", "Anna is calling"), spoken());

        speech().finish();
        idleFor(10000);
        // Once the count is used up, ten more seconds bring no third announcement.
        assertEquals(2, spoken().size());
    }

    @Test
    public void unknownWithheldAndOwnMessagesAreSpoken() {
        ring("0301234567");
        idleFor(3100);
        // An unknown number is read digit by digit after "Call from ", which yields the double
        // space before the first digit.
        assertEquals("Call from  0 3 0 1 2 3 4 5 6 7", speech().getLastSpokenText());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        // The number "0" gets the unknown-caller text instead of its digits.
        ring("0");
        idleFor(3100);
        assertEquals("an unknown caller is calling", speech().getLastSpokenText());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        SCNContact anna = new SCNContact(app.getContentResolver());
        anna.setContactId("7");
        // Both the custom message and its enabled flag are saved for contact id "7"; the message
        // then replaces the whole announcement.
        PreferenceController.saveContactCustomCallMessage(app, anna, "Your sister");
        PreferenceController.saveContactCustomCallMessageEnabled(app, anna, true);
        ring(ANNA);
        idleFor(3100);
        assertEquals("Your sister", speech().getLastSpokenText());
    }

    @Test
    public void answeringStopsTheAnnouncementAndItsRepeatsAndTheNextCallIsAnnounced() {
        SensorManager sensors = accelerometer();
        ring(ANNA);
        idleFor(3100);
        // begin puts the engine into a speaking state so that answering has an utterance to stop.
        speech().begin();

        // Going off-hook must at once stop speech and unregister the sensor listener, and no
        // repeats may follow.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertTrue(speech().isStopped());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        idleFor(10000);
        assertEquals(1, spoken().size());
        nextCallIsAnnounced();
    }

    private void nextCallIsAnnounced() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        ring(ANNA);
        idleFor(3100);
        assertEquals(2, spoken().size());
    }

    @Test
    public void contactsOnlyAndSilentRingerKeepQuietUnlessSilentModeIsNotConsidered() {
        setPref("CALL_ANNOUNCE_CONTACTS_ONLY", true);
        // This number matches no contact, so contacts-only mode keeps the call quiet.
        ring("+491701234");
        idleFor(5000);
        assertTrue(spoken().isEmpty());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // With the ringer silent even the known contact stays quiet while silent mode is
        // considered, which holds here until the option is turned off below.
        ring(ANNA);
        idleFor(5000);
        assertTrue(spoken().isEmpty());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        setPref("GENERAL_CONSIDER_SILENT_MODE", false);
        ring(ANNA);
        idleFor(3100);
        assertEquals(Collections.singletonList("Anna is calling"), spoken());
    }

    @Test
    public void shakeStopsTheAnnouncementAndEndsTheRepeatsAndTheNextCallIsAnnounced() {
        SensorManager sensors = accelerometer();
        ring(ANNA);
        idleFor(3100);
        speech().begin();

        // A shake ends the announcement the same way answering does, with the same outcome
        // asserted.
        shake(sensors);

        assertTrue(speech().isStopped());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        idleFor(10000);
        assertEquals(1, spoken().size());
        nextCallIsAnnounced();
    }
}
