/*
 * Shows the user's own profile from the static AppClass fields and lets the user change the photo,
 * job, wanted gender and about text. Each edit opens an AlertDialog whose Update button stages the
 * new value in fragment fields and sets updatedField, then calls updateProfile. updateProfile's
 * PUT builds its body and headers from that same shared state when Volley sends it. Only a
 * response with status "1" copies the staged value back into AppClass and the matching view.
 * getFriendCount runs once per view creation and writes the friend count into follow_tv.
 */
package com.syritro.crushify.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.HomeActivity;
import com.syritro.crushify.R;
import com.syritro.crushify.ui.MyJustifyTextView;
import com.syritro.crushify.utils.ImagePicker;
import com.syritro.crushify.utils.MCrypt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view is filled again from AppClass on each onCreateView, so a value written back after a
 * successful update also shows when the tab is rebuilt.
 */
public class ProfileFragment extends Fragment {

    /**
     * Static, so code outside this fragment can reach the photo view without an instance;
     * onDestroyView clears it only when it still points at this fragment's view.
     */
    public static SimpleDraweeView simpleDraweeView;
    /**
     * jobet, interet and aboutet only open edit dialogs; job, lookingfor and abouttv show the
     * stored values.
     */
    TextView jobet, aboutet,agegen,job,lookingfor,interet,follow_tv,nametv,loctv;
    /**
     * Interest code chosen in the interest dialog: 1 = Male, 2 = Female, 3 = Male or Female, the
     * same codes setLookingfor shows. It is set again from AppClass.interest each time that dialog
     * opens. updateProfile's request and its success callback also read it.
     */
    int upInterest = 1;
    MyJustifyTextView abouttv;
    /**
     * Values staged by a dialog's Update button just before updateProfile; the success callback
     * writes jobupdate or aboutup back into AppClass.
     */
    String jobupdate = "none",aboutup = "none",interestup = "3";
    // Which field is being updated: 1 = job, 2 = interest, 3 = about
    int updatedField = 0;
    @Override
    @Nullable
    public View onCreateView(final LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View view = layoutInflater.inflate(R.layout.profile_fragment, viewGroup, false);

        // Keeps the soft keyboard hidden when the tab appears; the edit dialogs hide it again
        // through hideKeyboardFrom when they close.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        simpleDraweeView = view.findViewById(R.id.my_image_view2);
        abouttv = view.findViewById(R.id.about_tv);
        agegen = view.findViewById(R.id.age_tv);
        job = view.findViewById(R.id.job_tv);
        lookingfor = view.findViewById(R.id.interst_tv);
        jobet = view.findViewById(R.id.editjob);
        interet = view.findViewById(R.id.editIntrest);
        aboutet = view.findViewById(R.id.editabout);
        nametv = view.findViewById(R.id.username_tv);
        loctv = view.findViewById(R.id.location_tv);
        follow_tv = view.findViewById(R.id.follow_tv_2);
        // The same count TextView is also stored in AppClass.frdCount, so code outside this
        // fragment can change the count it shows.
        AppClass.frdCount = view.findViewById(R.id.follow_tv_2);


        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(),  "misolight.otf");
        abouttv.setTypeface(custom_font);

        nametv.setText(AppClass.name);
        loctv.setText(AppClass.current_location);

