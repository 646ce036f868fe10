package com.garvolix.saycallername.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.garvolix.saycallername.contacts.SCNContact;
import com.garvolix.saycallername.contacts.SCNContactsProvider;
import com.garvolix.saycallername.preferences.PreferenceController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers plus process-wide configuration and volume state. Every field is static and
 * shared by all callers.
 */
public class Utils {

    private static final String TAG = Utils.class.getName();


    // stored stream volumes (-1 = not stored)
    private static int mStreamVolumeAlarm = -1;
    private static int mStreamVolumeDTMF = -1;
    private static int mStreamVolumeMusic = -1;
    private static int mStreamVolumeNotification = -1;
    private static int mStreamVolumeRing = -1;
    private static int mStreamVolumeSystem = -1;
    private static int mStreamVolumeVoiceCall = -1;

    public static boolean mConfigCallContactsOnly;
    public static boolean mConfigSMSContactsOnly;
    public static boolean mConfigGMailAnnounceSubject;


    //working variables
    public static long mWorkaroundHangoutsDoubleSMSTimeout = 0L;
    /**
     * bluetoothConnected() returns this flag as it stands and does not query the adapter.
     */
    public static boolean mBluetoothDeviceConnected = false;
    public static boolean PhoneInCall = false;


    //workaround for reading numbers digit by digit instead of REAL numbers (thx to Google TTS -.-)
    public static String translateTextToDigits(String numbersAsText) {
        // Example: "+49" gives " + 4 9". Each char gets a leading space, so the result starts
        // with a space.
        Log.d(TAG, "translateTextToDigits() called");


        // Null or empty input returns null, not "".
        if (!TextUtils.isEmpty(numbersAsText)) {
            String result = "";

            //walk through the numbersAsText char by char
            for (int i = 0; i < numbersAsText.length(); i++) {
                char singleNumber = numbersAsText.charAt(i);

                //build the new result
                result = String.format("%s %s", result, String.valueOf(singleNumber));
            }
            return result;
        } else {
            return null;
        }
    }

    //checks if the Android service passed by Class object instance is already running or not
    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        // Matches by fully qualified class name. The loop does not stop at the first match, but
        // the result is the same.
        Log.d(TAG, "isServiceRunning() called");

        boolean serviceRunning = false;

