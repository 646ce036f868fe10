/*
 * Gives short aliases to the ContactsContract URIs and column names for the contacts, phone and
 * email tables, so query code such as SCNContactsProvider names its tables and columns in one
 * place.
 */
package com.garvolix.saycallername.contacts;

import android.net.Uri;
import android.provider.ContactsContract;

public class SCNTypes {
	
    /**
     * Contacts Table
     */
    public static final Uri    CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * The contact row id, which phone and email rows reference through their CONTACT_ID columns.
     */
    public static final String CONTACTS_UNDERSCORE_ID = ContactsContract.Contacts._ID;
    public static final String CONTACTS_DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    public static final String CONTACTS_HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;


    /**
     * Phone Table
     */
    public static final Uri    PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Join column: a phone row belongs to the contact whose _ID equals this value.
     */
    public static final String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    public static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;


    /**
     * Email Table
     */
    public static final Uri    EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    public static final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    /**
     * For email rows, the generic DATA column holds the address itself.
     */
    public static final String EMAIL_ADDRESS = ContactsContract.CommonDataKinds.Email.DATA;

}
