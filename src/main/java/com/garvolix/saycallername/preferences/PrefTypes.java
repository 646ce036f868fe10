/*
 * Holds the string keys under which settings are stored and looked up, as public constants shared
 * across the app's screens. Each value repeats the constant's own name, except the headset and
 * display-off keys noted below, so the name in code is normally the stored key as well. The class
 * has no behavior; the grouping comments only aid reading.
 */
package com.garvolix.saycallername.preferences;

public class PrefTypes {
	public static final String TAG = PrefTypes.class.getName();

	/**
	 * This class is for all of the preference types or keys.
	 * 
	 */
    public static final String CALL_ANNOUNCE_CONTACTS_ONLY = "CALL_ANNOUNCE_CONTACTS_ONLY";
    public static final String CALL_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER = "CALL_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER";  

	public static final String CALL_MAX_REPEAT_COUNT = "CALL_MAX_REPEAT_COUNT";
	public static final String CALL_TIME_TO_WAIT = "CALL_TIME_TO_WAIT";

	public static final String GENERAL_LOWER_OTHER_VOLUME_STREAMS = "GENERAL_LOWER_OTHER_VOLUME_STREAMS";
	public static final String GENERAL_BLUETOOTH = "GENERAL_BLUETOOTH";

	public static final String PRODUCT_LICENSED = "PRODUCT_LICENSED";

	// ===========================================================================
	
    // CALL PREFERENCES    
	public static final String CONTACT_CUSTOM_CALL_MESSAGE_ = "CONTACT_CUSTOM_CALL_MESSAGE_";
	/**
	 * These four values end with an underscore, unlike every other key here.
	 */
	public static final String CONTACT_CUSTOM_SMS_MESSAGE_ = "CONTACT_CUSTOM_SMS_MESSAGE_";
	public static final String CONTACT_CUSTOM_CALL_MESSAGE_ENABLED_ = "CONTACT_CUSTOM_CALL_MESSAGE_ENABLED_";
	public static final String CONTACT_CUSTOM_SMS_MESSAGE_ENABLED_ = "CONTACT_CUSTOM_SMS_MESSAGE_ENABLED_";

	// ===========================================================================
	/**
	 *  
	 *  SMS PREFERENCES
	 * 
	 */
	public static final String SMS_ANNOUNCE_CONTACTS_ONLY = "SMS_ANNOUNCE_CONTACTS_ONLY";  
	public static final String SMS_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER = "SMS_ANNOUNCE_TEXT_FOR_WITHHELD_PHONENUMBER"; 
	public static final String SMS_ANNOUNCE_TEXT_MESSAGE = "SMS_ANNOUNCE_TEXT_MESSAGE";

	// GENERAL PREFERENCES
    // BASIC AS THE KEY INDICATES
    public static final String GENERAL_BASIC_PS_KEY = "GENERAL_BASIC_PS_KEY";
    public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART";  
    public static final String GENERAL_CONSIDER_SILENT_MODE = "GENERAL_CONSIDER_SILENT_MODE";
    public static final String GENERAL_CONSIDER_VIBRATION_MODE = "GENERAL_CONSIDER_VIBRATION_MODE"; 
    /**
     * The value leaves out "MODE_", so the stored key differs from the constant's name; the same
     * holds for the display-off key on the next line.
     */
    public static final String GENERAL_MODE_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES = "GENERAL_ANNOUNCE_ONLY_THROUGH_HEADSET_HEADPHONES"; 	    
    public static final String GENERAL_MODE_ANNOUNCE_ONLY_WHEN_DISPLAY_OFF_ONLY = "GENERAL_ANNOUNCE_ONLY_WHEN_DISPLAY_OFF_ONLY";
    public static final String GENERAL_SHAKE_TO_STOP_ANNOUNCE = "GENERAL_SHAKE_TO_STOP_ANNOUNCE";
    // quiet time preference screen 
    public static final String GENERAL_QUIETTIME_PS_KEY = "GENERAL_QUIETTIME_PS_KEY";
    public static final String GENERAL_QUIETTIME_ENABLED = "GENERAL_QUIETTIME_ENABLED";  
    public static final String GENERAL_QUIETTIME_START = "GENERAL_QUIETTIME_START";
    public static final String GENERAL_QUIETTIME_END = "GENERAL_QUIETTIME_END";
    // bluetooth
    public static final String GENERAL_BLUETOOTH_PS_KEY = "GENERAL_BLUETOOTH_PS_KEY";

    // text-to-speech preferences -- simply a variety of settings for the actual text-to-speech engine
    public static final String GENERAL_TEXTTOSPEECH_PS_KEY = "GENERAL_TEXTTOSPEECH_PS_KEY";
    /**
     * Written by the generated list as a string "1" to "10", with "5" when unset.
     */
    public static final String GENERAL_TEXTTOSPEECH_VOLUME = "GENERAL_TEXTTOSPEECH_VOLUME";  
    /**
     * PrefGeneralActivity refuses an empty value or exactly "0" for this key.
     */
    public static final String GENERAL_TEXTTOSPEECH_PITCH = "GENERAL_TEXTTOSPEECH_PITCH";
    public static final String GENERAL_TEXTTOSPEECH_LANGUAGE = "GENERAL_TEXTTOSPEECH_LANGUAGE";
    /**
     * Must be a PreferenceScreen in the XML, because PrefGeneralActivity casts it to one.
     */
    public static final String GENERAL_TEXTTOSPEECH_SYSTEM_SETTINGS = "GENERAL_TEXTTOSPEECH_SYSTEM_SETTINGS";   
    public static final String GENERAL_TEXTTOSPEECH_LOWER_OTHER_AUDIO_STREAMS = "GENERAL_TEXTTOSPEECH_LOWER_OTHER_AUDIO_STREAMS";
    /**
     * The summary of this preference is the text spoken when it is clicked.
     */
    public static final String GENERAL_TEXTTOSPEECH_EXAMPLE = "GENERAL_TEXTTOSPEECH_EXAMPLE"; 

	// ===========================================================================
	/**
	 * 
	 *  GMAIL ANNOUNCER PREFERENCES
	 * 
	 */
	public static final String GMAIL_ANNOUNCE_SUBJECT = "GMAIL_ANNOUNCE_SUBJECT";
}
