/*
 * Serves contact rows from a static list. install() replaces the list and registers this provider
 * for the contacts authority, and query() builds a cursor from the list according to the URI. The
 * Contacts URI returns every contact with a has-number flag. The Phone URI returns the numbers of
 * the contact whose id is the first selection argument. Any other URI gets an empty photo cursor.
 */
package com.garvolix.saycallername;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's contacts: a provider for the contacts authority that answers the Contacts and Phone
 * queries SCNContactsProvider makes. Each contact is {id, name, number}; a null number means the
 * contact has none.
 */
public class ContactsStandIn extends ContentProvider {
    /**
     * Static so that the instance Robolectric creates reads what install() stored. install()
     * clears the list first, so each call sets the whole list.
     */
    private static final List<String[]> CONTACTS = new ArrayList<>();

    public static void install(String[]... contacts) {
        CONTACTS.clear();
        CONTACTS.addAll(Arrays.asList(contacts));
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] c : CONTACTS) {
                // HAS_PHONE_NUMBER is "1" or "0" depending only on whether a number was given.
                cursor.addRow(new Object[]{c[0], c[1], c[2] == null ? "0" : "1"});
            }
            return cursor;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] c : CONTACTS) {
                // The selection string is ignored and only selectionArgs[0] is compared with the
                // id, so a Phone query must pass the contact id as its first selection argument.
                if (c[0].equals(selectionArgs[0]) && c[2] != null) {
                    cursor.addRow(new Object[]{c[0], c[2]});
                }
            }
            return cursor;
        }
        // photos: none
        return new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
