/*
 * Reads and writes the app's settings in the default SharedPreferences of the given Context.
 * Private typed helpers fetch the preferences afresh on each call and either read with a fallback
 * or write through commit(). The public methods bind each setting to a fixed key and default, so
 * the class keeps no state of its own. Per-contact settings use keys made of a prefix constant
 * plus the contact's id, and the matching saver and getter must build the same key. Several
 * numeric settings are stored as strings and parsed when read.
 */
package com.garvolix.saycallername.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.contacts.SCNContact;

import java.util.Locale;

public class PreferenceController {
	private static final String TAG = PreferenceController.class.getName();

	/**
	 * Each getter returns defaultValue only when the key is absent; if the key was stored with a
	 * different type, the SharedPreferences getter throws ClassCastException instead of falling
	 * back.
	 */
	private static int getInt(Context ctx, String ident, int defaultValue) {
		Log.d(TAG, "getInt() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int result = prefs.getInt(ident, defaultValue);

		return result;
	}

	private static String getString(Context ctx, String ident, String defaultValue) {
		Log.d(TAG, "getString() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String result = prefs.getString(ident, defaultValue);

		return result;
	}

	private static long getLong(Context ctx, String ident, long defaultValue) {
		Log.d(TAG, "getLong() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long result = prefs.getLong(ident, defaultValue);

		return result;
	}

	private static boolean getBoolean(Context ctx, String ident, boolean defaultValue) {
		Log.d(TAG, "getBoolean() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean result = prefs.getBoolean(ident, defaultValue);

		return result;
	}


	/**
	 * commit() writes synchronously, and the returned flag is its result: true only when the new
	 * value reached persistent storage.
	 */
	private static boolean saveString(Context ctx, String ident, String value) {
		Log.d(TAG, "saveString() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor prefsEditor = prefs.edit();

		prefsEditor.putString(ident, value);
		boolean result = prefsEditor.commit();

		return result;
	}



	private static boolean saveBoolean(Context ctx, String ident, boolean value) {
		Log.d(TAG, "saveBoolean() called; param=" + ident);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor prefsEditor = prefs.edit();

		prefsEditor.putBoolean(ident, value);
		boolean result = prefsEditor.commit();

		return result;
	}

	public static boolean saveHeadsetHeadphoneMode(Context ctx, boolean value) {
		Log.d(TAG, "saveHeadsetHeadphoneMode() called; param=" + value);

		// getPrefBasicHeadphonesOnly reads this same key.
		return saveBoolean(ctx, PrefTypes.GENERAL_MODE_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES, value);
	}

	// ########## BEGIN CUSTOM PREFS AREA ##########

	public static boolean saveContactCustomCallMessageEnabled(Context ctx, SCNContact contact, boolean value) {
		Log.d(TAG, "saveContactCustomCallMessageEnabled() called; param=" + value);

		// The key is the prefix followed by the contact id, e.g. id 42 gives the prefix then "42";
		// getContactCustomCallMessageEnabled builds the identical string, so changing the prefix
		// or format here orphans values already stored.
		String s = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_CALL_MESSAGE_ENABLED_, contact.getContactId());
		return saveBoolean(ctx, s, value);
	}

	public static boolean saveContactCustomCallMessage(Context ctx, SCNContact contact, String text) {
		// This uses the same keying scheme as the enabled flag but with the message prefix;
		// getContactCustomCallMessage reads it back.
		String s = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_CALL_MESSAGE_, contact.getContactId());
		return saveString(ctx, s, text);
	}

	public static boolean saveContactCustomSMSMessageEnabled(Context ctx, SCNContact contact, boolean value) {
		// The SMS flag and message use their own prefixes, so a contact's call and SMS settings
		// never share a key.
		String s = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_SMS_MESSAGE_ENABLED_, contact.getContactId());
		return saveBoolean(ctx, s, value);
	}


	public static boolean saveContactCustomSMSMessage(Context ctx, SCNContact contact, String text) {
		String s = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_SMS_MESSAGE_, contact.getContactId());
		return saveString(ctx, s, text);
	}

	// ########## END CUSTOM PREFS AREA ##########

	public static boolean saveLicenseCheckResult(Context ctx, boolean licensed) {
		// The literal key must match the one in getLicenseCheckResult, since no shared constant
		// ties them together.
		return saveBoolean(ctx, "PRODUCT_LICENSED", licensed);
	}

	public static boolean getLicenseCheckResult(Context ctx) {
		// With no stored result the default is false, so an install that never ran a check counts
		// as unlicensed.
		return getBoolean(ctx, "PRODUCT_LICENSED", false);
	}
	// ########## BEGIN CUSTOM PREFS AREA ##########

	public static boolean getContactCustomCallMessageEnabled(Context ctx, SCNContact contact) {
		String identEnabled = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_CALL_MESSAGE_ENABLED_, contact.getContactId());
		// A contact with no stored flag gets false, so custom messages are off until enabled for
		// that contact.
		return getBoolean(ctx, identEnabled, false);
	}

