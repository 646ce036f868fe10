/*
 * Shows the app's general settings, but builds the preference list only after the text-to-speech
 * wrapper reports it is ready, through the onInitialized callback of the inner SCNTTSCallbacks
 * class. Each resume shuts the current wrapper down and makes a new one, so the screen is rebuilt
 * from XML every time an engine comes up. The built screen gets a generated 1 to 10 volume list, a
 * link to the system speech settings, a spoken example and a check that rejects a blank or "0"
 * pitch. On creation, on resume and on each preference click it also broadcasts an update to every
 * placed quick-access widget.
 */
package com.garvolix.saycallername.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvolix.saycallername.MainActivity;
import com.garvolix.saycallername.R;
import com.garvolix.saycallername.callbacks.SCNTextToSpeechCallbacks;
import com.garvolix.saycallername.tts.SCNTextToSpeech;
import com.garvolix.saycallername.utils.Utils;
import com.garvolix.saycallername.widget.SCNQuickAccessWidget;

import java.util.ArrayList;
import java.util.List;

public class PrefGeneralActivity extends PreferenceActivity {
	private static final String TAG = PrefGeneralActivity.class.getName();

	/**
	 * Callback object handed to the wrapper; it is replaced together with the wrapper on each
	 * resume, so each wrapper gets its own instance.
	 */
	private SCNTTSCallbacks mCallbacks;
	/**
	 * Set in onCreate and replaced in onResume; the example preference speaks through whichever
	 * instance is current when it is clicked.
	 */
	private SCNTextToSpeech mSCNTextToSpeech;

	// ===========================================================================
	/**
	 * 
	 * public PrefGeneralActivity()
	 *
	 */
	public PrefGeneralActivity() {
		Log.d(TAG, "constructor called");
	}

	// ===========================================================================
	/**
	 * 
	 * protected void onCreate()
	 *
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() called");

		// The up arrow's clicks arrive in onOptionsItemSelected as android.R.id.home.
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		updateAppWidget();

		this.mCallbacks = new SCNTTSCallbacks();
		// The wrapper's start-up ends in onInitialized, which is where the preferences are
		// actually loaded; until then the screen has no entries.
		this.mSCNTextToSpeech = new SCNTextToSpeech(this.getApplicationContext(), this.mCallbacks);
	}

	// ===========================================================================
	/**
	 * 
	 * protected void onResume()
	 *
	 */
	@Override	
	protected void onResume() {
		// onResume always follows onCreate, so on the first resume the engine made there is shut
		// down and replaced; each new engine triggers onInitialized again and with it a full
		// rebuild of the screen.
		if ( this.mSCNTextToSpeech != null ) {
			this.mSCNTextToSpeech.stopAndShutdown();
			// A fresh callback object goes with the fresh engine.
			this.mCallbacks = new SCNTTSCallbacks();
			this.mSCNTextToSpeech = new SCNTextToSpeech(this.getApplicationContext(), this.mCallbacks);
		}
		updateAppWidget();
		super.onResume();
	}

	// ===========================================================================
	/**
	 * 
	 * protected void onDestroy()
	 *
	 */
	@Override
	protected void onDestroy() {
		// The engine made in onResume is released with the screen.
		if ( this.mSCNTextToSpeech != null ) {
			this.mSCNTextToSpeech.stopAndShutdown();
		}
		super.onDestroy();
	}