        follow_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the friend count moves HomeActivity's shared pager to item 1.
                HomeActivity.viewPager.setCurrentItem(1);
            }
        });
        // Any photo_url containing "http" is loaded as a remote URI. Anything else is treated as a
        // local file path and wrapped with Uri.fromFile.
        if(AppClass.photo_url.contains("http") || AppClass.photo_url.contains("https")){
            simpleDraweeView.setImageURI(Uri.parse(AppClass.photo_url));
            Log.e("Server","Profile");
        }else {
            simpleDraweeView.setImageURI(Uri.fromFile(new File(AppClass.photo_url)));
            Log.e("Phone","Profile");
        }

        abouttv.setText(AppClass.description);

        // setAgeGender and setLookingfor both catch their own exceptions or skip unknown values,
        // so bad stored data leaves those text views as the layout set them.
        setAgeGender();

        job.setText(AppClass.job);

        setLookingfor();


        // Asynchronous: follow_tv keeps its layout text until the response or the error arrives.
        getFriendCount(AppClass.userid);

        simpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePicker.pickImage(getActivity(), "Select profile image");
            }
        });


        jobet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView tv=new TextView(getActivity());
                tv.setText("Edit Job Info");
                tv.setPadding(20, 30, 20, 30);
                tv.setTextSize(20F);
                tv.setBackgroundColor(Color.parseColor("#D81B60"));
                tv.setTextColor(Color.WHITE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so only the two buttons can close the dialog. Because both of
                // them hide the keyboard, every way out of the dialog hides it.
                builder.setCancelable(false);
                builder.setCustomTitle(tv);

                LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                View dialogView = dialogInflater.inflate(R.layout.dialog_view, null);

                final EditText editText = dialogView.findViewById(R.id.updateet);
                // The job is capped at 120 characters, and single-line mode stops Enter from
                // adding line breaks.
                setEditTextMaxLength(editText, 120);
                editText.setMaxLines(1); editText.setSingleLine();
                editText.setHint("Job description");

                builder.setView(dialogView);

                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideKeyboardFrom(AppClass.context, editText);

                        // Empty input sends no request, so this dialog never sends an empty job.
                        if(editText.getText().toString().length() > 0){
                            // updatedField has to be set before updateProfile, because getParams,
                            // getHeaders and the success callback all branch on it later, when
                            // Volley runs them. The two unchanged values are copied from AppClass
                            // so that all three staged values are filled.
                            updatedField = 1;
                            jobupdate = editText.getText().toString();
                            aboutup = AppClass.description;
                            interestup = String.valueOf(AppClass.interest);
                            updateProfile();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideKeyboardFrom(AppClass.context, editText);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        interet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView tv=new TextView(getActivity());
                tv.setText("Edit Your Interest");
                tv.setPadding(20, 30, 20, 30);
                tv.setTextSize(20F);
                tv.setBackgroundColor(Color.parseColor("#D81B60"));
                tv.setTextColor(Color.WHITE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setCustomTitle(tv);

                LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                View dialogView = dialogInflater.inflate(R.layout.dialog_view_int, null);

                final RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup2);
                RadioButton radioButtonMale = dialogView.findViewById(R.id.radio3);
                RadioButton radioButtonFemale = dialogView.findViewById(R.id.radio4);
                RadioButton radioButtonBoth = dialogView.findViewById(R.id.radio5);

                // Starting from the stored value means that pressing Update without touching the
                // radios compares equal and sends nothing.
                upInterest = AppClass.interest;

                // A stored value outside 1..3 leaves every button unchecked; upInterest then
                // changes only if the user picks one.
                if(AppClass.interest == 1){
                    radioButtonMale.setChecked(true);
                }else if(AppClass.interest == 2){
                    radioButtonFemale.setChecked(true);
                }else  if(AppClass.interest == 3){
                    radioButtonBoth.setChecked(true);
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Maps the checked button's id to the interest code; an id other than
                        // these three leaves upInterest as it was.
                        if(i == R.id.radio3){
                            upInterest = 1;
                        }else if(i == R.id.radio4){
                            upInterest = 2;
                        }else if(i == R.id.radio5){
                            upInterest = 3;
                        }
                    }
                });
                builder.setView(dialogView);

                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Sends only when the choice differs from the stored value. For example,
                        // stored 3 with Female picked gives upInterest 2 and one request, while
                        // picking Male or Female again sends nothing.
                        if(AppClass.interest != upInterest){
                            updatedField = 2;
                            jobupdate = AppClass.job;
                            aboutup = AppClass.description;
                            interestup = String.valueOf(upInterest);
                            updateProfile();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        aboutet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView tv=new TextView(getActivity());
                tv.setText("Edit About Info");
                tv.setPadding(20, 30, 20, 30);
                tv.setTextSize(20F);
                tv.setBackgroundColor(Color.parseColor("#D81B60"));
                tv.setTextColor(Color.WHITE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setCustomTitle(tv);

                LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                View dialogView = dialogInflater.inflate(R.layout.dialog_view, null);

                final EditText editText = dialogView.findViewById(R.id.updateet);
                // About text allows up to 300 characters and, unlike the job dialog, more than one
                // line.
                setEditTextMaxLength(editText, 300);
                editText.setHint("About you");

                builder.setView(dialogView);

                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideKeyboardFrom(AppClass.context, editText);

                        // aboutup keeps the text as typed. getParams trims it for the request,
                        // while the success callback stores the untrimmed text in AppClass and
                        // abouttv.
                        if(editText.getText().toString().length() > 0){
                            updatedField = 3;
                            jobupdate = AppClass.job;
                            aboutup = editText.getText().toString();
                            interestup = String.valueOf(AppClass.interest);
                            updateProfile();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        hideKeyboardFrom(AppClass.context, editText);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Lets go of this view's photo, unless a newer profile tab holds the field by now.
        if (simpleDraweeView == getView().findViewById(R.id.my_image_view2)) {
            simpleDraweeView = null;
        }
        super.onDestroyView();
    }

    /**
     * setFilters replaces any filters the EditText already had with this single LengthFilter, so
     * typed or pasted text beyond length characters is cut off.
     */
    public void setEditTextMaxLength(EditText editText, int length){
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(filters);
    }

    private void setAgeGender() {
        try {
            String dob = AppClass.string_Date;
            String gender = String.valueOf(AppClass.Gender);

            // Parses the stored day-month-year string whose month is a text abbreviation in the
            // default locale. It is then reformatted with numeric months so the split gives [day,
            // month, year]; for example, day 05 with month Jul becomes getAge(year, 7, 5). A null
            // or differently formatted date throws into the catch, and agegen keeps its layout
            // text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            Date dobDate = dateFormat.parse(dob);

            SimpleDateFormat numericFormat = new SimpleDateFormat("dd-MM-yyyy");
            String dobText = numericFormat.format(dobDate);
            String[] dobParts = dobText.split("-");

            String age = getAge(Integer.parseInt(dobParts[2]), Integer.parseInt(dobParts[1]), Integer.parseInt(dobParts[0]));

            // Gender code "1" shows Male; any other value shows Female.
            if (gender.equalsIgnoreCase("1")) {
                agegen.setText(age+", Male");
            } else {
                agegen.setText(age+", Female");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts whole years from the given birth date up to the current time in the default time
     * zone.
     */
    private String getAge(int year, int month, int day) {
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // month is 1-based, Calendar months are 0-based
        dob.set(year, month - 1, day);

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // Takes one year off when this year's birthday has not come yet. For example, born month 7
        // day 5 and today month 7 day 4: the year difference of 25 becomes 24.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        String ageS = String.valueOf(age);

        // Only an exact -1, which comes from a birth date less than a year ahead, is replaced by
        // "0"; every other value is returned as computed.
        if (ageS.equalsIgnoreCase("-1")) {
            ageS = "0";
        }
        return ageS;
    }

    private void setLookingfor() {

        try {

            String interest = String.valueOf(AppClass.interest);

            // Interest codes other than 1, 2 or 3 leave lookingfor unchanged.
            if (interest.equalsIgnoreCase("1")) {
                lookingfor.setText("Male");
            } else if (interest.equalsIgnoreCase("2")) {
                lookingfor.setText("Female");
            } else if (interest.equalsIgnoreCase("3")) {
                lookingfor.setText("Male or Female");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateProfile() {
        String url = "https://api.example/WebServices/Crushify/updateprofiledata.php";
        // Sends a PUT whose form body comes from getParams. Volley delivers both callbacks on the
        // main thread, so they can update the views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String success = jsonObject.getString("status");
                    // Only status "1" applies the staged change. For interest, the success path
                    // reads upInterest as it stands when the response arrives, not the interestup
                    // copy.
                    if (success.equalsIgnoreCase("1")) {
                        if(updatedField == 1){
                            AppClass.job = jobupdate;
                            job.setText(jobupdate);
                        }else if(updatedField == 2){
                            AppClass.interest = upInterest;
                            setLookingfor();
                        }else  if(updatedField == 3){
                            AppClass.description = aboutup;
                            abouttv.setText(aboutup);
                        }
                        Log.e("Status Update","Success");
                        // updatedField goes back to 0 after a reply that parses, whether it
                        // succeeded or failed. A request built while it is 0 carries only the
                        // email.
                        updatedField = 0;
                    }else {
                        Log.e("Status Update","Failed");
                        updatedField = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network or timeout error leaves AppClass and the views unchanged and clears
                // the pending field code.
                updatedField = 0;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The email is passed through MCrypt.encrypt and then hex-encoded with bytesToHex.
                // If either throws, an empty string is sent instead.
                String encryptedEmail = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    encryptedEmail =  MCrypt.bytesToHex(mCrypt.encrypt(AppClass.email));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", encryptedEmail);
                // Each branch sends all three profile values: the edited one from its staged field
                // and the other two from AppClass. For example, with updatedField 2, job and
                // aboutus come from AppClass and lookfor from upInterest.
                if(updatedField == 1){
                    params.put("job", jobupdate);
                    params.put("aboutus", AppClass.description);
                    params.put("lookfor", String.valueOf(AppClass.interest));
                }else if(updatedField == 2){
                    params.put("job", AppClass.job);
                    params.put("aboutus", AppClass.description);
                    params.put("lookfor", String.valueOf(upInterest));
                }else  if(updatedField == 3){
                    params.put("job", AppClass.job);
                    params.put("aboutus", aboutup.trim());
                    params.put("lookfor", String.valueOf(AppClass.interest));
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String encryptedEmail = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    encryptedEmail =  MCrypt.bytesToHex(mCrypt.encrypt(AppClass.email));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put("email", encryptedEmail);

                // The free texts (job, about) go in the body only: a header can't hold a line
                // break or non-ASCII text.
                if(updatedField == 1){
                    params.put("lookfor", String.valueOf(AppClass.interest));
                }else if(updatedField == 2){
                    params.put("lookfor", String.valueOf(upInterest));
                }else  if(updatedField == 3){
                    params.put("lookfor", String.valueOf(AppClass.interest));
                }

                // Content-Type is added as an entry in the header map, next to the email and
                // lookfor headers.
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };
        // 50,000 ms initial timeout and one retry with Volley's default backoff multiplier; the
        // error listener runs only after the retry fails too.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the app-wide AppClass.requestQueue, so the request goes on even if the fragment's
        // view is destroyed first.
        AppClass.requestQueue.add(stringRequest);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token; context is only used to look up the
        // InputMethodManager.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public  void getFriendCount(final String id) {
        String url = "https://api.example/WebServices/Crushify/getfriendcount.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The response is trimmed before parsing, so whitespace around the JSON does
                    // not break it.
                    JSONObject jsonObject = new JSONObject(response.trim());
                    Log.e("rep frd",">> "+response);
                    String success = jsonObject.getString("status");
                    // Status "1" shows info.count. Any other status, or any error while parsing or
                    // reading fields, shows "Error".
                    if (success.equalsIgnoreCase("1")) {
                        JSONObject info = jsonObject.getJSONObject("info");
                        follow_tv.setText(info.getString("count"));
                    }else {
                        follow_tv.setText("Error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    follow_tv.setText("Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only logs; follow_tv keeps whatever text it had.
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String myid = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    // The id is encrypted and hex-encoded the same way in both the body and the
                    // headers; if that fails, an empty myid is sent.
                    myid =  MCrypt.bytesToHex(mCrypt.encrypt(id));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("myid", myid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String myid = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    myid =  MCrypt.bytesToHex(mCrypt.encrypt(id));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put("myid", myid);

                // The headers declare a form-encoded body, matching the myid field sent by
                // getParams.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);

    }
}
