/*
 * Binds a list of SCNContact objects to list rows that show each contact's name and photo. The
 * list widget calls getCount and getView. getView inflates a row only when no recycled view is
 * offered, and it caches that row's text and image views in a ViewHolderContact stored as the
 * view's tag, so recycled rows skip the lookups. Photos come from SCNContact.getPhoto, which loads
 * on demand, so binding a row may query the contacts provider.
 */
package com.garvolix.saycallername.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolix.saycallername.R;
import com.garvolix.saycallername.adapters.viewholders.ViewHolderContact;
import com.garvolix.saycallername.contacts.SCNContact;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter{
	private static final String 			TAG = ContactsAdapter.class.getName();
	
	private Context 					mContext;
	/**
	 * The constructor replaces this empty list with the caller's list by reference, so a null
	 * argument makes getCount throw.
	 */
	private ArrayList<SCNContact> 				mContacts = new ArrayList<SCNContact>();
	private LayoutInflater 				mInflater;


	public ContactsAdapter(Context ctx, ArrayList<SCNContact> contacts) {
		Log.d(TAG, "constructor() called");
		this.mContext = ctx;
		this.mContacts = contacts;
		this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		Log.d(TAG, "getCount() called");
		return mContacts.size();
	}

	public Object getItem(int position) {
		Log.d(TAG, "getItem() called");
		return mContacts.get(position);
	}

	public long getItemId(int position) {
		Log.d(TAG, "getItemId() called");
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView() called");

		// This fresh holder is used only when a row is inflated; for a recycled row it is replaced
		// by the holder kept in the view's tag.
		ViewHolderContact viewHolderContact = new ViewHolderContact();
		
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.list_item_contact, parent, false);
            
            viewHolderContact.txtName = (TextView) convertView.findViewById(R.id.textView_listItemContact_contentContainer_name);
            viewHolderContact.imgPhoto = (ImageView) convertView.findViewById(R.id.imageView_listItemContact_contentContainer_photo);

            // Storing the holder as the tag is what lets the else branch find the views again
            // without findViewById.
            convertView.setTag(viewHolderContact);
        } else {
        	viewHolderContact = (ViewHolderContact)convertView.getTag();
        }
        
        SCNContact scnContact = this.mContacts.get(position);
        
        // For a null entry the view is returned untouched, so a recycled row keeps whatever it
        // showed before.
        if (scnContact != null){
        	// An empty or null name is set to "" explicitly, because a recycled row would
        	// otherwise keep the previous contact's name.
        	if(!TextUtils.isEmpty(scnContact.getName()))
        		viewHolderContact.txtName.setText(scnContact.getName());
        	else
        		viewHolderContact.txtName.setText("");
        	
        	Bitmap contactPhoto = scnContact.getPhoto();
        	
        	if (contactPhoto!= null){
        		viewHolderContact.imgPhoto.setImageBitmap(contactPhoto);
        	} else {
        		// The fallback drawable is set whenever there is no photo or it did not decode,
        		// which also clears a recycled row's earlier photo.
        		viewHolderContact.imgPhoto.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_photo));
        	}
        }
        
		return convertView;
	}
}
