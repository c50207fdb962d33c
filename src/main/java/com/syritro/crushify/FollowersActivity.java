/*
 * Takes a user as a JSON string from the "json" intent extra and lists that user's followers.
 * getFollowData POSTs the user's id, encrypted and hex-encoded, decrypts the reply and turns each
 * "user" object in "info" into a JsonPojoChat row for ListViewfollowAdapter. A failed status, an
 * empty array, a parse error or a network error shows the placeholder layout instead.
 * Pull-to-refresh runs the same load again, and a successful load rewrites the action-bar title
 * with the follower count. Tapping a row only shows a dialog.
 */
package com.syritro.crushify;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.syritro.crushify.ui.ListViewfollowAdapter;
import com.syritro.crushify.utils.JsonPojoChat;
import com.syritro.crushify.utils.MCrypt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the followers of the user passed in as the "json" extra.
 */
public class FollowersActivity extends AppCompatActivity {
    /**
     * The list that shows followers. It becomes visible only after a load succeeds.
     */
    ListView followlist;
    KProgressHUD kProgressHUD;
    List<JsonPojoChat> followers;
    ListViewfollowAdapter listViewAdapter;
    /**
     * The user passed in through the "json" extra. It supplies the name for the title and the id
     * sent with each request.
     */
    JSONObject jsonObject;
    SwipeRefreshLayout swipe;
    /**
     * Placeholder shown whenever there is nothing to list or the load failed.
     */
    RelativeLayout emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        followlist = findViewById(R.id.listvirew);
        swipe=findViewById(R.id.swiperefresh);
        emptyLayout=findViewById(R.id.rootreq);

        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A refresh repeats the full load, including the progress indicator.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFollowData();
            }
        });
        try {
            // If parsing throws JSONException, jsonObject stays null. getParams and getHeaders
            // then catch the failure and send an empty "myid".
            jsonObject = new JSONObject(getIntent().getStringExtra("json"));
            getSupportActionBar().setTitle(jsonObject.getString("name") + " Followers");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getFollowData();

        // Every row shows the same permission dialog, whatever its position.
        followlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(FollowersActivity.this);
                builder.setTitle("Alert");
                builder.setMessage("You don't have permission to view friends of a friend's profile!");
                builder.setCancelable(false);
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        });
    }


    private void getFollowData(){
        try {
            // A new indicator is created for each load. Because refreshes reassign this field,
            // callbacks dismiss whichever one is current.
            kProgressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Loading...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f).show();

            if (followers != null) {
                followers.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each load builds a fresh list, which onResponse hands to a new adapter.
        followers = new ArrayList<>();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.backend.example/WebServices/Crushify/getfriends.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Stops the swipe spinner whether or not the load was started by a swipe.
                    swipe.setRefreshing(false);
                    kProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    MCrypt mCrypt = new MCrypt();
                    // The response is trimmed, decrypted, converted with the default charset and
                    // then logged.
                    String jsonData = new String(mCrypt.decrypt(response.trim()));
                    Log.e("Chat Response Decrypted", ">> " + jsonData);
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The placeholder is hidden as soon as the status is "1", before checking
                    // whether "info" has any entries.
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        emptyLayout.setVisibility(View.GONE);

                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        // An empty "info" array is treated the same as a failed status: the
                        // placeholder layout is shown instead of the list.
                        if (jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JsonPojoChat follower = new JsonPojoChat();
                                // Each entry must contain a "user" object. If any entry lacks one,
                                // the exception is caught below and the placeholder is shown
                                // instead of a partial list.
                                follower.setJsonObject(jsonArray.getJSONObject(i).getJSONObject("user"));
                                followers.add(follower);

                            }

                            // The adapter is built with AppClass.context rather than this
                            // activity.
                            listViewAdapter = new ListViewfollowAdapter(AppClass.context, followers);
                            followlist.setAdapter(listViewAdapter);
                            followlist.setVisibility(View.VISIBLE);

                            // The count comes from the array length, which equals the number of
                            // rows added.
                            setFollowersTitle(jsonArray.length());

                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            // On a network or HTTP error, the placeholder is shown and both loading indicators are
            // cleared.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                emptyLayout.setVisibility(View.VISIBLE);
                swipe.setRefreshing(false);
                kProgressHUD.dismiss();

            }
        }) {
            // The shown user's id is encrypted and hex-encoded, then sent as "myid". getHeaders
            // sends the same value as a header too.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                MCrypt mCrypt = new MCrypt();
                String myId = "";
                try {
                    myId = MCrypt.bytesToHex(mCrypt.encrypt(jsonObject.getString("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("myid", myId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                MCrypt mCrypt = new MCrypt();
                String myId = "";
                try {
                    myId = MCrypt.bytesToHex(mCrypt.encrypt(jsonObject.getString("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("myid", myId);


                return params;
            }
        };
        // Up to 50000 ms per attempt, with one retry and the default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppClass.requestQueue.add(stringRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar back arrow closes the activity, and the item is still passed to super.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Shortens the name to fit the title. Example with 3 followers: "Abcdefghi Xyz" has a
     * 9-character first word, so it becomes the first 7 characters plus "..", giving "Abcdefg..
     * Followers(3)". "Abc Def" keeps its first word, giving "Abc Followers(3)". A name with no
     * space, such as "Abc", is cut to at most 6 characters and always gets "..", giving "Abc..
     * Followers(3)".
     */
    private void setFollowersTitle(int size )
    {
        try {
            String name = jsonObject.getString("name");

            if (name.contains(" ")) {
                String[] words = name.split(" ");
                String title = words[0];
                if (title.length() > 8) {
                    title = name.substring(0, Math.min(name.length(), 7)) + "..";
                }
                getSupportActionBar().setTitle(title + " Followers(" + size + ")");

            } else {
                getSupportActionBar().setTitle(name.substring(0, Math.min(name.length(), 6)) + ".." + " Followers(" + size + ")");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
