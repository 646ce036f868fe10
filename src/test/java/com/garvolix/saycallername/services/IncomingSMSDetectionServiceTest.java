/*
 * Exercises IncomingSMSDetectionService by broadcasting SMS_RECEIVED intents built from hand-made
 * GSM SMS-DELIVER PDUs. deliverPdu encodes one part, and receiveSms bundles all parts into the
 * "pdus" extra, so a multi-part message arrives as one broadcast. Both helpers are public, so
 * other tests deliver SMS the same way. The tests check the spoken text for contacts, unknown
 * senders and custom messages, and silence during a call or with a silent ringer. They also cover
 * unchanged stream volumes and routing over Bluetooth SCO.
 */
package com.garvolix.saycallername.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.garvolix.saycallername.AudioManagerStandIn;
import com.garvolix.saycallername.ContactsStandIn;
import com.garvolix.saycallername.HostTestBase;
import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;

public class IncomingSMSDetectionServiceTest extends HostTestBase {
    private static final String ANNA = "+4915112345678";

    @Before
    public void startService() {
        ContactsStandIn.install(new String[]{"7", "Anna", ANNA});
        Robolectric.buildService(IncomingSMSDetectionService.class).create();
    }

    /** A GSM SMS-DELIVER PDU from an international number, with a 7-bit text. */
    public static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender must start with "+"; its first character is dropped and the rest are taken as
        // the digits.
        String digits = sender.substring(1);
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are stored two per byte, so an odd count gets an "F" filler to complete the last
        // pair.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is written low digit first: "49" becomes the byte 0x94 and the padded tail
            // "8F" becomes 0xF8.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x51, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        // The user data length counts characters, each packed into seven bits.
        pdu.write(text.length());
        // Rounds up to whole bytes: 8 characters need 56 bits, (56 + 7) / 8 = 7 bytes; 2
        // characters need 14 bits, (14 + 7) / 8 = 2 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        // Writes the low 7 bits of each char into one continuous bit stream, least significant bit
        // first; bits above the seventh are dropped.
        for (int i = 0, bit = 0; i < text.length(); i++) {
            for (int b = 0; b < 7; b++, bit++) {
                if ((text.charAt(i) >> b & 1) != 0) {
                    packed[bit / 8] |= 1 << (bit % 8);
                }
            }
        }
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }

    /**
     * Each part becomes its own PDU, in the order given; idle is called before returning so
     * callers can assert straight away.
     */
    public static void receiveSms(Context context, String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = deliverPdu(sender, parts[i]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        context.sendBroadcast(intent);
        idle();
    }

    @Test
    public void senderAndTextOfATwoPartSmsAreSpokenAndTheVolumesStayWithoutLowering() {
        // Lowering is turned off, so the ring and alarm volumes must read the same after speech
        // ends.
        setPref("GENERAL_TEXTTOSPEECH_LOWER_OTHER_AUDIO_STREAMS", false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);

        receiveSms(app, ANNA, "See you ", "at eight");
        // The two parts are joined with no separator added, so "See you " plus "at eight" reads as
        // one sentence after the sender's name.
        assertEquals("SMS from Anna: See you at eight", speech().getLastSpokenText());
        speech().finish();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void settingsUnknownSendersAndOwnMessagesShapeTheText() {
        setPref("SMS_ANNOUNCE_TEXT_MESSAGE", false);
        receiveSms(app, ANNA, "Hi");
        assertEquals("SMS from Anna", speech().getLastSpokenText());
        speech().finish();

        setPref("SMS_ANNOUNCE_TEXT_MESSAGE", true);
        receiveSms(app, "+491701234", "Hi");
        // An unknown sender is spelled character by character, plus sign included, after "SMS from
        // ".
        assertEquals("SMS from  + 4 9 1 7 0 1 2 3 4: Hi", speech().getLastSpokenText());
        speech().finish();

        SCNContact anna = new SCNContact(app.getContentResolver());
        anna.setContactId("7");
        PreferenceController.saveContactCustomSMSMessage(app, anna, "Your sister writes");
        PreferenceController.saveContactCustomSMSMessageEnabled(app, anna, true);
        receiveSms(app, ANNA, "Hi");
        // The custom message replaces the sender prefix, and the text follows after a single
        // space.
        assertEquals("Your sister writes Hi", speech().getLastSpokenText());
    }

    @Test
    public void aSilentRingerKeepsTheSmsQuietOnlyWhileSilentModeIsConsidered() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        receiveSms(app, ANNA, "Hi");
        assertNull(speech().getLastSpokenText());

        setPref("GENERAL_CONSIDER_SILENT_MODE", false);
        receiveSms(app, ANNA, "Hi");
        assertEquals("SMS from Anna: Hi", speech().getLastSpokenText());
    }

    @Test
    public void nothingIsSpokenDuringACall() {
        // The in-call flag is set directly on Utils instead of driving a call.
        Utils.PhoneInCall = true;
        receiveSms(app, ANNA, "Hi");
        assertNull(speech().getLastSpokenText());
    }

    @Test
    public void withAHeadsetTheSmsIsSpokenOverScoAndScoEndsAfterwards() {
        // Enabling the adapter and broadcasting an ACL connection makes the service treat a
        // headset as present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        AudioManagerStandIn audio = Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE));

        receiveSms(app, ANNA, "Hi");
        assertTrue(audio.isScoStarted());
        // With a headset the SMS waits: SCO is started, but nothing is spoken until the link
        // reports connected.
        assertNull(speech().getLastSpokenText());
        setPref("SMS_ANNOUNCE_CONTACTS_ONLY", true);
        // This unknown sender is dropped by contacts-only mode, so the waiting text must still be
        // the first message.
        receiveSms(app, "+491701234", "Not announced");

        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertEquals("SMS from Anna: Hi", speech().getLastSpokenText());
        // While SCO is used, speech goes out on the voice call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt("streamType"));

        speech().finish();
        // Finishing the utterance must also end SCO.
        assertFalse(audio.isScoStarted());
    }
}
