/*
 * Shows a friend's profile in the layout of the Profile tab, with its edit controls hidden. The
 * fields are read from the "JSON" extra, and the age is worked out from its "dob". Two POSTs go
 * through a shared post helper. getfriendcount.php fills the friend count, which opens
 * FollowersActivity when tapped. unfriend.php, sent after a confirm dialog, flags
 * AppClass.isFrdRemoved and closes the screen when it succeeds.
 */
package com.syritro.crushify;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.syritro.crushify.utils.MCrypt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A friend's profile, opened from a chat with the friend's user object as extra "JSON" and the
 * last seen time as "SEEN": the profile layout without its edit controls, the friend count that
 * opens the friend's followers, and Unfriend.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Parsed from the "JSON" extra in onCreate. The follower click and both requests read from it,
     * including its "id".
     */
    JSONObject user;
    TextView followTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_fragment);
        // Sets the shared isProfile flag in AppClass when this screen opens; nothing here clears
        // it.
        AppClass.isProfile = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout is shared with the user's own profile, so its edit controls are hidden for a
        // friend.
        for (int id : new int[]{R.id.editjob, R.id.editabout, R.id.editIntrest}) {
            findViewById(id).setVisibility(View.GONE);
        }
        followTv = findViewById(R.id.follow_tv_2);
        try {
            // Every field is filled inside one try. A missing key stops all the fields after it,
            // and those views keep their layout defaults.
            user = new JSONObject(getIntent().getStringExtra("JSON"));
            getSupportActionBar().setTitle(user.getString("name"));
            ((SimpleDraweeView) findViewById(R.id.my_image_view2)).setImageURI(Uri.parse(user.getString("photourl")));
            ((TextView) findViewById(R.id.username_tv)).setText(user.getString("name"));
            ((TextView) findViewById(R.id.location_tv)).setText(user.getString("location"));
            ((TextView) findViewById(R.id.job_tv)).setText(user.getString("job"));
            TextView about = findViewById(R.id.about_tv);
            about.setTypeface(Typeface.createFromAsset(getAssets(), "misolight.otf"));
            about.setText(user.getString("about"));
            // Index 0 is unused. Interest values 1, 2 and 3 give Male, Female and "Male or
            // Female", the same codes that UserValidationActivity sends.
            String[] lookingFor = {"", "Male", "Female", "Male or Female"};
            ((TextView) findViewById(R.id.interst_tv)).setText(lookingFor[Integer.parseInt(user.getString("interest"))]);
            Calendar dob = Calendar.getInstance();
            // "dd-MMM-yyyy" matches the format written at sign-up. A string in any other form
            // throws, and the age is then left unset.
            dob.setTime(new SimpleDateFormat("dd-MMM-yyyy").parse(user.getString("dob")));
            Calendar today = Calendar.getInstance();
            // Subtracts the years, then one more if this year's birthday has not come yet.
            // Example: dob 15 March, today 10 March in a year 25 years later gives 25, and since
            // 10 < 15 in the same month it becomes 24.
            int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                    || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            ((TextView) findViewById(R.id.age_tv)).setText(age + (user.getString("gender").equals("1") ? ", Male" : ", Female"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView seen = findViewById(R.id.seen_tv);
        // The extra is appended as it is; if it is absent, string concatenation shows "null".
        seen.setText("Last seen: " + getIntent().getStringExtra("SEEN"));
        seen.setVisibility(View.VISIBLE);

        followTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, FollowersActivity.class);
                // Passes the friend's whole user object on as "json".
                intent.putExtra("json", user.toString());
                startActivity(intent);
            }
        });

        View unfriend = findViewById(R.id.unfriend_btn);
        unfriend.setVisibility(View.VISIBLE);
        unfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ProfileActivity.this)
                        .setTitle("Unfriend")
                        .setMessage("Do you want to remove this friend?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The unfriend request is sent only after Yes is tapped.
                                unfriend();
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();
            }
        });

        // Fills the friend count as soon as the screen opens. A network error is only printed, and
        // followTv keeps its layout text.
        post("getfriendcount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects a plain, unencrypted body shaped as {"info":{"count":...}}.
                    followTv.setText(new JSONObject(response.trim()).getJSONObject("info").getString("count"));
                } catch (Exception e) {
                    e.printStackTrace();
                    followTv.setText("Error");
                }
            }
        });
    }

    /**
     * On status "1" this sets AppClass.isFrdRemoved for other screens to read, then closes. Any
     * other status, or a parse error, keeps the screen open with no message.
     */
    private void unfriend() {
        post("unfriend.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (new JSONObject(response.trim()).getString("status").equalsIgnoreCase("1")) {
                        AppClass.isFrdRemoved = true;
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** getfriendcount.php with the friend's id as myid; unfriend.php with frd1 (me) and frd2 (them). */
    private void post(final String endpoint, Response.Listener<String> listener) {
        // Both endpoints share the base URL, the error handling and the retry policy. Only the
        // form fields differ, chosen by the endpoint name.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/WebServices/Crushify/" + endpoint, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try {
                    MCrypt mCrypt = new MCrypt();
                    // The friend's encrypted id is sent as myid to getfriendcount.php and as frd2
                    // to unfriend.php. If encryption throws, the request goes out with no fields.
                    String them = MCrypt.bytesToHex(mCrypt.encrypt(user.getString("id")));
                    // Any endpoint other than unfriend.php gets the myid form.
                    if (endpoint.equals("unfriend.php")) {
                        params.put("frd1", MCrypt.bytesToHex(mCrypt.encrypt(AppClass.userid)));
                        params.put("frd2", them);
                    } else {
                        params.put("myid", them);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