	public static String getContactCustomCallMessage(Context ctx, SCNContact contact) {
		String identValue = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_CALL_MESSAGE_, contact.getContactId());
		// When nothing was saved this returns an empty string, not null, so callers can test for
		// length zero.
		return getString(ctx, identValue, "");
	}

	public static boolean getContactCustomSMSMessageEnabled(Context ctx, SCNContact contact) {
		String identEnabled = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_SMS_MESSAGE_ENABLED_, contact.getContactId());
		return getBoolean(ctx, identEnabled, false);
	}

	public static String getContactCustomSMSMessage(Context ctx, SCNContact contact) {
		String identValue = String.format("%s%s", PrefTypes.CONTACT_CUSTOM_SMS_MESSAGE_, contact.getContactId());
		return getString(ctx, identValue, "");
	}

	// ########## END CUSTOM PREFS AREA ##########

	// ########## BEGIN CALL PREFS AREA ##########

	public static boolean getPrefCallAnnounceContactsOnly(Context ctx) {
		return getBoolean(ctx, PrefTypes.CALL_ANNOUNCE_CONTACTS_ONLY, false);
	}

	public static String getPrefCallTextWithheldNumber(Context ctx) {
		// The fallback text comes from string resources, so it follows the device language until
		// the user stores their own text.
		return getString(ctx, PrefTypes.CALL_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER, ctx.getResources().getString(R.string.pref_call_announce_text_for_withheld_default));
	}

	// ########## END CALL PREFS AREA ##########

	// ########## BEGIN SMS PREFS AREA ##########

	public static boolean getPrefSMSAnnounceContactsOnly(Context ctx) {
		return getBoolean(ctx, PrefTypes.SMS_ANNOUNCE_CONTACTS_ONLY, false);
	}

	public static String getPrefSMSTextWithheldNumber(Context ctx) {
		return getString(ctx, PrefTypes.SMS_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER, ctx.getResources().getString(R.string.pref_sms_announce_text_for_withheld_default));
	}

	public static boolean getPrefSMSAnnounceMessage(Context ctx) {
		// With no stored value this returns true, so message text is announced by default.
		return getBoolean(ctx, PrefTypes.SMS_ANNOUNCE_TEXT_MESSAGE, true);
	}

	// ########## END SMS PREFS AREA ##########

	// ########## BEGIN GMAIL PREFS AREA ##########

	public static boolean getPrefGMailAnnounceSubject(Context ctx) {
		return getBoolean(ctx, PrefTypes.GMAIL_ANNOUNCE_SUBJECT, true);
	}

	// ########## END GMAIL PREFS AREA ##########


	// ########## BEGIN BASIC PREFS AREA ##########
	public static boolean getPrefBasicAutostart(Context ctx) {
		// With no stored value this returns true, so a fresh install autostarts on boot through
		// BootCompleteReceiver.
		return getBoolean(ctx, PrefTypes.GENERAL_AUTOSTART, true);
	}

	public static boolean getPrefBasicAnnounceWhenDisplayOffOnly(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_MODE_ANNOUNCE_ONLY_WHEN_DISPLAY_OFF_ONLY, false);
	}

	public static boolean getPrefBasicConsiderSilentMode(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_CONSIDER_SILENT_MODE, true);
	}

	public static boolean getPrefBasicConsiderVibrateMode(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_CONSIDER_VIBRATION_MODE, true);
	}

	public static boolean getPrefBasicHeadphonesOnly(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_MODE_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES, false);
	}

	public static boolean getPrefBasicShakeToStopUtterance(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_SHAKE_TO_STOP_ANNOUNCE, true);
	}

	public static boolean getPrefQuietTimeEnabled(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_QUIETTIME_ENABLED, false);
	}

	public static long getPrefQuietTimeStart(Context ctx) {
		// The value is stored as a long, and 0 is the fallback for both start and end when never
		// set.
		return getLong(ctx, PrefTypes.GENERAL_QUIETTIME_START, 0L);
	}

	public static long getPrefQuietTimeEnd(Context ctx) {
		return getLong(ctx, PrefTypes.GENERAL_QUIETTIME_END, 0L);
	}

	public static int getPrefTTSVolume(Context ctx) {
		// Volume is stored as a string and parsed, so an absent key yields 5, and a stored
		// non-numeric string makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(getString(ctx, PrefTypes.GENERAL_TEXTTOSPEECH_VOLUME, "5"));
	}

	public static String getPrefTTSPitch(Context ctx) {
		// Pitch is returned unparsed, with "1.0" when absent, so any conversion happens in the
		// caller.
		return getString(ctx, PrefTypes.GENERAL_TEXTTOSPEECH_PITCH, "1.0");
	}

	public static boolean getPrefTTSFocusUtterance(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_TEXTTOSPEECH_LOWER_OTHER_AUDIO_STREAMS, true);
	}

	public static int getPrefTTSTimeToWaitBeforeAnnouncement(Context ctx) {
		// This uses the same string-to-int parsing as volume: 3 applies only when the key is
		// absent, and a non-numeric value throws.
		return Integer.parseInt(getString(ctx, PrefTypes.CALL_TIME_TO_WAIT, "3"));
	}

	public static int getPrefTTSRepeatCountMax(Context ctx) {
		return Integer.parseInt(getString(ctx, PrefTypes.CALL_MAX_REPEAT_COUNT, "5"));
	}

	public static String getPrefTTSLanguage(Context ctx) {
		// The fallback is the default locale's language name in that locale, e.g. "English" on an
		// English device; a stored value is returned as is.
		return getString(ctx, PrefTypes.GENERAL_TEXTTOSPEECH_LANGUAGE, Locale.getDefault().getDisplayLanguage());
	}

	public static boolean getPrefBluetoothHeadsetEnabled(Context ctx) {
		return getBoolean(ctx, PrefTypes.GENERAL_BLUETOOTH, true);
	}
	// ########## END BASIC PREFS AREA ##########

}
