/*
 * Shows a list of user JSON objects as rows with photo, name and location, and lets the user send
 * a friend request from a row's status icon. Tapping the icon asks for confirmation, and on "Yes"
 * sendRequest posts the current user's id and the row user's id, each encrypted with MCrypt and
 * hex-encoded, to the server. When the reply's status is "1", the user is removed from the list,
 * or FindFragment clears the whole list if it was the last one. After that, sendMessage pushes a
 * notification to that user's decrypted player id. The request queue, the list view and the
 * current user's id and name all come from static fields on AppClass.
 */
package com.syritro.crushify.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.R;
import com.syritro.crushify.fragments.FindFragment;
import com.syritro.crushify.utils.MCrypt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter {

	Activity context;
	/**
	 * This is the caller's own list, not a copy, so removals made here also change it.
	 */
	List<JSONObject> users;
	View list_row;
	
	public ListViewAdapter(Activity context, List<JSONObject> items) {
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

	/**
	 * Every row reports id 0, so rows are told apart by position only.
	 */
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		SimpleDraweeView photoimg;
		ImageView statusimg;
		TextView user_name, user_location;
	}

	public View getView(final int position, View rowview, final ViewGroup parent) {

		ViewHolder holder = null;
		LayoutInflater inflater = context.getLayoutInflater();

		// A row is inflated only when the list hands in no recycled view. A recycled row carries
		// its ViewHolder in its tag, so the findViewById lookups run once per row view.
		if (rowview == null) {
			rowview = inflater.inflate(R.layout.find_cell, null);

			holder = new ViewHolder();

			holder.photoimg = rowview.findViewById(R.id.my_image_view);
			holder.statusimg = rowview.findViewById(R.id.reqstatusiv);
			holder.user_name = rowview.findViewById(R.id.nametv);
			holder.user_location = rowview.findViewById(R.id.locatv);
			rowview.setTag(holder);

		} else {
			holder = (ViewHolder) rowview.getTag();
			
		}

		try {
			// The placeholder avatar is set first so that a recycled row does not keep showing the
			// previous user's photo while the new URI loads.
			holder.photoimg.setImageResource(R.mipmap.dummy_avtar);
			// The position is stored on the icon so the click handler reads, at click time, the
			// position this possibly recycled view was last bound to.
			holder.statusimg.setTag(position);
			int positionitem = Integer.parseInt(holder.statusimg.getTag().toString());
			// optString yields an empty string when photourl is absent. getString for name and
			// location throws instead, and the catch below then skips the rest of the binding,
			// including the click listener.
			holder.photoimg.setImageURI(Uri.parse(users.get(positionitem).optString("photourl")));
			holder.user_name.setText(users.get(positionitem).getString("name"));
			holder.user_location.setText(users.get(positionitem).getString("location"));			
			final ViewHolder finalHolder = holder;
			// Each bind replaces the icon's previous listener, so a recycled row never keeps an
			// old user's handler.
			holder.statusimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle("Add Friend?");
					builder.setMessage("Do you want to add that person as friend ?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							try {
								String tag = finalHolder.statusimg.getTag().toString();
								String friendId = users.get(Integer.parseInt(tag)).getString("id");
								String gcmid = users.get(Integer.parseInt(tag)).getString("gcmid");
								// parent is passed on so the reply handler can find this row's
								// child view.
								sendRequest(tag,friendId,gcmid,parent);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowview;
	}


	/**
	 * The tag is the row position as a string. The request and notification start only after the
	 * confirmation dialog, and the list is changed only once the server reports success.
	 */
	public void sendRequest(final String tag, final String friendId, final String gcmid, final ViewGroup parent) {
		// The row is found again by its user when the answer comes, as rows above it may have gone.
		final JSONObject user = users.get(Integer.parseInt(tag));
		Response.Listener<String> responseListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// The body is trimmed before parsing so surrounding whitespace does not make
					// it invalid JSON.
					JSONObject jsonResponse = new JSONObject(response.trim());
					Log.e("rep frd", ">> " + response);
					// A missing status key throws here, and the catch shows the same "not sent"
					// dialog as a status other than "1".
					boolean success = jsonResponse.getString("status").equalsIgnoreCase("1");

					if (success) {
						int index = users.indexOf(user);
						// This converts the list index to an index among visible children. For
						// example, index 12 with first visible position 10 gives child 2.
						int p = index - AppClass.listView.getFirstVisiblePosition();
						removeListItem(parent.getChildAt(p),index);
						// The notification is sent only after the server has confirmed the
						// request.
						sendMessage(AppClass.name+" sent you friend request.", gcmid);
					} else {
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
						builder.setTitle("Error");
						builder.setMessage("Friend request not sent!");
						builder.setCancelable(false);
						builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						androidx.appcompat.app.AlertDialog dialog1 = builder.create();
						dialog1.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
					builder.setTitle("Error");
					builder.setMessage("Friend request not sent!");
					builder.setCancelable(false);
					builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					androidx.appcompat.app.AlertDialog dialog1 = builder.create();
					dialog1.show();
				}

			}
		};

		// Volley calls this on network failures, timeouts and error HTTP responses, so all of them
		// get the same connection message.
		Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
				builder.setTitle("Error");
				builder.setMessage("Unable to connect with server, please check your internet connection.");
				builder.setCancelable(false);
				builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				androidx.appcompat.app.AlertDialog dialog1 = builder.create();
				dialog1.show();
			}
		};
		// getParams and getHeaders each encrypt both ids separately and send the same frd1/frd2
		// pair. If encryption throws, the exception is only printed and the request still goes
		// out.
		StringRequest sendRequest = new StringRequest(Request.Method.POST, "https://server.example/WebServices/Crushify/sendfrdreq.php", responseListener, responseErrorListener) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<>();
				String encryptedid = "";
				String encryptedfrdid = "";
				try {
					MCrypt mcrypt = new MCrypt();
					encryptedid = MCrypt.bytesToHex(mcrypt.encrypt(AppClass.userid));
					encryptedfrdid = MCrypt.bytesToHex(mcrypt.encrypt(friendId));
				} catch (Exception e) {
					e.printStackTrace();
				}

				param.put("frd1", encryptedid);
				param.put("frd2", encryptedfrdid);
				return param;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();

				String encryptedid = "";
				String encryptedfrdid = "";
				try {
					MCrypt mcrypt = new MCrypt();
					encryptedid = MCrypt.bytesToHex(mcrypt.encrypt(AppClass.userid));
					encryptedfrdid = MCrypt.bytesToHex(mcrypt.encrypt(friendId));
				} catch (Exception e) {
					e.printStackTrace();
				}
				headers.put("frd1", encryptedid);
				headers.put("frd2", encryptedfrdid);
				headers.put("Content-Type", "application/x-www-form-urlencoded");
				return headers;
			}
		};
		// The timeout is 50000 ms with one retry, and the retry's timeout grows by the default
		// backoff multiplier.
		sendRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppClass.requestQueue.add(sendRequest);

	}

	/**
	 * With one user left, FindFragment clears the list instead of removing the entry. Either way
	 * showMyDialog is called afterwards.
	 */
	protected void removeListItem(View view, int index) {
		if (users.size() == 1) {
			FindFragment.clearListView();
			FindFragment.showMyDialog();
		} else {
			users.remove(index);
			// The list must be told about the removal, or it would keep drawing the old row count.
			notifyDataSetChanged();
			FindFragment.showMyDialog();
		}
	}		
	    
	/**
	 * This posts a push notification whose contents.en field is itself a JSON string holding the
	 * text under "me" and the type "FRD" under "at". The only recipient is the player id decrypted
	 * from gcmid. Replies and failures are only logged.
	 */
	private void sendMessage(String message, String gcmid) {
			Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					Log.e("SENT MSG", "SUCCESS " + response);
				}
			};

			Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("SENT MSG", "FAILED");
				}
			};
			
			JSONObject object = null;
			JSONObject msgobj = null;
			String messages = "";
			try {
				
				msgobj = new JSONObject();
				msgobj.put("me", message);
				msgobj.put("at", "FRD");
				messages = msgobj.toString();

				object = new JSONObject();
				object.put("app_id", "YOUR_ONESIGNAL_APP_ID");
				JSONArray playerIds = new JSONArray();
				MCrypt mcrypt = new MCrypt();
				try {
					// If decryption throws, playerIds stays empty and the request is still sent.
					playerIds.put(new String(mcrypt.decrypt(gcmid)));
				} catch (Exception e) {
					e.printStackTrace();
				} 
				object.put("include_player_ids", playerIds);
				JSONObject notifmsg = new JSONObject();
				notifmsg.put("en", messages);
				object.put("contents", notifmsg);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://onesignal.com/api/v1/notifications", object, responseListener, responseErrorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					// Only Content-Type is set, and JsonObjectRequest sends the object as a JSON
					// body.
					params.put("Content-Type", "application/json; charset=UTF-8");
					return params;
				}   
			};
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
			1,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			AppClass.requestQueue.add(jsonObjectRequest);
		}
}
