/*
 * Shows chat users as rows with photo, name and location, and sets a new-message icon when the
 * entry's status is "1". The constructor keeps the caller's list as the displayed list and copies
 * its entries into search_user. filter rebuilds the displayed list from that copy, so entries
 * added to the caller's list after construction are not seen by filter.
 */
package com.syritro.crushify.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syritro.crushify.R;
import com.syritro.crushify.utils.JsonPojoChat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ListViewChatAdapter extends BaseAdapter {

	Activity context;
	List<JsonPojoChat> users;
	public List<JsonPojoChat> search_user;
	
	public ListViewChatAdapter(Activity context, List<JsonPojoChat> items) {
		super();
		this.users = items;
		this.context = context;
		search_user = new ArrayList<JsonPojoChat>();
		search_user.addAll(items);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		SimpleDraweeView photoimg;
		ImageView newmsg;
		TextView user_name,user_location;
	}

	public View getView(final int position, View rowview, final ViewGroup parent) {

		ViewHolder holder = null;
		LayoutInflater inflater = context.getLayoutInflater();
		// A fresh row is inflated on every call and the recycled view is ignored, so a new-message
		// icon set for one user cannot carry over to another.
		rowview = inflater.inflate(R.layout.chat_cell, null);
		holder = new ViewHolder();
		
		holder.photoimg = rowview.findViewById(R.id.my_image_view);
		holder.user_name = rowview.findViewById(R.id.nametv);
		holder.user_location = rowview.findViewById(R.id.locatv);
		holder.newmsg = rowview.findViewById(R.id.reqstatusiv);
		
		rowview.setTag(holder);
		holder.photoimg.setImageResource(R.mipmap.dummy_avtar);
		
		holder.photoimg.setTag(position);
		holder.newmsg.setTag(position);
		
		int positionitem = Integer.parseInt(holder.photoimg.getTag().toString());
		try
		{
		holder.photoimg.setImageURI(Uri.parse(users.get(positionitem).getJsonObject().optString("photourl")));
		holder.user_name.setText(users.get(positionitem).getJsonObject().getString("name"));
		holder.user_location.setText(users.get(positionitem).getJsonObject().getString("location"));
			// Only status "1" changes the icon; any other value keeps the layout's default image.
			if(users.get(positionitem).getStatus().equalsIgnoreCase("1"))
			{
				holder.newmsg.setImageResource(R.drawable.ic_new_msg);
			}
		}catch(JSONException ex)
		{
			ex.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rowview;
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	
	// Shows only the users whose name contains the given text
	public void filter(String charText) {
		// The text and each name are lowercased with the same locale, so matching ignores case;
		// for example, "lee" matches "Ashlee".
		charText = charText.toLowerCase(Locale.getDefault());
		// This empties the caller's list too, since users is that same list.
		users.clear();
		// Empty text restores every entry from the snapshot.
		if (charText.length() == 0) {
			users.addAll(search_user);
		} else {
			for (JsonPojoChat user : search_user) {
				try {
					if (user.getJsonObject().getString("name").toLowerCase(Locale.getDefault()).contains(charText)) {
						users.add(user);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		notifyDataSetChanged();
	}
}
