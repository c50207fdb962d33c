/*
 * Turns a list of JsonPojoChat into chat_cell rows showing a photo, a name and a location from
 * each wrapped JSON object. The list is held by reference, so callers change it and then call
 * notifyDataSetChanged.
 */
package com.syritro.crushify.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syritro.crushify.R;
import com.syritro.crushify.utils.JsonPojoChat;

import java.util.List;

/**
 * Rows of photo, name and location for a list of users: a user's followers, or the friend
 * requests one received.
 */
public class ListViewfollowAdapter extends BaseAdapter {

	Activity context;
	List<JsonPojoChat> users;

	public ListViewfollowAdapter(Activity context, List<JsonPojoChat> items) {
		super();
		this.users = items;
		this.context = context;
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		// Every row returns 0, so these ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View rowview, ViewGroup parent) {
		// A recycled row is reused; only a new one is inflated.
		if (rowview == null) {
			rowview = context.getLayoutInflater().inflate(R.layout.chat_cell, null);
		}
		SimpleDraweeView photoimg = rowview.findViewById(R.id.my_image_view);
		try {
			// The placeholder is set first so a recycled row does not keep the previous user's
			// photo while the new one loads.
			photoimg.setImageResource(R.mipmap.dummy_avtar);
			photoimg.setImageURI(Uri.parse(users.get(position).getJsonObject().getString("photourl")));
			((TextView) rowview.findViewById(R.id.nametv)).setText(users.get(position).getJsonObject().getString("name"));
			((TextView) rowview.findViewById(R.id.locatv)).setText(users.get(position).getJsonObject().getString("location"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowview;
	}
}
