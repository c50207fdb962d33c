/*
 * Registers a new user through steps the user drives. Google sign-in puts the name, email and
 * photo into AppClass. The date picker writes the birth date to AppClass.string_Date. Register
 * checks these, reads the radio groups and the location into AppClass, waits for OneSignal's
 * player id, and posts everything to register.php. On success the returned user goes through
 * AgreementActivity.loadUser, the encrypted email is saved as "EMAILEN", and HomeActivity replaces
 * this screen. Most of the state lives in static AppClass fields, not in the activity.
 */
package com.syritro.crushify;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.onesignal.OneSignal;
import com.syritro.crushify.utils.MCrypt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up of a new user: Google sign-in gives name, email and photo; the form adds date of birth,
 * gender, interest and location; Register creates the user on the server with this device's push
 * player id and opens the home screen.
 */
public class UserValidationActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the sign-in result.
     */
    static final int RC_SIGN_IN = 9001;

    TextView nameTv;
    RadioGroup genderGroup, interestGroup;
    EditText locationEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_validation);
        getSupportActionBar().setTitle("Create your profile");

        // Stored in AppClass so that the sign-in result and the date callback can reach these
        // views. The placeholder shows until a Google photo arrives.
        AppClass.photo_profile = findViewById(R.id.photo_profile);
        AppClass.photo_profile.setImageResource(R.mipmap.dummy_avtar);
        AppClass.date_sel_tv = findViewById(R.id.date_sel_tv);
        nameTv = findViewById(R.id.name_tv);
        genderGroup = findViewById(R.id.gender_group);
        interestGroup = findViewById(R.id.interest_group);
        locationEt = findViewById(R.id.location_et);

        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under RC_SIGN_IN.
                startActivityForResult(GoogleSignIn.getSignInIntent(), RC_SIGN_IN);
            }
        });

        AppClass.date_sel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // The picker opens on today's month and day, twenty years back.
                new DatePickerDialog(UserValidationActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(year, month, day);
                        // "dd-MMM-yyyy" is the format ProfileActivity parses back. The month name
                        // follows the device's default locale.
                        AppClass.string_Date = new SimpleDateFormat("dd-MMM-yyyy").format(picked.getTime());
                        AppClass.date_sel_tv.setText(AppClass.string_Date);
                    }
                }, c.get(Calendar.YEAR) - 20, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: sign-in first, then the date. string_Date still equal
                // to "Select Date" counts as no date picked.
                if (AppClass.account == null) {
                    Toast.makeText(UserValidationActivity.this, "Please sign in with Google first", Toast.LENGTH_LONG).show();
                } else if (AppClass.string_Date.equalsIgnoreCase("Select Date")) {
                    Toast.makeText(UserValidationActivity.this, "Please select your date of birth", Toast.LENGTH_LONG).show();
                } else {
                    // Female gives 2, and any other choice, including none, gives 1. Interest
                    // works the same way: female 2, both 3, anything else 1.
                    AppClass.Gender = genderGroup.getCheckedRadioButtonId() == R.id.gender_female ? 2 : 1;
                    int interest = interestGroup.getCheckedRadioButtonId();
                    AppClass.interest = interest == R.id.interest_female ? 2 : interest == R.id.interest_both ? 3 : 1;
                    // Trimmed, and may be empty; it is sent as it is.
                    AppClass.current_location = locationEt.getText().toString().trim();
                    // Registration waits for OneSignal to report its ids. The player id is what
                    // gets sent as gcmid.
                    OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                        @Override
                        public void idsAvailable(String userId, String registrationId) {
                            register(userId);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in leaves any earlier AppClass.account as it was.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            AppClass.account = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (AppClass.account != null) {
                AppClass.name = AppClass.account.getDisplayName();
                AppClass.email = AppClass.account.getEmail();
                // The photo is optional. Without one, photo_url keeps whatever value it already
                // had.
                if (AppClass.account.getPhotoUrl() != null) {
                    AppClass.photo_url = AppClass.account.getPhotoUrl().toString();
                    AppClass.photo_profile.setImageURI(AppClass.account.getPhotoUrl());
                }
                nameTv.setText(AppClass.name);
            }
        }
    }

    /**
     * POSTs the profile to register.php. Success decides whether the user moves on to the home
     * screen.
     */
    private void register(final String playerId) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/WebServices/Crushify/register.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // This response is encrypted, so it is decrypted before parsing. The unfriend
                    // and acceptfrdreq responses, in contrast, are parsed as plain JSON.
                    JSONObject jsonObject = new JSONObject(new String(new MCrypt().decrypt(response.trim())));
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        // The new user is the first element of "info".
                        AgreementActivity.loadUser(jsonObject.getJSONArray("info").getJSONObject(0));
                        SharedPreferences.Editor editor = AppClass.preferences.edit();
                        editor.putString("EMAILEN", MCrypt.bytesToHex(new MCrypt().encrypt(AppClass.email)));
                        editor.apply();
                        startActivity(new Intent(UserValidationActivity.this, HomeActivity.class));
                        finish();
                        // The return skips the failure toast. A non-"1" status and a parse error
                        // both fall through to that toast.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(UserValidationActivity.this, "Registration failed, please try again.", Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UserValidationActivity.this, "Unable to connect with server, please check your internet connection.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the email and the player id are encrypted. If encryption throws, those two
                // fields are left out and the request is still sent.
                Map<String, String> params = new HashMap<>();
                try {
                    MCrypt mCrypt = new MCrypt();
                    params.put("email", MCrypt.bytesToHex(mCrypt.encrypt(AppClass.email)));
                    params.put("gcmid", MCrypt.bytesToHex(mCrypt.encrypt(playerId)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("name", AppClass.name);
                params.put("photourl", AppClass.photo_url);
                params.put("gender", String.valueOf(AppClass.Gender));
                params.put("dob", AppClass.string_Date);
                params.put("interest", String.valueOf(AppClass.interest));
                params.put("location", AppClass.current_location);
                // This form sets neither job nor description; they are sent as AppClass already
                // holds them.
                params.put("job", AppClass.job);
                params.put("about", AppClass.description);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);
    }
}