	// ===========================================================================
	/**
	 * 
	 * public boolean onOptionsItemSelected()
	 *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				Intent homeIntent = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
				// this one included, are finished and it comes to the front instead of a second
				// copy being stacked.
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(homeIntent);
				break;
		}
		// The home case falls through to here as well, so the result always comes from the
		// framework.
		return super.onOptionsItemSelected(item);
	}

	// ===========================================================================
	/**
	 * 
	 * public boolean onPreferenceTreeClick()
	 *
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Nested PreferenceScreens open as their own dialogs, so each one needs its up button
		// wired when it is clicked.
		if ( preference instanceof PreferenceScreen ) {
			initializeActionBar((PreferenceScreen)preference);
		}
		updateAppWidget();
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	// ===========================================================================
	/**
	 * 
	 * public static void initializeActionBar()
	 *
	 */
	public static void initializeActionBar(PreferenceScreen preferenceScreen) {
		// The dialog is null while the nested screen has no dialog, and then nothing is wired.
		final Dialog dialog = preferenceScreen.getDialog();

		if ( dialog != null ) {
			dialog.getActionBar().setDisplayHomeAsUpEnabled(true);

			View homeBtn = dialog.findViewById(android.R.id.home);

			if ( homeBtn != null ) {
				View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};

				// Which view takes the click depends on the layout: with the FrameLayout inside a
				// LinearLayout the whole LinearLayout, otherwise the FrameLayout, and with any
				// other parent the home view itself; a click dismisses the dialog and returns to
				// the parent screen.
				ViewParent homeBtnContainer = homeBtn.getParent();

				// The home button is an ImageView inside a FrameLayout
				if ( homeBtnContainer instanceof FrameLayout ) {
					ViewGroup containerParent = (ViewGroup)homeBtnContainer.getParent();

					if ( containerParent instanceof LinearLayout ) {
						((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
					} else {
						((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
					}
				} else {
					homeBtn.setOnClickListener(dismissDialogClickListener);
				}
			}
		}
	}

	// ===========================================================================
	/**
	 * 
	 * private void updateAppWidget()
	 *
	 */
	private void updateAppWidget() {
		Log.d(TAG, "updateAppWidget() called(");
		// Explicit intent to the widget provider, carrying the ids of all placed instances; with
		// none placed the array is empty.
		Intent intent = new Intent(this, SCNQuickAccessWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, SCNQuickAccessWidget.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

		this.sendBroadcast(intent);
	}

	// ===========================================================================
	/**
	 * 
	 * private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {
	 *
	 */
	@SuppressWarnings("deprecation")
	private class SCNTTSCallbacks implements SCNTextToSpeechCallbacks {

		/**
		 * Nothing is needed when speech starts.
		 */
		@Override
		public void onTTSStart() {
		}

		@Override
		public void onTTSDone() {
			// With the flag set, done and error make the same call with STREAM_MUSIC and false,
			// the stream the example speaks on, so a failed utterance ends the same way as a
			// finished one.
			if ( Utils.mConfigFocusUtteranceOutput == true ) {
				AudioManager audioManager = (AudioManager)PrefGeneralActivity.this.getSystemService(Context.AUDIO_SERVICE);
				Utils.focusVolumeDominateStream(PrefGeneralActivity.this.getApplicationContext(), 
                                               	audioManager, 
                                               	AudioManager.STREAM_MUSIC, 
                                               	false);
			}
		}

		@Override
		public void onTTSError() {
			if ( Utils.mConfigFocusUtteranceOutput == true ) {
				AudioManager audioManager = (AudioManager)PrefGeneralActivity.this.getSystemService(Context.AUDIO_SERVICE);
				Utils.focusVolumeDominateStream(PrefGeneralActivity.this.getApplicationContext(), 
                                               	audioManager, 
                                               	AudioManager.STREAM_MUSIC, 
                                               	false);
			}
		}

		@Override
		public void onInitialized() {
			Log.d(TAG, "onInitialized() called");
			// Clearing the screen first makes the inflate start a new root, so the rebuild after
			// each resume replaces the preferences instead of adding a second set; the lookups
			// below depend on this freshly loaded screen.
			PrefGeneralActivity.this.setPreferenceScreen(null);
			PrefGeneralActivity.this.addPreferencesFromResource(R.xml.preferences_general);

			// create listpreference for audio levels
			buildAddVolumeListPreference(PrefGeneralActivity.this,
                                        	PrefTypes.GENERAL_TEXTTOSPEECH_PS_KEY,
                                        	PrefTypes.GENERAL_TEXTTOSPEECH_VOLUME,
                                        	PrefGeneralActivity.this.getResources().getString(R.string.pref_general_tts_volume_listtext),
                                        	PrefGeneralActivity.this.getResources().getString(R.string.pref_general_tts_volume_title),
                                        	PrefGeneralActivity.this.getResources().getString(R.string.pref_general_tts_volume_summary));

			// findPreference returns null when the key is not in preferences_general, and the next
			// line would then throw, so these keys must match the XML.
			PreferenceScreen prefSysConfig = (PreferenceScreen)PrefGeneralActivity.this.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_SYSTEM_SETTINGS);
			prefSysConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent();
					// Platform action that opens the system text-to-speech settings.
					i.setAction("com.android.settings.TTS_SETTINGS");
					PrefGeneralActivity.this.startActivity(i);
					return true;
				}
			});

			// ===================================
			// Example text-to-speech
			Preference prefExample = PrefGeneralActivity.this.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_EXAMPLE);

			// The summary is read once when the screen is built; what is spoken is that text as it
			// was then.
			final String textToSpeak = prefExample.getSummary().toString();

			prefExample.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean rtnval = false;

					// With no engine the click is reported as not handled.
					if(PrefGeneralActivity.this.mSCNTextToSpeech != null) {
						PrefGeneralActivity.this.mSCNTextToSpeech.speakText(textToSpeak, AudioManager.STREAM_MUSIC, false);
						rtnval = true;
					}

					return rtnval;
				}
			});

			// PITCH -- need to make sure that it isn't 0 or blank
			final EditTextPreference etpPitchText = (EditTextPreference)PrefGeneralActivity.this.findPreference(PrefTypes.GENERAL_TEXTTOSPEECH_PITCH);

			etpPitchText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Boolean rtnval = true;

					// Only the exact string "0" and empty input are rejected: "0" and "" fail,
					// while "0.5" or "00" pass.
					if((((String)newValue).equals("0")) || (TextUtils.isEmpty((String)newValue))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrefGeneralActivity.this);
                        builder.setTitle(PrefGeneralActivity.this.getResources().getString(R.string.dialog_pref_invalid_input_title));
                        builder.setMessage(PrefGeneralActivity.this.getResources().getString(R.string.dialog_pref_invalid_input_description));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
						// Returning false makes the framework drop the new value, so the
						// previously stored pitch stays.
						rtnval = false;
					}

					return rtnval;
				}
			});
		}
	}

	/**
	 * 
	 * private void buildAddVolumeListPreference()
	 *
	 */
	private void buildAddVolumeListPreference(Context ctx, String prefKey, String key, String entryText, String title, String summary  ) {
		ListPreference customListPreference = new ListPreference(ctx);
		// prefKey names the PreferenceScreen the list goes into; the new preference is appended at
		// its end.
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference(prefKey);

		List<String> listVolumeEntries = new ArrayList<String>();
		List<String> listVolumeEntriesValues = new ArrayList<String>();

		// For i = 3 the label is entryText formatted with "3" and the stored value is "3"; the ten
		// pairs are added in the same order, so labels and values stay index-aligned.
		for ( int i = 1; i <= 10; i++ ) {
			String entryName = String.format(entryText, String.valueOf(i));
			String entryValue = String.valueOf(i);

			listVolumeEntries.add(entryName);
			listVolumeEntriesValues.add(entryValue);
		}

		CharSequence[] volumeEntries = listVolumeEntries.toArray(new CharSequence[listVolumeEntries.size()]);
		CharSequence[] volumeEntriesValues = listVolumeEntriesValues.toArray(new CharSequence[listVolumeEntriesValues.size()]);

		customListPreference.setDialogIcon(getResources().getDrawable(R.drawable.ic_launcher));
		customListPreference.setDialogTitle(title);
		customListPreference.setEntries(volumeEntries);
		customListPreference.setEntryValues(volumeEntriesValues);
		customListPreference.setKey(key);
		// "5" is used when nothing has been stored under the key yet.
		customListPreference.setDefaultValue("5");
		customListPreference.setTitle(title);
		customListPreference.setSummary(summary);
		// The choice is saved under key as one of the strings "1" to "10".
		customListPreference.setPersistent(true);

		// add to the parent screen
		prefScreen.addPreference(customListPreference);
	}
}
