/*
 * Tests six accessibility services that announce notifications posted by other apps. Announcer
 * builds and connects one service and sends it TYPE_NOTIFICATION_STATE_CHANGED events that carry a
 * Notification and optional event text. It then returns what the service's engine spoke. Shared
 * tests cover ringer modes, a missing content view, shakes and waiting for a headset link for
 * every service. Per-service tests pin the exact texts, the summary phrases and when a note is
 * skipped. The last test shows that an SMS just received suppresses a chat note until the stored
 * timeout is moved back.
 */
package com.garvolix.saycallername.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.TextToSpeechStandIn;
import com.garvolix.saycallername.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class NotificationAnnouncersTest extends HostTestBase {

    /** Connects the service as the system does and hands it notification events of its app. */
    private class Announcer {
        final AccessibilityService service;
        final String packageName;
        final TextToSpeechStandIn engine;

        Announcer(Class<? extends AccessibilityService> type, String packageName) {
            this.service = Robolectric.buildService(type).create().get();
            this.packageName = packageName;
            // onServiceConnected is called by reflection, as the system would call it; the engine
            // is read right after, so each Announcer keeps the engine current at that point.
            ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
            engine = speech();
        }

        /** Spoken text for a note with this title (and Gmail subject), or null when skipped. */
        String announce(String title, String subject, String eventText) {
            return send(note(title, subject), eventText);
        }

        String send(Notification notification, String eventText) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setPackageName(packageName);
            event.setParcelableData(notification);
            if (eventText != null) {
                event.getText().add(eventText);
            }
            // Cleared before every event so that a skipped note returns null instead of an earlier
            // text.
            engine.clearLastSpokenText();
            service.onAccessibilityEvent(event);
            return engine.getLastSpokenText();
        }

        String announce(String title) {
            // Shorthand for a note with no subject line whose event text equals its title.
            return announce(title, null, title);
        }
    }

    /**
     * Builds a note with a title. When a subject is given, a two-line item holding the subject on
     * its second line is added to the platform's status bar content view; the gmail test hears
     * that subject spoken.
     */
    private Notification note(String title, String subject) {
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .build();
        if (subject != null) {
            RemoteViews subjectLine = new RemoteViews(app.getPackageName(), android.R.layout.two_line_list_item);
            subjectLine.setTextViewText(android.R.id.text2, subject);
            notification.contentView.addView(
                    app.getResources().getIdentifier("status_bar_latest_event_content", "id", "android"), subjectLine);
        }
        return notification;
    }

    /**
     * Makes fresh instances on every call, each paired with the package name set on its events.
     */
    private Announcer[] everyAnnouncer() {
        return new Announcer[]{
                new Announcer(IncomingGMailDetectionAccessibilityService.class, "com.google.android.gm"),
                new Announcer(IncomingGMXMailDetectionAccessibilityService.class, "de.gmx.mobile.android.mail"),
                new Announcer(IncomingWebDEDetectionAccessibilityService.class, "de.web.mobile.android.mail"),
                new Announcer(IncomingCalendarEventDetectionAccessibilityService.class, "com.android.calendar"),
                new Announcer(IncomingWhatsAppDetectionAccessibilityService.class, "com.whatsapp"),
                new Announcer(IncomingHangoutsDetectionAccessibilityService.class, "com.google.android.talk")};
    }

    @Test
    public void ringerModesKeepEveryAnnouncerQuietOnlyWhileTheirOptionIsOnAndNotesWithoutAViewAreSkipped() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (Announcer announcer : everyAnnouncer()) {
            String name = announcer.service.getClass().getSimpleName();
            // Each mode is checked first with both consider options on, expecting silence, and
            // then with both off, expecting speech. Since both flags change together, this does
            // not show which option covers which mode.
            for (int mode : new int[]{AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
                audio.setRingerMode(mode);
                setPref("GENERAL_CONSIDER_SILENT_MODE", true);
                setPref("GENERAL_CONSIDER_VIBRATION_MODE", true);
                assertNull(name, announcer.announce("Anna", "Lunch", "Anna"));
                setPref("GENERAL_CONSIDER_SILENT_MODE", false);
                setPref("GENERAL_CONSIDER_VIBRATION_MODE", false);
                assertNotNull(name, announcer.announce("Anna", "Lunch", "Anna"));
            }

            Notification withoutView = note("Anna", null);
            // Without a content view every announcer must skip the note.
            withoutView.contentView = null;
            assertNull(name, announcer.send(withoutView, "Anna"));
        }
    }

    @Test
    public void aShakeStopsEveryAnnouncerAndReleasesTheSensor() {
        SensorManager sensors = accelerometer();
        for (Announcer announcer : everyAnnouncer()) {
            announcer.announce("Anna", "Lunch", "Anna");
            // begin puts the engine into a speaking state so the shake has something to stop.
            announcer.engine.begin();
            shake(sensors);
            assertTrue(announcer.engine.isStopped());
            assertTrue(announcer.service.getClass().getSimpleName(), shadowOf(sensors).getListeners().isEmpty());
        }
    }

    @Test
    public void withAHeadsetALaterSkippedNoteLeavesTheWaitingTextForTheScoLink() {
        Announcer[] announcers = everyAnnouncer();
        String[] expected = new String[announcers.length];
        // The first pass, without a headset, records each service's normal text.
        for (int i = 0; i < announcers.length; i++) {
            expected[i] = announcers[i].announce("Anna", "Lunch", "Anna");
            announcers[i].engine.finish();
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        for (int i = 0; i < announcers.length; i++) {
            // With a headset the note is held back, so nothing is spoken yet.
            assertNull(announcers[i].announce("Anna", "Lunch", "Anna"));
            // A null event text makes this note skipped; it must not replace the held text.
            announcers[i].announce("Anna", "Lunch", null);
            app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                    .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            idle();
            // Once SCO reports connected, the text held from the first note is spoken.
            assertEquals(expected[i], announcers[i].engine.getLastSpokenText());
            announcers[i].engine.finish();
        }
    }

    @Test
    public void gmail() {
        Announcer gmail = new Announcer(IncomingGMailDetectionAccessibilityService.class, "com.google.android.gm");
        assertEquals("New mail from Anna about Lunch", gmail.announce("Anna", "Lunch", "Anna"));
        // A count title such as "3 new messages" is a summary note and gets the generic text.
        assertEquals("More new mails", gmail.announce("3 new messages", "Lunch", "3 new messages"));
        assertNull(gmail.announce("Anna", "Lunch", null));

        // With the subject option off, only the sender is spoken.
        setPref("GMAIL_ANNOUNCE_SUBJECT", false);
        assertEquals("New mail from Anna", gmail.announce("Anna", "Lunch", "Anna"));
    }

    @Test
    public void gmx() {
        Announcer gmx = new Announcer(IncomingGMXMailDetectionAccessibilityService.class, "de.gmx.mobile.android.mail");
        assertEquals("New GMX mail from Anna", gmx.announce("Anna"));
        // An empty title gives the text with no sender.
        assertEquals("New GMX mail", gmx.announce("", null, "GMX"));
        // Count titles are recognised in German too.
        assertEquals("More new GMX mails", gmx.announce("4 neue E-Mails"));
        assertNull(gmx.announce("Anna", null, null));
    }

    @Test
    public void webDe() {
        Announcer webDe = new Announcer(IncomingWebDEDetectionAccessibilityService.class, "de.web.mobile.android.mail");
        assertEquals("New WEB.DE mail from Anna", webDe.announce("Anna"));
        assertEquals("New WEB.DE mail", webDe.announce("", null, "WEB.DE"));
        assertEquals("More new WEB.DE mails", webDe.announce("2 new emails"));
        assertNull(webDe.announce("Anna", null, null));
    }

    @Test
    public void calendar() {
        Announcer calendar = new Announcer(IncomingCalendarEventDetectionAccessibilityService.class, "com.android.calendar");
        assertEquals("Appointment soon: Dentist", calendar.announce("Dentist"));
        assertNull(calendar.announce("Dentist", null, null));
    }

    @Test
    public void whatsApp() {
        Announcer whatsApp = new Announcer(IncomingWhatsAppDetectionAccessibilityService.class, "com.whatsapp");
        assertEquals("WhatsApp message from Anna", whatsApp.announce("Anna"));
        // A title equal to the app name means messages in several chats.
        assertEquals("New WhatsApp messages in several chats", whatsApp.announce("WhatsApp"));
        assertNull(whatsApp.announce("Anna", null, null));
    }

    @Test
    public void hangouts() {
        Announcer hangouts = new Announcer(IncomingHangoutsDetectionAccessibilityService.class, "com.google.android.talk");
        assertEquals("Hangouts message from Anna", hangouts.announce("Anna"));
        // An event text of "Missed call" is skipped, and so is a count title.
        assertNull(hangouts.announce("Anna", null, "Missed call"));
        assertNull(hangouts.announce("2 new messages"));
        assertNull(hangouts.announce("Anna", null, null));

        Robolectric.buildService(IncomingSMSDetectionService.class).create();
        // An SMS just received makes the next chat note count as a duplicate and be skipped.
        IncomingSMSDetectionServiceTest.receiveSms(app, "+491701234", "Hi");
        assertNull(hangouts.announce("Anna"));
        // Moving the stored time back 11 s puts the SMS outside the window, so the same note is
        // announced again.
        Utils.mWorkaroundHangoutsDoubleSMSTimeout -= 11000; // the SMS came 11 s ago
        assertEquals("Hangouts message from Anna", hangouts.announce("Anna"));
    }
}