        //create the ActivityManager object from current system service call
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        //use ActivityManager for checking if given service is running
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
            }
        }

        //return the search result
        return serviceRunning;
    }


    //removes the first char out of given passed String
    public static String removeFirstCharFromStr(String stringToRemoveCharFrom) {

        // Precondition: a non-empty, non-null string. An empty string throws
        // StringIndexOutOfBoundsException.
        Log.d(TAG, "removeFirstCharFromStr() called");
        return stringToRemoveCharFrom.substring(1);
    }


    //removes the last char out of given passed String if it is ']'
    public static String removeLastCharFromStr(String stringToRemoveCharFrom) {
        Log.d(TAG, "removeLastCharFromStr() called");


        // An empty string is returned unchanged. Only one trailing ']' is removed, so "a]]"
        // becomes "a]". Null throws.
        if (stringToRemoveCharFrom.length() > 0) {
            int charPosition = stringToRemoveCharFrom.length() - 1;
            char lastChar = stringToRemoveCharFrom.charAt(charPosition);

            if (lastChar == ']') {
                stringToRemoveCharFrom = stringToRemoveCharFrom.substring(0, stringToRemoveCharFrom.length() -1);
            }
        }
        return stringToRemoveCharFrom;
    }

    //checks if current device has Bluetooth adapter
    public static boolean supportsBluetooth() {
        // A null default adapter means the device has no Bluetooth hardware.
        Log.d(TAG, "supportsBluetooth() called");

        //wrapper for Bluetooth adapter check
        return (BluetoothAdapter.getDefaultAdapter() != null);
    }


    //checks if Bluetooth device is connected
    public static boolean bluetoothConnected() {
        Log.d(TAG, "bluetoothConnected() called");

        //wrapper for Bluetooth connect check
        return mBluetoothDeviceConnected;
    }


    // set global audio stream as domination in terms of set volume of other streams
    // (called on utterance or notification output via TTS)
    public static void focusVolumeDominateStream(Context ctx, AudioManager audioManager, int streamType, boolean stateFocus) {
        // Order matters in the focus branch. All seven volumes are stored first, so the reset
        // branch restores the pre-focus levels and RING/VOICE_CALL targets add to the unlowered
        // level. A second focus call before a reset would store the already lowered levels. The
        // reset branch restores all seven and marks each one as not stored (-1).
        Log.d(TAG, "focusVolumeDominateStream() called");


        //check if we've got an request to focus the volume from other streams to one stream type
        if (stateFocus == true) {

            //obtain various stream values
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_ALARM);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_DTMF);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_MUSIC);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_NOTIFICATION);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_RING);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_SYSTEM);
            obtainVolumeFromStream(audioManager, AudioManager.STREAM_VOICE_CALL);

            //lower all stream volumes except the passed streamType
            if (streamType != AudioManager.STREAM_ALARM) {
                // The target stream is never lowered here. Its volume is set afterwards by
                // setPreferenceTTSVolumeToStream.
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_ALARM);
            }
            if (streamType != AudioManager.STREAM_DTMF) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_DTMF);
            }
            if (streamType != AudioManager.STREAM_NOTIFICATION) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_NOTIFICATION);
            }
            if (streamType != AudioManager.STREAM_RING) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_RING);
            }
            if (streamType != AudioManager.STREAM_SYSTEM) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_SYSTEM);
            }
            if (streamType != AudioManager.STREAM_VOICE_CALL) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_VOICE_CALL);
            }
            if (streamType != AudioManager.STREAM_MUSIC) {
                lowerStreamVolumeOneThird(audioManager, AudioManager.STREAM_MUSIC);
            }

            //reset selected streamvolume to preference value added with current volume
            setPreferenceTTSVolumeToStream(ctx, audioManager, streamType);

        } else {
            //reset all volumes from streams on last changed streamvolume

            resetStreamVolume(audioManager, AudioManager.STREAM_ALARM);
            resetStreamVolume(audioManager, AudioManager.STREAM_DTMF);
            resetStreamVolume(audioManager, AudioManager.STREAM_MUSIC);
            resetStreamVolume(audioManager, AudioManager.STREAM_NOTIFICATION);
            resetStreamVolume(audioManager, AudioManager.STREAM_RING);
            resetStreamVolume(audioManager, AudioManager.STREAM_SYSTEM);
            resetStreamVolume(audioManager, AudioManager.STREAM_VOICE_CALL);
        }
    }


    //function to lower stream volume to a third of its actual volume
    //use before TTS output in order to avoid hearing too loud notifications
    //+3 -1 = round up
    public static void lowerStreamVolumeOneThird(AudioManager audioManager, int streamType) {
        // Ceiling of a third: 7 becomes 3, 9 becomes 3, 10 becomes 4, 1 stays 1. A positive volume
        // never drops to 0. Flag 0 shows no volume UI.
        Log.d(TAG, "lowerStreamVolumeOneThird() called");

        if (audioManager.getStreamVolume(streamType) > 0) {

            //get the current streamvolume
            int streamVolume = audioManager.getStreamVolume(streamType);

            //translate value to one third of actual value
            int streamVolumeNewValue = (streamVolume + 3 -1) / 3;

            //set to given streamType
            audioManager.setStreamVolume(streamType, streamVolumeNewValue, 0);
        }
    }

    //wrapper for obtaining various stream volume levels to a static variable
    private static void obtainVolumeFromStream(AudioManager audioManager, int streamType) {
        // Only these seven stream types are stored. Any other type is ignored.
        Log.d(TAG, "obtainVolumeFromStream() called");

        int streamVolume = audioManager.getStreamVolume(streamType);
        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                mStreamVolumeAlarm = streamVolume;
                break;

            case AudioManager.STREAM_DTMF:
                mStreamVolumeDTMF = streamVolume;
                break;

            case AudioManager.STREAM_MUSIC:
                mStreamVolumeMusic = streamVolume;
                break;

            case AudioManager.STREAM_NOTIFICATION:
                mStreamVolumeNotification = streamVolume;
                break;

            case AudioManager.STREAM_RING:
                mStreamVolumeRing = streamVolume;
                break;

            case AudioManager.STREAM_SYSTEM:
                mStreamVolumeSystem = streamVolume;
                break;

            case AudioManager.STREAM_VOICE_CALL:
                mStreamVolumeVoiceCall = streamVolume;
                break;

            default:
                break;
        }
    }


    //sets given audio stream to its last stored volume
    private static void resetStreamVolume(AudioManager audioManager, int streamType) {
        // After restoring, the slot is marked -1, so setPreferenceTTSVolumeToStream falls back to
        // the live volume.
        Log.d(TAG, "resetStreamVolume() called");

        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                audioManager.setStreamVolume(streamType, mStreamVolumeAlarm, 0);
                mStreamVolumeAlarm = -1;
                break;

            case AudioManager.STREAM_DTMF:
                audioManager.setStreamVolume(streamType, mStreamVolumeDTMF, 0);
                mStreamVolumeDTMF = -1;
                break;

            case AudioManager.STREAM_MUSIC:
                audioManager.setStreamVolume(streamType, mStreamVolumeMusic, 0);
                mStreamVolumeMusic = -1;
                break;

            case AudioManager.STREAM_NOTIFICATION:
                audioManager.setStreamVolume(streamType, mStreamVolumeNotification, 0);
                mStreamVolumeNotification = -1;
                break;

            case AudioManager.STREAM_RING:
                audioManager.setStreamVolume(streamType, mStreamVolumeRing, 0);
                mStreamVolumeRing = -1;
                break;

            case AudioManager.STREAM_SYSTEM:
                audioManager.setStreamVolume(streamType, mStreamVolumeSystem, 0);
                mStreamVolumeSystem = -1;
                break;

            case AudioManager.STREAM_VOICE_CALL:
                audioManager.setStreamVolume(streamType, mStreamVolumeVoiceCall, 0);
                mStreamVolumeVoiceCall = -1;
                break;

            default:
                break;
        }
    }

    //checks if the app with given packageName is installed on the Android device or not
    public static boolean isPackageInstalled(String packagename, Context context) {
        // True exactly when getPackageInfo finds the package. The returned info is discarded, so
        // GET_ACTIVITIES affects nothing here.
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }



    //check if currently selected Ringer-Mode is given
    public static boolean obtainRingerMode(AudioManager audioManager, int queryForRingerModeType) {
        // queryForRingerModeType is compared against AudioManager.getRingerMode(), so it takes the
        // AudioManager RINGER_MODE_* values.
        return (audioManager.getRingerMode() == queryForRingerModeType) ? true : false;
    }

    //check if currently selected audio output is head phones
    public static boolean isHeadPhonesPluggedIn(AudioManager audioManager) {
        return (audioManager.isWiredHeadsetOn());
    }


    //check if current screen is ON or OFF
    public static boolean isScreenOn(Context ctx) {
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

        return powerManager.isScreenOn();
    }


    //route audio output for a call or switch back to normal mode
    public static void routeAudioThroughHeadPhones(AudioManager audioManager, boolean casePrepareOutgoingCall) {

        //route output for the call
        if (casePrepareOutgoingCall == true) {

            //switch off the loudspeaker
            audioManager.setSpeakerphoneOn(false);
            //route audio through the earpiece
            audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            Log.i(TAG, String.valueOf(audioManager.getRouting(AudioManager.MODE_RINGTONE)));
            // The mode switches to IN_CALL only after speakerphone and routing are set. The false
            // branch resets only the mode and leaves speakerphone as it was.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            //switch back to normal audio mode
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Return SCNContact object which matches the given phone number.
     *
     * @param ctx           context
     * @param phoneNumber   the phone number to search for
     * @return the matching contact, or null if none was found
     */
    public static SCNContact obtainContactByPhoneNumber(Context ctx, String phoneNumber) {
        //init object list
        SCNContactsProvider contactsProvider = new SCNContactsProvider(ctx);

        // Returns the first match in list order. Contacts whose getHasPhoneNumber() is 0 or less
        // are skipped without calling containsPhoneNumber.
        for (int i = 0; i < contactsProvider.mContactList.size(); i++) {
            SCNContact sc = contactsProvider.mContactList.get(i);

            //check if search was successful, so we return the found contact object
            if (sc.getHasPhoneNumber() > 0) {
                if (sc.containsPhoneNumber(phoneNumber)) {
                    Log.d(TAG, String.format("search for contact by phone number has been successful=%s", sc.getName()));
                    return sc;
                }
            }

        }

        return null;
    }
    public static String mConfigCallWithheldText;

    //config variables
    public static Locale mConfigTTSLocale;
    public static int mConfigTTSVolume;

    public static int mConfigTimeToWait;
    public static int mConfigRepetitions;
    public static boolean mConfigSMSReadMessageContent;
    public static boolean mConfigQuietTimesEnabled;
    public static boolean mConfigShakeToStopUtterance;
    public static boolean mConfigConsiderVibrateMode;
    public static boolean mConfigConsiderSilentMode;
    public static boolean mConfigFocusUtteranceOutput;
    public static boolean mConfigBluetoothHeadsetEnabled;
    public static boolean mConfigOnlyHeadphones;
    public static boolean mConfigOnlyScreenOff;


    //checks if the current time is outside the defined Quiet time
    public static boolean IsTimeOutsideQuiettime(Context ctx) {

        //our date time format
        String timeFormat = "HH:mm";
        //intantiate SimpleDateFormat to the given format (timeFormat)
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.GERMAN);

        //return state whether the current time is outside the Quiet Time or not
        boolean resultState = false;

        // Returns true when the current time lies outside the quiet time; both ends count as
        // inside. A ParseException gives false.
        try {
            // create a java calendar instance
            Calendar calendar = Calendar.getInstance();

            // now get the time
            String currentHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            String currentMinute = String.valueOf(calendar.get(Calendar.MINUTE));
            // Example: 9:05 is built as "9:5", which the "HH:mm" pattern still parses as 09:05
            // because numeric fields accept a single digit.
            String currentTime = String.format("%s:%s", currentHour, currentMinute);


            //get date objects holding only the time of day
            Date dTimeCurrent = sdf.parse(currentTime);
            // Formatting and reparsing drops the date part of the stored millis, keeping only hour
            // and minute in the default time zone. All three Dates then compare by time of day
            // alone.
            Date dTimeStart = sdf.parse(sdf.format( new Date(PreferenceController.getPrefQuietTimeStart(ctx)) ) );
            Date dTimeEnd = sdf.parse(sdf.format( new Date(PreferenceController.getPrefQuietTimeEnd(ctx)) ));

            //compare current time against start and end time
            boolean isAfterStart = dTimeCurrent.compareTo(dTimeStart) > 0;
            boolean isBeforeEnd = dTimeCurrent.compareTo(dTimeEnd) < 0;
            boolean isEqualStart = dTimeCurrent.compareTo(dTimeStart) == 0;
            // Example: with start 22:00 and end 23:30, both 22:00 and 23:30 count as inside.
            // Seconds are never compared.
            boolean isEqualEnd = dTimeCurrent.compareTo(dTimeEnd) == 0;

            //compare start time
            boolean isInQuietTimeStart = (isAfterStart == true) || (isEqualStart == true);
            //compare end time
            boolean isInQuietTimeEnd = (isBeforeEnd == true) || (isEqualEnd == true);

            //check if current time is outside the defined Quiet time; a Quiet time whose start
            //lies after its end runs over midnight, so either side of it counts as inside
            if (dTimeStart.compareTo(dTimeEnd) > 0) {
                resultState = !((isInQuietTimeStart == true) || (isInQuietTimeEnd == true));
            } else {
                resultState = !((isInQuietTimeStart == true) && (isInQuietTimeEnd == true));
            }

        } catch (ParseException ePE) {
            //parse errors leave the result at false
        }
        return resultState;
    }


    // sets the TTS volume to preference value and summarizes it with current set threshold volume of given stream
    public static void setPreferenceTTSVolumeToStream(Context ctx, AudioManager audioManager, int streamType) {

        //obtain preference volume value
        int ttsVolume = PreferenceController.getPrefTTSVolume(ctx);

        //case RING mode
        if (streamType == AudioManager.STREAM_RING && (mStreamVolumeRing > -1)) {
            // Only RING and VOICE_CALL add the preference value to a base volume. The base is the
            // level stored before focus when one exists, otherwise the live level. Other streams
            // get the preference value as is. Example: stored ring 4 plus preference 3 gives 7.
            ttsVolume = mStreamVolumeRing + PreferenceController.getPrefTTSVolume(ctx);
        } else if (streamType == AudioManager.STREAM_RING) {
            ttsVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING) + PreferenceController.getPrefTTSVolume(ctx);
        }

       //case VOICE CALL mode
        else if (streamType == AudioManager.STREAM_VOICE_CALL && (mStreamVolumeVoiceCall > -1)) {
            ttsVolume = mStreamVolumeVoiceCall + PreferenceController.getPrefTTSVolume(ctx);
        } else if (streamType == AudioManager.STREAM_VOICE_CALL) {
            ttsVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + PreferenceController.getPrefTTSVolume(ctx);
        }


        // Values above the stream maximum are clamped to it. For example, a maximum of 7 turns 10
        // into 7. Stream types not listed are left untouched.
        switch (streamType) {
            case AudioManager.STREAM_ALARM:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_DTMF:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_MUSIC:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_NOTIFICATION:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_RING:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_SYSTEM:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            case AudioManager.STREAM_VOICE_CALL:
                if (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) < ttsVolume) {
                    ttsVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                }
                audioManager.setStreamVolume(streamType, ttsVolume, 0);
                break;

            default:
                break;
        }
    }


    /**
     * Returns whether the device has an working internet connection.
     *
     * @param ctx application context
     * @return true in case of working internet connection, false otherwise
     */
    public static boolean isInternetConnected(Context ctx) {
    // Only mobile and WiFi count, and only in state CONNECTED. Other network types return false.
    Log.d(TAG, "isInternetConnected() called");


        boolean connStateMobile = false;
        boolean connStateWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // A missing ConnectivityManager leaves both flags false.
        if (connectivityManager != null) {

            //check mobile network state
            if (
                    (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                            && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ) {
                connStateMobile = true;
            } else {
                connStateMobile = false;
            }
            //check WLAN network state
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                    && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                connStateWifi = true;
            } else {
                connStateWifi = false;
            }
        }
        return (connStateMobile || connStateWifi);
    }


    /**
     * Determines whether the given audio stream is currently active,
     * using the hidden android.media.AudioSystem via reflection.
     *
     * @param audioStream   the audio stream type to check
     * @return true if the stream is active, false otherwise or on failure
     */
    public static boolean isStreamActive(int audioStream) {
        // pre-define the return value to fail-safe
        Boolean res = false;

        // Reads the hidden android.media.AudioSystem via reflection. Only the five caught
        // exceptions fall back to false; any other runtime exception, such as SecurityException,
        // reaches the caller.
        try {
            // get the AudioSystem class and its method object
            Class<?> audioSystemClazz = Class.forName("android.media.AudioSystem");

            if (audioSystemClazz != null) {
                Method method = audioSystemClazz.getDeclaredMethod("isStreamActive", int.class, int.class);

                if (method != null) {
                    // now, send in the stream argument to the instantiated Method
                    res = (Boolean) method.invoke(null, audioStream, 0);
                }
            }

        } catch (ClassNotFoundException cnf) {
            cnf.printStackTrace();
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }

        // just return the result. Either we caught an exception - and false will be returned, or
        // our determined value (true or false)
        return res;
    }

}
