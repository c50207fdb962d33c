/*
 * Fills the Request tab from getrequests.php and accepts a request after a confirm dialog. Each
 * received entry's "user" object is wrapped in a JsonPojoChat and shown through
 * ListViewfollowAdapter. Accepting posts acceptfrdreq.php. On status "1" the row is removed, and
 * ChatFragment.getChatFriendData is called so the Chat tab reloads. A shared post helper builds
 * both requests, and both responses and network errors end in showRequests so the empty text stays
 * current.
 */
package com.syritro.crushify.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.R;
import com.syritro.crushify.ui.ListViewfollowAdapter;
import com.syritro.crushify.utils.JsonPojoChat;
import com.syritro.crushify.utils.MCrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Request tab: the friend requests this user received. Tapping one asks to accept it.
 */
public class FriendFragment extends Fragment {

    /**
     * Shared by reference with the adapter; edits here show once showRequests calls
     * notifyDataSetChanged.
     */
    List<JsonPojoChat> requests = new ArrayList<>();
    ListViewfollowAdapter listViewAdapter;
    TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        // The ListView is published in AppClass.listViewReq for other code to reach.
        AppClass.listViewReq = rootView.findViewById(R.id.listvirew);
        emptyView = rootView.findViewById(R.id.empty_tv);
        listViewAdapter = new ListViewfollowAdapter(AppClass.context, requests);
        AppClass.listViewReq.setAdapter(listViewAdapter);
        AppClass.listViewReq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Friend Request")
                        .setMessage("Do you want to accept this friend request?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                accept(requests.get(position));
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();
            }
        });
        // The user's own id goes out as myid.
        post("getrequests.php", AppClass.userid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // This response is decrypted before parsing; the accept response below is not.
                    JSONObject jsonObject = new JSONObject(new String(new MCrypt().decrypt(response.trim())));
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        JSONArray info = jsonObject.getJSONArray("info");
                        for (int i = 0; i < info.length(); i++) {
                            JsonPojoChat row = new JsonPojoChat();
                            // The adapter reads "photourl", "name" and "location" from this "user"
                            // object, and accept reads its "id".
                            row.setJsonObject(info.getJSONObject(i).getJSONObject("user"));
                            requests.add(row);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called after a success or a parse failure alike, so the empty text matches the
                // list.
                showRequests();
            }
        });
        return rootView;
    }

    private void showRequests() {
        listViewAdapter.notifyDataSetChanged();
        emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void accept(final JsonPojoChat request) {
        try {
            // A row without "id" throws before any request is sent, and the exception is only
            // printed.
            post("acceptfrdreq.php", request.getJsonObject().getString("id"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if (new JSONObject(response.trim()).getString("status").equalsIgnoreCase("1")) {
                            // Removed by reference, so it is the same row even if the list has
                            // shifted since the tap.
                            requests.remove(request);
                            showRequests();
                            // Reloads the chat list so the new friend appears there.
                            ChatFragment.getChatFriendData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Posts to the backend: getrequests.php with myid, acceptfrdreq.php with frd1 (me) and frd2. */
    private void post(final String endpoint, final String otherId, Response.Listener<String> listener) {
        // Both endpoints share the base URL, the retry policy and the error path. Only the form
        // fields differ, chosen by the endpoint name.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/WebServices/Crushify/" + endpoint, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network error the empty text is refreshed for the current list.
                showRequests();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    MCrypt mCrypt = new MCrypt();
                    // Any endpoint other than getrequests.php gets the frd1/frd2 form, with the
                    // user's own id as frd1.
                    if (endpoint.equals("getrequests.php")) {
                        params.put("myid", MCrypt.bytesToHex(mCrypt.encrypt(otherId)));
                    } else {
                        params.put("frd1", MCrypt.bytesToHex(mCrypt.encrypt(AppClass.userid)));
                        params.put("frd2", MCrypt.bytesToHex(mCrypt.encrypt(otherId)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // 50-second timeout with one retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);
    }
}
