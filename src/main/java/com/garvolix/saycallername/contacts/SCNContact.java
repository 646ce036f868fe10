/*
 * Holds one contact's id, display name, phone-number flag and phone numbers, and loads its photo
 * on demand through the ContentResolver given at construction. SCNContactsProvider fills it
 * through the setters and addPhoneNumber, and the adapter reads the name and photo. Numbers are
 * kept free of duplicates by comparing with PhoneNumberUtils.compare, so differently formatted
 * forms of one number are stored once.
 */
package com.garvolix.saycallername.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SCNContact {
	private static final String TAG = SCNContact.class.getName();
	
	private String 			mContactId;
	private String 			mName;
	private String 			mEmail;
	private int 			mHasPhoneNumber;
	private Bitmap 			mPhoto;
	public ArrayList<String> mPhoneNumbers;
	private ContentResolver mContentResolver;
	
	public SCNContact(ContentResolver contentResolver) {
		Log.d(TAG, "constructor() called");
		
		this.mContentResolver = contentResolver;
		this.mPhoneNumbers = new ArrayList<String>();
		
		this.mContactId = null;
		this.mName = null;
		this.mEmail = null;
		// -1 means not set yet. The provider overwrites it from the contacts table, and numbers
		// are queried only when the value is above zero.
		this.mHasPhoneNumber = -1;
		this.mPhoto = null;
	}


	public String getContactId() {
		Log.d(TAG, "getContactId() called");
		return mContactId;
	}

	public String getName() {
		Log.d(TAG, "getName() called");
		return mName;
	}

	public int getHasPhoneNumber() {
		Log.d(TAG, "getHasPhoneNumber() called");
		return mHasPhoneNumber;
	}

	public String getEmail() {
		Log.d(TAG, "getEmail() called");
		// Returns a fixed message rather than mEmail, so whatever setEmail stored is not visible
		// through this getter.
		return "email is not supported yet";
	}

	public Bitmap getPhoto() {
		Log.d(TAG, "getPhoto() called");
		// A contact without a photo keeps a null cache, so each call repeats the provider query.
		if (this.mPhoto == null){
			this.mPhoto = obtainPhotoFromContentResolver(this.mContentResolver);
		}
		
		return mPhoto;
	}


	public void setContactId(String _id) {
		Log.d(TAG, "setContactId() called");
		this.mContactId = _id;
	}

	public void setName(String name) {
		Log.d(TAG, "setName() called");
		this.mName = name;
	}

	public void setHasPhoneNumber(int value) {
		Log.d(TAG, "setHasPhoneNumber() called");
		this.mHasPhoneNumber = value;
	}

	public void setEmail(String emailAddress) {
		Log.d(TAG, "setEmail() called");
		this.mEmail = emailAddress;
	}
	
	private Bitmap obtainPhotoFromContentResolver(ContentResolver contentResolver) {
		Bitmap photo = null; 

    	try {
    		InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
    				contentResolver,
            		ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(this.getContactId())));

    		if (inputStream != null) {
    			// Data that does not decode yields null, and the adapter then shows its fallback
    			// image.
    			photo = BitmapFactory.decodeStream(inputStream);
    			inputStream.close();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

    	return photo;
	}
	
	public boolean containsPhoneNumber(String phoneNumber){
		Log.d(TAG, "containsPhoneNumber() called");
	
		for (int i=0; i< this.mPhoneNumbers.size(); i++){
			String telNum = this.mPhoneNumbers.get(i);

			// compare ignores formatting characters such as spaces and dashes, so "555-0100" and
			// "555 0100" count as the same number.
			if (PhoneNumberUtils.compare(telNum, phoneNumber)){
				return true;
			}
		}
		
		return false;
	}
	
	public boolean addPhoneNumber(String phoneNumber){
		// Returns true only when the number was new and was added; a duplicate returns false and
		// leaves the list unchanged.
		if (!containsPhoneNumber(phoneNumber)){
			return mPhoneNumbers.add(phoneNumber);
		}
		return false;
	}
	
}
