/*
 * Shows help and support settings loaded from XML and attaches click handlers to four preferences
 * looked up by literal keys. Two of them start an email with a preset subject and recipient
 * through an app chooser; the other two open an address read from a string resource with whatever
 * app handles viewing it. The up arrow returns to MainActivity in the same way as the general
 * settings screen.
 */
package com.garvolix.saycallername.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.garvolix.saycallername.MainActivity;
import com.garvolix.saycallername.R;

public class PrefHelpAndSupportActivity extends PreferenceActivity {
	private static final String TAG = PrefHelpAndSupportActivity.class.getName();

	// ===========================================================================
	/**
	 * 
	 * public PrefHelpAndSupportActivity()
	 *
	 */
	public PrefHelpAndSupportActivity() {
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

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// Must come before the lookups; a key missing from this XML makes findPreference return
		// null, and the following setOnPreferenceClickListener call would throw.
		this.addPreferencesFromResource(R.xml.preferences_help_support);

		Preference prefEmailDev = findPreference("HELPSUPPORT_CONTACT_DEV");
		prefEmailDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SEND with type text/plain lets any app that accepts shared plain text
				// offer to handle it.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_contact_email_subject));
				// EXTRA_EMAIL takes an array of addresses; here it holds one.
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_contact_email) });
				sendIntent.setType("text/plain");
				// createChooser makes the system list the handlers on each click rather than using
				// a remembered default.
				PrefHelpAndSupportActivity.this.startActivity(Intent.createChooser(sendIntent, PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_chooser_dialog_title)));
				return true;
			}
		});

		// Same flow as the developer contact, with subject and address taken from the support line
		// resources.
		Preference prefEmailSupportLine = findPreference("HELPSUPPORT_CONTACT_SUPPORT");
		prefEmailSupportLine.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_supportline_subject));
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_supportline_email) });
				sendIntent.setType("text/plain");
				PrefHelpAndSupportActivity.this.startActivity(Intent.createChooser(sendIntent, PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_chooser_dialog_title)));
				return true;
			}
		});

		Preference prefGooglePlus = findPreference("HELPSUPPORT_ABOUT_GOOGLEPLUS");
		prefGooglePlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The string resource is parsed into a Uri, and ACTION_VIEW lets the system pick
				// the app that opens it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_about_google_plus_address)));
				PrefHelpAndSupportActivity.this.startActivity(browserIntent);
				return true;
			}
		});	

		Preference prefArtistWebsite = findPreference("HELPSUPPORT_ABOUT_ARTIST_WEBSITE");
		prefArtistWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PrefHelpAndSupportActivity.this.getResources().getString(R.string.pref_help_support_about_artist_web_summary)));
				PrefHelpAndSupportActivity.this.startActivity(browserIntent);
				return true;
			}
		});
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
				// With CLEAR_TOP, an existing MainActivity comes to the front and the activities
				// above it, this one included, are finished.
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(homeIntent);
				break;
		}
		// The home case also falls through here, so the framework's result is returned for every
		// item.
		return super.onOptionsItemSelected(item);
	}
}
