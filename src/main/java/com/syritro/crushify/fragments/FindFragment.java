/*
 * Fills the Find tab's list with users from findusers.php. The request carries the encrypted user
 * id and the WORLD preference, which defaults to "1". The list, its adapter and the empty-state
 * view are static. That lets clearListView and showMyDialog be called without the fragment
 * instance, and each onCreateView replaces all three.
 */
package com.syritro.crushify.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.syritro.crushify.ui.ListViewAdapter;
import com.syritro.crushify.utils.MCrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Find tab: people the server offers this user (not friends, not already asked, fitting the
 * user's interest; only the user's own location unless WORLD is "1"), each with an add button.
 */
public class FindFragment extends Fragment {

    /**
     * Shared by reference with the adapter, so adding to it and calling notifyDataSetChanged
     * updates the rows.
     */
    static List<JSONObject> users = new ArrayList<>();
    static ListViewAdapter listViewAdapter;
    static TextView emptyView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment, container, false);
        // The ListView is published in AppClass.listView for other code to reach.
        AppClass.listView = rootView.findViewById(R.id.listvirew);
        emptyView = rootView.findViewById(R.id.empty_tv);
        // A fresh list on each view creation keeps a new response from being appended after rows
        // from an earlier view.
        users = new ArrayList<>();
        listViewAdapter = new ListViewAdapter(AppClass.context, users);
        AppClass.listView.setAdapter(listViewAdapter);
        getFindData();
        return rootView;
    }

    private void getFindData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/WebServices/Crushify/findusers.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(new MCrypt().decrypt(response.trim())));
                    JSONArray info = jsonObject.getJSONArray("info");
                    // Each entry of "info" is appended. If decryption or parsing fails partway,
                    // the rows added so far remain.
                    for (int i = 0; i < info.length(); i++) {
                        users.add(info.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after a parse error too, so the empty text still reflects whatever rows
                // were added.
                listViewAdapter.notifyDataSetChanged();
                emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network error shows the empty text even if older rows are still listed.
                emptyView.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("myid", MCrypt.bytesToHex(new MCrypt().encrypt(AppClass.userid)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "1" is used when the preference has never been set.
                params.put("world", AppClass.preferences.getString("WORLD", "1"));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);
    }

    /** Called when the last row went: the list is empty now. */
    public static void clearListView() {
        // Acts on the newest view, because the fields are static and each onCreateView replaces
        // them.
        users.clear();
        listViewAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.VISIBLE);
    }

    /** Tells the user the friend request was sent. */
    public static void showMyDialog() {
        // Built on AppClass.context, which is the activity most recently stored there.
        new AlertDialog.Builder(AppClass.context)
                .setTitle("Success")
                .setMessage("Friend request sent!")
                .setPositiveButton("Okay", null)
                .create().show();
    }
}
