/*
 * Shows the user's friend list for chatting, loaded by a POST request and rebuilt from a cached
 * copy when returning from a chat. onCreateView stores its widgets in static fields so the static
 * getChatFriendData and refreshList can reach them, so it must run before either.
 * getChatFriendData decrypts the reply and caches the friends array in AppClass.jsonArrayFriends.
 * It builds one JsonPojoChat per friend, with a status from that friend's id + newmsg preference,
 * moves up to three pinned friends to the top and sorts by status. refreshList repeats that build
 * from the cache, first dropping the friend last opened when AppClass.isFrdRemoved is set, and
 * both methods fill the one chatList the adapter was built on.
 */
package com.syritro.crushify.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.ChatActivity;
import com.syritro.crushify.R;
import com.syritro.crushify.database.CreateDatabase;
import com.syritro.crushify.ui.ListViewChatAdapter;
import com.syritro.crushify.utils.JsonPojoChat;
import com.syritro.crushify.utils.MCrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class To Show all the User's chat Data
 */
public class ChatFragment extends Fragment {

    EditText editText;
    /**
     * Filled by both loaders and read by the click listener by row position; being static, it
     * outlives a single view of the fragment.
     */
    static List<JsonPojoChat> chatList;
    /**
     * Null until the first non-empty load. The search box and refreshList use it, and
     * getChatFriendData tests it to decide whether chatList may be replaced.
     */
    public static ListViewChatAdapter listViewAdapter;
    /**
     * These views are static so the static loaders can reach them; each onCreateView replaces them
     * with the new layout's widgets.
     */
    static SwipeRefreshLayout swipe;
    static RelativeLayout emptyLayout;
    public static ProgressBar progressBar;

