/*
 * Reads the device contacts at construction and keeps only those flagged as having a phone number,
 * each as an SCNContact with its numbers filled in. The queries run synchronously on the
 * constructing thread. getContactList hands out this same list object. An exception during loading
 * is only logged, and the list keeps the contacts added before the failure.
 */
package com.garvolix.saycallername.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class SCNContactsProvider {
	private static final String 		TAG = SCNContactsProvider.class.getName();

	public ArrayList<SCNContact> mContactList;
	private ContentResolver 			mContentResolver;
	private Context 					mContext;

	public SCNContactsProvider(Context ctx) {
		Log.d(TAG, "constructor called");
		this.mContext = ctx;
		// The resolver must be set before obtainContacts, because every query goes through it.
		this.initContentResolver(mContext);
		
		this.mContactList = new ArrayList<SCNContact>();
		
		this.obtainContacts(mContactList);
	}

	
	private void initContentResolver(Context ctx) {
		Log.d(TAG, "initContentResolver() called");
		this.mContentResolver = ctx.getContentResolver();
	}

	private void obtainContacts(ArrayList<SCNContact> contactList) {
		Log.d(TAG, "obtainContacts() called");
		try {
			contactList.clear();

			Cursor cursor = mContentResolver.query(
					SCNTypes.CONTACTS_CONTENT_URI,
					null,
					null,
					null,
					null);
			
			// If query returns null, getCount throws a NullPointerException, which the catch below
			// swallows, leaving an empty list.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					SCNContact sc = new SCNContact(this.mContentResolver);
					sc.setContactId(cursor.getString(cursor.getColumnIndex(SCNTypes.CONTACTS_UNDERSCORE_ID)));
					sc.setName(cursor.getString(cursor.getColumnIndex(SCNTypes.CONTACTS_DISPLAY_NAME)));
					// parseInt on a null or non-numeric flag throws, and the catch then skips all
					// remaining rows.
					sc.setHasPhoneNumber(Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCNTypes.CONTACTS_HAS_PHONE_NUMBER))));

					// Get Phone Numbers
					if (sc.getHasPhoneNumber() > 0) {
						// The "?" placeholder is bound to this contact's id, so only that
						// contact's phone rows come back.
						Cursor pCur = mContentResolver.query(
								SCNTypes.PHONE_CONTENT_URI,
								null,
								SCNTypes.PHONE_CONTACT_ID + " = ?",
								new String[]{sc.getContactId()},
								null);
						
						if(pCur.getCount() > 0){
							while (pCur.moveToNext()) {
								sc.addPhoneNumber(pCur.getString(pCur.getColumnIndex(SCNTypes.PHONE_NUMBER)));
							}
						}
						
						// Each per-contact cursor is closed inside the loop, so only one phone
						// cursor is open at a time.
						pCur.close();
					}

					// A contact is kept when its flag is above zero, even if the phone query found
					// no rows.
					if (sc.getHasPhoneNumber() > 0){
						// This adds to mContactList rather than the parameter; the constructor
						// passes that same list, so the two are one object.
						this.mContactList.add(sc);
					}
				}
			}

			cursor.close();

		} catch (Exception e) {
			Log.d(TAG, "obtainContacts() throws exception");
		}
	}
	
	
	/************** GETTER **********************************/


	public ArrayList<SCNContact> getContactList() {
		return mContactList;
	}
}
