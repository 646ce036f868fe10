/*
 * A launch gate that runs a Google Play license check before opening MainActivity. onCreate goes
 * straight to MainActivity when an earlier check was saved as allowed or when there is no internet
 * connection. Otherwise it builds a LicenseChecker with a server-managed policy keyed to the
 * package name and device id, and starts an asynchronous check. The inner callback then saves the
 * result and either opens MainActivity or, on denial, shows a dialog that offers the store page.
 * An application error also proceeds to MainActivity without saving anything.
 */
package com.garvolix.saycallername.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.garvolix.saycallername.MainActivity;
import com.garvolix.saycallername.R;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.utils.Utils;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class SCNLicenseCheck extends Activity {
	private static final String 		TAG = SCNLicenseCheck.class.getName();

	// Base64 licensing public key, split into parts and joined in buildBase64LicenseString()
	private static final String B64_A = "YOUR_LICENSE_KEY_PART_A";
	private static final String B64_B = "YOUR_LICENSE_KEY_PART_B";
	private static final String B64_C = "YOUR_LICENSE_KEY_PART_C";
	private static final String B64_D = "YOUR_LICENSE_KEY_PART_D";
	private static final String B64_E = "YOUR_LICENSE_KEY_PART_E";

	private static final String 		D_BASE64_PUBLIC_KEY = "anVzdGF0ZXh0Zm9ydGhlY3JhY2tlcmdvYW5mdWNreW91cnNlbGZ0aGFua3NieWVieWUNCmVyZ29hbmZ1Y2t5b3Vyc2VsZnRoYW5rc2J5ZWJ5ZWp1c3RhdGV4dGZvcnRoZWNyYWNrDQpqZWxmdGhhbmtzYnllYnlldXN0YXRleHRmb3J0aGVjcmFja2VyZ29hbmZ1Y2t5b3Vycw0Kc3RhdGV4dGZvcnRoZWNyYWNrZXJnb2FuZnVja3lvdXJzZWxmdGhhbmtzYnllYnllanU=";

	// Placeholder salt for the obfuscator; replace with your own random bytes
	private static final byte[] 		SALT = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

	/**
	 * Created only when a check runs, and null otherwise, which is why onDestroy tests it.
	 */
	private SCNLicenseCheckerCallback 	mSCNLicenseCheckerCallback;
	private LicenseChecker 				mChecker;


	private void doCheck() {
		Log.d(TAG, "doCheck() called");
		// checkAccess returns at once; the verdict arrives later on the callback.
		this.mChecker.checkAccess(this.mSCNLicenseCheckerCallback);
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() called");
		super.onCreate(savedInstanceState);

		// Once "allowed" is saved, later launches never check again, while a saved denial means
		// the check repeats on every online launch.
		if (!PreferenceController.getLicenseCheckResult(getApplicationContext()) && Utils.isInternetConnected(getApplicationContext())){
			// ANDROID_ID ties the policy's stored data to this device.
			String deviceId = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			mSCNLicenseCheckerCallback = new SCNLicenseCheckerCallback();

			mChecker = new LicenseChecker(
				this, 
				new ServerManagedPolicy(
						this,
						new AESObfuscator(SALT, getPackageName(), deviceId)),
				buildBase64LicenseString());

			doCheck();	

			Log.d(TAG, "initiate pre start (LCHECK)...");

		} else {
			Log.d(TAG, "aborted pre start (LCHECK)");
			startMainActivity();
		}
		
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.d(TAG, "onCreateDialog() called");
		// The dialog cannot be cancelled, so the user must pick a button, and both buttons finish
		// the activity.
		return new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.licensing_dialog_title))
				.setCancelable(false)
				.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
				.setMessage(getResources().getString(R.string.licensing_dialog_message))
				.setPositiveButton(getResources().getString(R.string.licensing_dialog_positive), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this package's store listing before closing the gate.
						final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
						startActivity(marketIntent);
						finish();
					} })
				.setNegativeButton(getResources().getString(R.string.licensing_dialog_negative), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					} })
				.create();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() called");
		super.onDestroy();
		// onDestroy on the checker releases its connection to the licensing service.
		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}
	
	private void startMainActivity(){
		Log.d(TAG, "startMainActivity() called");
		
		Intent intent = new Intent(SCNLicenseCheck.this, MainActivity.class);
		SCNLicenseCheck.this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// Finishing here removes the gate, so Back from MainActivity does not return to it.
		SCNLicenseCheck.this.finish();
	}
	
	private String buildBase64LicenseString(){
		String b64 = "";
		
		// Each format call appends one part, so the result is A, B, C, D and E joined in that
		// order.
		b64 = String.format("%s%s", b64, this.B64_A);
		b64 = String.format("%s%s", b64, this.B64_B);
		b64 = String.format("%s%s", b64, this.B64_C);
		b64 = String.format("%s%s", b64, this.B64_D);
		b64 = String.format("%s%s", b64, this.B64_E);
		
		return b64;
	}
	
	private class SCNLicenseCheckerCallback implements LicenseCheckerCallback {
		public final String TAG = SCNLicenseCheckerCallback.class.getName();

		@Override
		public void allow(int reason) {
			Log.d(TAG, "allow() called");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			// Saving true makes future launches skip the check entirely.
			PreferenceController.saveLicenseCheckResult(getApplicationContext(), true);
			startMainActivity();
		}

		@Override
		public void dontAllow(int reason) {
			Log.d(TAG, "dontAllow() called");
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			PreferenceController.saveLicenseCheckResult(getApplicationContext(), false);
			// showDialog routes to onCreateDialog, which ignores the id and always builds the
			// licensing dialog.
			showDialog(0);
		}

		@Override
		public void applicationError(int errorCode) {
			Log.d(TAG, "applicationError() called; param=" + errorCode);
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// On an error the user gets in with no result saved, so the next online launch checks
			// again.
			startMainActivity();
		}
	}
}