    /**
     * Inflates the layout, publishes its widgets to the static fields and AppClass.listViewChat,
     * wires refresh, click, search and keyboard handling, and starts a load.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.chat_fragment, container, false);
        AppClass.listViewChat =  rootView.findViewById(R.id.listvirew);
        swipe = rootView.findViewById(R.id.swiperefresh);
        emptyLayout = rootView.findViewById(R.id.rootreq);
        AppClass.appOnline = "1";
        progressBar= rootView.findViewById(R.id.indeterminate_horizontal_progress);
        progressBar.setIndeterminateDrawable(new IndeterminateHorizontalProgressDrawable(getActivity()));

        // Pull-to-refresh repeats the network load; the success listener stops the spinner.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChatFriendData();
            }
        });
        Log.e("Called", "From create");
        getChatFriendData();

        AppClass.listViewChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The chosen friend's id is kept for refreshList, which removes that friend
                    // from the cache when AppClass.isFrdRemoved is set on return. A friend object
                    // without an id throws a JSONException here, so nothing opens.
                    AppClass.chatPositionid = chatList.get(position).getJsonObject().getString("id");
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    // The whole friend object travels to ChatActivity as JSON text under the user
                    // extra.
                    intent.putExtra("user", chatList.get(position).getJsonObject().toString());
                    startActivity(intent);

                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        editText =  rootView.findViewById(R.id.inputSearch);
        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Filters on each keystroke. Before the first successful load the adapter is
                    // null, and the resulting exception is caught and printed.
                    listViewAdapter.filter(String.valueOf(s));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardFrom(getActivity(), editText);
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Asks the input method service to hide the soft keyboard for the window that holds view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Method To Get UsersChat frienddata
     */
    public static void getChatFriendData() {
        // Shown at once, though the request is only queued a second later; both listeners hide it.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        try {
            // Clearing before the reply leaves the list empty while waiting.
            if (chatList != null) {
                chatList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // chatList is replaced only while no adapter exists, so once built, the adapter keeps
        // working on this same list object.
        if (listViewAdapter == null)
            chatList = new ArrayList<>();

        // The listeners run on the main thread, where Volley delivers results; the body is sent as
        // the form parameters from getParams.
        final StringRequest stringRequest = new StringRequest( Request.Method.POST, "https://www.chatservice.example/WebServices/Crushify/getfriends.php",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        // Any reply, even a bad one, ends both spinners and hides the empty layout
                        // until a later branch shows it again.
                        swipe.setRefreshing(false);
                        progressBar.setVisibility(ProgressBar.GONE);
                        emptyLayout.setVisibility(View.GONE);

                        try {
                            MCrypt mCrypt = new MCrypt();
                            // The body is trimmed and decrypted by MCrypt; a decrypt or JSON
                            // failure lands in the outer catch and shows the empty layout.
                            String response = new String( mCrypt.decrypt(data.trim()) );
                            Log.e("Chat Response Decrypted", ">> " + response);
                            JSONObject jsonObject = new JSONObject(response);

                            // Only status 1 counts as success; any other status shows the empty
                            // layout and leaves the cache unchanged.
                            if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("info");

                                try {
                                    // Friend count badge; the try keeps a missing badge view from
                                    // ending the load.
                                    AppClass.frdCount.setText(jsonArray.length()+"");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (jsonArray.length() > 0) {
                                    AppClass.listViewChat.setVisibility(View.VISIBLE);
                                    // Cached for refreshList, which rebuilds the list from this
                                    // array without a request.
                                    AppClass.jsonArrayFriends = jsonArray;
                                    // Filled from empty: a restored search box may have refilled
                                    // the list since the request went out.
                                    chatList.clear();
                                    for (int i=0; i<jsonArray.length(); i++) {

                                        JsonPojoChat jsonPojoChat = new JsonPojoChat();
                                        jsonPojoChat.setJsonObject(jsonArray.getJSONObject(i).getJSONObject("user"));

                                        String userID = jsonArray.getJSONObject(i).getJSONObject("user").getString("id");
                                        String databaseName = "database" + userID +".db";

                                        // Opening and at once closing makes sure this friend's
                                        // chat database file and table exist, e.g. database42.db
                                        // for id 42.
                                        CreateDatabase createDatabase = new CreateDatabase(databaseName, AppClass.universalContext);
                                        createDatabase.closeDatabase();
                                        // A friend seen for the first time gets the value 0 under
                                        // id + newmsg. apply updates the in-memory preferences at
                                        // once, so the read below finds the key and every item
                                        // gets a status.
                                        if (!AppClass.preferences.contains(userID + "newmsg")) {
                                            SharedPreferences.Editor editor = AppClass.preferences.edit();
                                            editor.putString(userID + "newmsg", "0");
                                            editor.apply();
                                        }
                                        if (AppClass.preferences.contains(userID + "newmsg")) {
                                            jsonPojoChat.setStatus(AppClass.preferences.getString(userID + "newmsg", "0"));
                                        }

                                        chatList.add(jsonPojoChat);
                                    }

                                    // Pinned friends are moved to the first three positions
                                    String sortID1 = AppClass.preferences.getString("SORT1", "0");
                                    String sortID2 = AppClass.preferences.getString("SORT2", "0");
                                    String sortID3 = AppClass.preferences.getString("SORT3", "0");

                                    // A position of 0 means either not found or already first;
                                    // either way no swap follows. All three searches run on the
                                    // unswapped list.
                                    int sortpos1 = 0, sortpos2 = 0, sortpos3 = 0;

                                    for (int i = 0; i < chatList.size(); i++) {
                                        if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID1)) {
                                            sortpos1 = i;
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < chatList.size(); i++) {
                                        if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID2)) {
                                            sortpos2 = i;
                                            break;
                                        }
                                    }

                                    for (int i = 0; i < chatList.size(); i++) {
                                        if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID3)) {
                                            sortpos3 = i;
                                            break;
                                        }
                                    }

                                    try {
                                        // Example: SORT1 found at index 5 swaps items 0 and 5.
                                        // With two friends and SORT3 found at index 1, swap(2, 1)
                                        // throws, and the catch clears all three pins while
                                        // keeping swaps already made.
                                        if (sortpos1 != 0) {
                                            Collections.swap(chatList, 0, sortpos1);
                                        }
                                        if (sortpos2 != 0) {
                                            Collections.swap(chatList, 1, sortpos2);
                                        }
                                        if (sortpos3 != 0) {
                                            Collections.swap(chatList, 2, sortpos3);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SharedPreferences.Editor editor = AppClass.preferences.edit();
                                        editor.putString("SORT1", "0");
                                        editor.putString("SORT2", "0");
                                        editor.putString("SORT3", "0");
                                        editor.apply();
                                    }

                                    // Orders by status text, highest first, compared
                                    // case-insensitively as strings rather than numbers.
                                    // Collections.sort is stable, so pinned friends stay ahead of
                                    // others with the same status, but a higher status still lifts
                                    // a friend above a pin.
                                    Collections.sort(chatList, new Comparator<JsonPojoChat>() {
                                        @Override
                                        public int compare(JsonPojoChat lhs, JsonPojoChat rhs) {
                                            return rhs.getStatus().compareToIgnoreCase(lhs.getStatus());
                                        }
                                    });

                                    // The first successful load creates the adapter. Later loads
                                    // reuse it and only ask it to refresh from the refilled list,
                                    // and hand it to a list view built anew since.
                                    if (listViewAdapter == null) {
                                        listViewAdapter = new ListViewChatAdapter(AppClass.context, chatList);
                                        AppClass.listViewChat.setAdapter(listViewAdapter);
                                    } else {
                                        listViewAdapter.refresh();
                                        if (AppClass.listViewChat.getAdapter() != listViewAdapter) {
                                            AppClass.listViewChat.setAdapter(listViewAdapter);
                                        }
                                    }
                                } else {
                                    // An empty "info" array shows the empty-state layout; the
                                    // cache and the shown list are emptied too.
                                    AppClass.jsonArrayFriends = jsonArray;
                                    // With no adapter there is no shown list to update.
                                    if (listViewAdapter != null) listViewAdapter.refresh();
                                    emptyLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // JSON errors, a decrypt failure or a missing view all end here and
                            // show the empty layout; both spinners were stopped at the top.
                            e.printStackTrace();
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network failure or a timeout after retries, the empty layout shows
                        // and chatList stays as cleared when the load began.
                        volleyError.printStackTrace();
                        emptyLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MCrypt mCrypt = new MCrypt();
                String encryptedID = "";
                try {
                    encryptedID = MCrypt.bytesToHex(mCrypt.encrypt(AppClass.userid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("myid", encryptedID);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                MCrypt mCrypt = new MCrypt();
                String encryptedID = "";
                try {
                    encryptedID = MCrypt.bytesToHex(mCrypt.encrypt(AppClass.userid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                headers.put("myid", encryptedID);
                return headers;
            }
        };

        // A no-argument Handler binds to the calling thread's looper, so this method must be
        // called on a thread that has one; the request is queued one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each attempt may take up to 50000 ms, with Volley's default retry count and
                // backoff.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppClass.requestQueue.add(stringRequest);
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from the cache only when AppClass.fromChat is true, and the flag is
        // reset so a later resume does not repeat it.
        if (AppClass.fromChat) {
            Log.e("called", "onresume");
            refreshList();
            AppClass.fromChat = false;
        }
    }

    /**
     * Method to refresh the items in chatfragment
     */
    public static void refreshList() {
        Log.e("Refresh", "Called");
        // This line is outside the try, so getChatFriendData must have run once first, since
        // chatList is created there.
        if (chatList.size() > 0) {
            chatList.clear();
        }

        try {
            // A null cache throws inside the try, and the method then does nothing more.
            if (AppClass.jsonArrayFriends.length() > 0) {

                // Removal mode drops the friend clicked last from the cache and from the adapter's
                // search_user list before rebuilding. The flag is cleared first, so a failure
                // below does not make a later call retry the removal.
                if (AppClass.isFrdRemoved) {
                    try {
                        AppClass.isFrdRemoved = false;
                        int pos = 0;

                        for (int i = 0; i < AppClass.jsonArrayFriends.length(); i++) {
                            if (AppClass.jsonArrayFriends.getJSONObject(i).getJSONObject("user").getString("id").equalsIgnoreCase(AppClass.chatPositionid)) {
                                pos = i;
                                break;
                            }
                        }

                        try {
                            int pos1 = 0;
                            for (int i = 0; i < listViewAdapter.search_user.size(); i++) {
                                if (listViewAdapter.search_user.get(i).getJsonObject().getString("id").equalsIgnoreCase(AppClass.chatPositionid)) {
                                    pos1 = i;
                                    break;
                                }
                            }
                            listViewAdapter.search_user.remove(pos1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // JSONArray.remove exists only from API 19, hence the check; on older
                        // devices the cache keeps the friend.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            AppClass.jsonArrayFriends.remove(pos);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Same per-friend build as in getChatFriendData, reading from the cache instead of
                // a reply.
                for (int i = 0; i < AppClass.jsonArrayFriends.length(); i++) {

                    JsonPojoChat jsonPojoChat = new JsonPojoChat();
                    jsonPojoChat.setJsonObject(AppClass.jsonArrayFriends.getJSONObject(i).getJSONObject("user"));

                    String userID = AppClass.jsonArrayFriends.getJSONObject(i).getJSONObject("user").getString("id");
                    String databaseName = "database" + userID + ".db";

                    CreateDatabase createDatabase = new CreateDatabase(databaseName, AppClass.universalContext);
                    createDatabase.closeDatabase();
                    if (!AppClass.preferences.contains(userID + "newmsg")) {
                        SharedPreferences.Editor editor = AppClass.preferences.edit();
                        editor.putString(userID + "newmsg", "0");
                        editor.apply();
                    }
                    if (AppClass.preferences.contains(userID + "newmsg")) {
                        jsonPojoChat.setStatus(AppClass.preferences.getString(userID + "newmsg", "0"));
                    }
                    chatList.add(jsonPojoChat);

                }

                // Pinning and sorting repeat getChatFriendData, a swap failure resetting the pins.
                String sortID1 = AppClass.preferences.getString("SORT1", "0");
                String sortID2 = AppClass.preferences.getString("SORT2", "0");
                String sortID3 = AppClass.preferences.getString("SORT3", "0");

                // Positions are found on the unswapped list, and 0 again means no swap.
                int sortpos1 = 0, sortpos2 = 0, sortpos3 = 0;
                for (int i = 0; i < chatList.size(); i++) {
                    if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID1)) {
                        sortpos1 = i;
                        break;
                    }
                }

                for (int i = 0; i < chatList.size(); i++) {
                    if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID2)) {
                        sortpos2 = i;
                        break;
                    }
                }

                for (int i = 0; i < chatList.size(); i++) {
                    if (chatList.get(i).getJsonObject().getString("id").equalsIgnoreCase(sortID3)) {
                        sortpos3 = i;
                        break;
                    }
                }

                try {
                    if (sortpos1 != 0) {
                        Collections.swap(chatList, 0, sortpos1);
                    }
                    if (sortpos2 != 0) {
                        Collections.swap(chatList, 1, sortpos2);
                    }
                    if (sortpos3 != 0) {
                        Collections.swap(chatList, 2, sortpos3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SharedPreferences.Editor editor = AppClass.preferences.edit();
                    editor.putString("SORT1", "0");
                    editor.putString("SORT2", "0");
                    editor.putString("SORT3", "0");
                    editor.apply();
                }

                // Same status order as in getChatFriendData; the sort is stable, so pins stay
                // first among equal statuses.
                Collections.sort(chatList, new Comparator<JsonPojoChat>() {
                    @Override
                    public int compare(JsonPojoChat lhs, JsonPojoChat rhs) {
                        return rhs.getStatus().compareToIgnoreCase(lhs.getStatus());
                    }
                });

                // The list view is updated through AppClass.context on the UI thread, since
                // Android views may only be changed there; this needs the adapter from an earlier
                // load.
                AppClass.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppClass.listViewChat.setVisibility(View.VISIBLE);
                        listViewAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // With an empty cache the empty layout is shown, both through the UI thread and
                // directly below.
                AppClass.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                });
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Errors from reading the JSON are printed, and chatList keeps whatever items were
            // added before the failure.
            e.printStackTrace();
        }
    }
}
