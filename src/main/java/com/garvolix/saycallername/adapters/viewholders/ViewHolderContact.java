/*
 * Holds one list row's name and photo views, so ContactsAdapter looks them up once per inflated
 * row.
 */
package com.garvolix.saycallername.adapters.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderContact {
	private static final String 			TAG = ViewHolderContact.class.getName();
	
	public TextView 	txtName;
	public ImageView 	imgPhoto;
}
