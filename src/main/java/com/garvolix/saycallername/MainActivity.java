/*
 * Runs the app's main screen. On creation it starts both announcing services if the autostart
 * preference is set, and fills the list from SCNContactsProvider through ContactsAdapter. A tap
 * puts a ContactDetailFragment, given the tapped position, into the detail frame and adds it to
 * the back stack. The options menu opens the general settings screen or the help screen.
 */
package com.garvolix.saycallername;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvolix.saycallername.adapters.ContactsAdapter;
import com.garvolix.saycallername.contacts.SCNContactsProvider;
import com.garvolix.saycallername.preferences.PrefGeneralActivity;
import com.garvolix.saycallername.preferences.PrefHelpAndSupportActivity;
import com.garvolix.saycallername.preferences.PreferenceController;
import com.garvolix.saycallername.services.IncomingCallDetectionService;
import com.garvolix.saycallername.services.IncomingSMSDetectionService;

/**
 * Lists the contacts that have a phone number. Choosing one shows its ContactDetailFragment on top
 * of the list; Back returns to the list.
 */
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() called");

		setContentView(R.layout.activity_main);

		// Same start as BootCompleteReceiver, so announcing works once the app has been opened.
		if (PreferenceController.getPrefBasicAutostart(this)) {
			startService(new Intent(this, IncomingCallDetectionService.class));
			startService(new Intent(this, IncomingSMSDetectionService.class));
		}

		ListView listView = (ListView) findViewById(R.id.listView_main_contacts);
		// The contact list is fetched once, when the activity is created, and handed to the
		// adapter.
		listView.setAdapter(new ContactsAdapter(this, new SCNContactsProvider(this).getContactList()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fragment looks the contact up by this position in its own provider list.
				Bundle arguments = new Bundle();
				arguments.putInt(ContactDetailFragment.ARG_ITEM_ID, position);
				ContactDetailFragment fragment = new ContactDetailFragment();
				fragment.setArguments(arguments);
				// replace() means a second tap swaps out the earlier detail instead of layering a
				// new one over it, though each tap still adds a back-stack entry. addToBackStack
				// is what lets Back pop the detail and show the list again.
				getFragmentManager().beginTransaction()
						.replace(R.id.frameLayout_main_contact_detail, fragment)
						.addToBackStack(null)
						.commit();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_main_general_settings:
				startActivity(new Intent(this, PrefGeneralActivity.class));
				return true;
			case R.id.action_main_help_support:
				startActivity(new Intent(this, PrefHelpAndSupportActivity.class));
				return true;
		}
		// Items other than the two handled above fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
