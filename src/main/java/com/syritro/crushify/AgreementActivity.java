/*
 * Shows the terms page from a bundled asset in a WebView and waits for the user to agree or
 * disagree. Agreeing stores "AGREE" as "1" in AppClass.preferences. If the device is online and an
 * "EMAILEN" preference exists, getUserInfo POSTs it through AppClass.requestQueue, decrypts the
 * reply with MCrypt and parses it as JSON. A status of "1" copies the user into AppClass's static
 * fields via loadUser and opens HomeActivity after two seconds; with no stored email the flow
 * moves to UserValidationActivity. Every failure shows a non-cancellable dialog whose button
 * restarts this activity from its own launch intent.
 */
package com.syritro.crushify;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.syritro.crushify.utils.MCrypt;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onAgree and onDisAgree are public and take the clicked View, the signature a layout's
 * android:onClick attribute expects.
 */
public class AgreementActivity extends AppCompatActivity {

    WebView webView;
    Button disagree,agree;
    /**
     * Created in onAgree and dismissed by whichever path ends the wait. Each dismiss sits in its
     * own try/catch so that a failure there does not stop the dialog or navigation that follows.
     */
    KProgressHUD kProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        getSupportActionBar().setTitle("Terms & Conditions");


        webView = findViewById(R.id.webview);
        // JavaScript is enabled for the local policy page loaded below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.getSettings().setSupportZoom(true);
        // MyBrowser keeps any link tapped in the policy inside this WebView.
        webView.setWebViewClient(new MyBrowser());
        webView.loadUrl("file:///android_asset/policy.html");

    }

    public void onAgree(View view){
        // Disabling the tapped view stops a second tap from starting another lookup while the
        // first is still running.
        view.setClickable(false);
        kProgressHUD= KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel("Proceesing...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f).show();

        // The agreement is saved before the network check, so "AGREE" stays "1" even when the
        // offline dialog or a failed lookup follows.
        SharedPreferences.Editor editor=AppClass.preferences.edit();
        editor.putString("AGREE","1");
        editor.apply();


        if (isNetworkAvailable(AgreementActivity.this)){

            // A stored "EMAILEN" key means the user is looked up on the server. Without it, the
            // progress indicator is closed and the user goes straight to validation, with no
            // request sent.
            if (AppClass.preferences.contains("EMAILEN"))
                getUserInfo();
                else{
                    try {
                        kProgressHUD.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(AgreementActivity.this,UserValidationActivity.class));
                    finish();

            }
            
        }else{
            try {
                kProgressHUD.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The Retry button restarts the activity instead of re-running the check, so the user
            // taps Agree again on a fresh screen.
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Need active internet connection. please connect to internet and try again!");
            builder.setCancelable(false);
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This reuses the intent that launched the activity. It calls finish before
                    // startActivity so the old instance closes as the new one is created.
                    Intent intent=getIntent();
                    finish();
                    startActivity(intent);
                }
            });
            builder.create().show();

        }


    }

    /**
     * The dialog cannot be dismissed by tapping outside it, and its only button closes the
     * activity.
     */
    public void onDisAgree(View view){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Oops..");
        builder.setCancelable(false);
        builder.setMessage("You must agree to use our services, thanking you!");
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();

    }

    /**
     * WebViewClient that handles every navigation itself.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true means the link is never handed to an
            // external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A device with
     * no active network returns false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().isConnected());
    }

    private void getUserInfo(){

        // The default "0" is not reached from onAgree, because this method is called only after
        // "EMAILEN" was found.
        final String saveEmail=AppClass.preferences.getString("EMAILEN","0");

        // POSTs the stored email as a form field. The listener receives the raw response body,
        // which is expected to be encrypted.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://backend.example/WebServices/Crushify/checkRegister.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    kProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    MCrypt mCrypt=new MCrypt();
                    // The body is trimmed before decryption, and the decrypted bytes become a
                    // String using the platform default charset.
                    String jsonData=new String(mCrypt.decrypt(response.trim()));
                    JSONObject jsonObject=new JSONObject(jsonData);
                    // Any status other than "1" (compared ignoring case) leads to the
                    // not-registered dialog.
                    if (jsonObject.getString("status").equalsIgnoreCase("1")){
                        // Only the first element of "info" is used. A missing key, or a
                        // non-numeric gender or interest, throws and is handled by the catch
                        // below.
                        loadUser(jsonObject.getJSONArray("info").getJSONObject(0));

                        // The 2000 ms delay runs on the looper of the thread that delivered the
                        // response, then replaces this screen with HomeActivity.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(AgreementActivity.this,HomeActivity.class));
                                finish();

                            }
                        },2000);

                    }else{

                        AlertDialog.Builder builder=new AlertDialog.Builder(AgreementActivity.this);
                        builder.setTitle("Error");
                        builder.setMessage("You may not registred with us!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=getIntent();
                                finish();
                                startActivity(intent);
                            }
                        });
                        builder.create().show();

                    }
                } catch (Exception e) {
                    // Catches failures in decryption, JSON parsing and loadUser alike, and all of
                    // them show the same error dialog.
                    e.printStackTrace();

                    AlertDialog.Builder builder=new AlertDialog.Builder(AgreementActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage("Critical Error! try to clear cache/data for crushify app!");
                    builder.setCancelable(false);

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=getIntent();
                            finish();
                            startActivity(intent);
                        }
                    });
                    builder.create().show();

                }


            }
        }, new Response.ErrorListener() {
            // Reached on a timeout or a connection or HTTP error, after the retries allowed by the
            // policy below.
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    kProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(AgreementActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Unable to connect with server, please check your internet connection.");
                builder.setCancelable(false);
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=getIntent();
                        finish();
                        startActivity(intent);

                    }
                });
                builder.create().show();

            }
        }){
            // The email is trimmed again before it is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", saveEmail.trim());
                return params;
            }

            // Declares the body as URL-encoded form data.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // Each attempt waits up to 50000 ms, with one retry and the default backoff multiplier, so
        // there are at most two attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Uses the single queue created in AppClass.onCreate.
        AppClass.requestQueue.add(stringRequest);
    }

    /**
     * Fills AppClass with the user object of a checkRegister.php or register.php answer.
     */
    static void loadUser(JSONObject object) throws JSONException {
        AppClass.photo_url=object.getString("photourl");
        AppClass.name=object.getString("name");
        AppClass.email=object.getString("email");
        // Gender and interest arrive as strings and are parsed to ints. For example, "2" becomes
        // 2, while a value such as "" throws NumberFormatException. Every other field is stored as
        // a string.
        AppClass.Gender=Integer.parseInt(object.getString("gender"));
        AppClass.string_Date=object.getString("dob");
        AppClass.job=object.getString("job");
        AppClass.current_location=object.getString("location");
        AppClass.description=object.getString("about");
        AppClass.interest=Integer.parseInt(object.getString("interest"));
        AppClass.online=object.getString("online");
        AppClass.block=object.getString("block");
        AppClass.gcmid=object.getString("gcmid");
        AppClass.userid=object.getString("id");
    }
}
