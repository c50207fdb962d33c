/*
 * Runs a one-to-one chat with the friend whose JSON arrives in the "user" extra. That friend's id
 * names the local database "database<id>.db", and the decrypted gcmid addresses the push messages.
 * Text, image and audio messages go out as push notifications whose contents.en holds a JSON of
 * me, fu, tu and at. Only a successful push stores the row and appends it to the shared
 * AppClass.msgArray. Images and recordings are uploaded first, and the returned server path
 * becomes the message text. A daemon timer polls online status every 30 seconds, and one static
 * MediaPlayer serves both the recording preview and received audio.
 */
package com.syritro.crushify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syritro.crushify.database.CreateDatabase;
import com.syritro.crushify.ui.ListViewMsgAdapter;
import com.syritro.crushify.utils.DbMessagePojo;
import com.syritro.crushify.utils.ImagePicker;
import com.syritro.crushify.utils.MCrypt;
import com.syritro.crushify.utils.ShowAd;
import com.vanniktech.emoji.EmojiEditText;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the static AppClass.isChat flag true while this screen is in front. It is set in onCreate,
 * onResume and onRestart and cleared in onPause, onStop and onDestroy. AppClass.fromChat is set
 * when the screen stops or is destroyed.
 */
public class ChatActivity extends AppCompatActivity {

    TextView   onlinetv,userName;
    SimpleDraweeView img;
    EmojiEditText  chatet;
    ImageView  atc_iv,sent_btn,back_btn,profileiv,recordiv;
    /**
     * Null whenever status polling is stopped. getOnlineStatus creates it, and onStop and
     * onDestroy cancel it and set it back to null. onResume restarts polling only while it is
     * null.
     */
    Timer myTimer=null;
    /**
     * Carries the delayed polling restart posted in onResume. onStop drops any such pending
     * callback with removeCallbacksAndMessages(null).
     */
    final Handler statusHandler = new Handler();
    JSONObject   userObject;
    JSONArray    jsonArray;
    /**
     * gcmid holds the friend's push player id after MCrypt.decrypt in onCreate, and it addresses
     * outgoing pushes and the last-active lookup. encrypted is rewritten by each status poll
     * before its request is queued, and that request's getParams and getHeaders read it.
     */
    String  gcmid,encrypted;

    Button startbtn,playbtn,sendbtn;
    /**
     * Static so that the completion listener in the static initMediaPlayer can reset it to PLAY
     * with tag "0".
     */
    public static Button playbtn2;
    /**
     * Path of the newest recording file. getFilePath sets it each time the recorder is
     * initialised, clickPlay plays it and uploadAudioFile uploads it. While it is null, no audio
     * upload starts.
     */
    String lastRecording=null;
    /**
     * One static player shared by the recording preview (clickPlay) and the received-audio player
     * (clickPlay2, initMediaPlayer). Null means no player is live, and the stop and completion
     * paths release it and set it back to null.
     */
    private static MediaPlayer mPlayer;

    MediaRecorder recorder=null;
    Timer recordTimer;
    /**
     * Recording limit counted in one-second timer ticks. timeCounter counts up from 0, and the
     * timer task stops the recorder on the tick where the two are equal.
     */
    int maxRecordSeconds = 60;
    int timeCounter = 0;
    KProgressHUD kProgressHUD;

    public static TextView countTimer;
    public static TextView countTimer2;
    SeekBar seekBar,seekBar2;
    /**
     * Source handed to initMediaPlayer by clickPlay2 when no player is live. It is public static
     * and is not assigned anywhere in this class.
     */
    public static String play_url_audio;
    /**
     * Overlay made visible in onCreate when the friend's "block" value is "2".
     */
    public static RelativeLayout disableLay;

    RelativeLayout rootRecording;
    /**
     * Panel for received-audio playback, hidden again by onPlayerClose2.
     */
    public static RelativeLayout playerRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        AppClass.isChat=true;
        // The title bar uses the custom_chat_bar layout. Name, photo, online label, back, profile
        // and record controls are looked up inside that custom view rather than in the activity
        // layout.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.custom_chat_bar);
        onlinetv = actionBar.getCustomView().findViewById(R.id.online_tv);
        userName = actionBar.getCustomView().findViewById(R.id.nametv);
        img = actionBar.getCustomView().findViewById(R.id.my_image_view);
        back_btn = actionBar.getCustomView().findViewById(R.id.back_btn);
        profileiv = actionBar.getCustomView().findViewById(R.id.accountiv);
        recordiv = actionBar.getCustomView().findViewById(R.id.recordiv);
        atc_iv = findViewById(R.id.img_attach);

        AppClass.listViewMsg = findViewById(R.id.listvirew);
        // ALWAYS_SCROLL keeps the list pinned to its newest row whenever rows are added.
        AppClass.listViewMsg.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // A long press on a message opens the menu built in onCreateContextMenu, and
        // onContextItemSelected handles the chosen item.
        this.registerForContextMenu(AppClass.listViewMsg);
        chatet = findViewById(R.id.edittext);

        // Opens the recording panel only if it is hidden. The keyboard is dismissed first so it
        // does not cover the panel.
        recordiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rootRecording.getVisibility()!=View.VISIBLE) {
                    hideKeyboardFrom(chatet);
                    rootRecording.setVisibility(View.VISIBLE);
                }
            }
        });


        sent_btn=findViewById(R.id.img_send);
        chatet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field shows the gray send background and any text shows the active one.
                // The click handler checks the length again, so the background is only a visual
                // hint.
                String str = String.valueOf(s);
                if(str.length()==0)
                    sent_btn.setBackgroundResource(R.mipmap.send_bkg_gray);
                else
                    sent_btn.setBackgroundResource(R.mipmap.send_bkg);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        try {
            // Everything in this block depends on the "user" extra parsing as JSON. Any failure is
            // only printed, which leaves userObject, gcmid or AppClass.chatID unset for the later
            // calls that read them.
            userObject = new JSONObject(getIntent().getStringExtra("user"));
            userName.setText(userObject.getString("name"));
            img.setImageURI(Uri.parse(userObject.getString("photourl")));
            MCrypt mCrypt = new MCrypt();
            // The stored gcmid goes through MCrypt.decrypt, and the resulting bytes become a
            // String in the platform default charset.
            gcmid = new String(mCrypt.decrypt(userObject.getString("gcmid")));
            AppClass.chatID = userObject.getString("id");
            // Moves this friend to the front of the three SORT preference slots before the unread
            // counter is touched.
            setPrefValue(userObject);
            // Both branches write "0" under "<id>newmsg". After the chat opens, this friend's
            // counter key therefore exists and is zero, whether or not it existed before.
            if(!AppClass.preferences.contains(AppClass.chatID+"newmsg")){
                SharedPreferences.Editor  editor = AppClass.preferences.edit();
                editor.putString(AppClass.chatID+"newmsg", "0");
                editor.apply();
                Log.e("CHATMSG-->",AppClass.chatID+"newmsg");
            }else{
                SharedPreferences.Editor  editor = AppClass.preferences.edit();
                editor.putString(AppClass.chatID+"newmsg", "0");
                editor.apply();
                Log.e("CHATMSG-->",AppClass.chatID+"newmsg");
            }

        }catch (Exception e){e.printStackTrace();}


        sent_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is never sent, yet the field is cleared on every tap. If the push
                // request fails later, its error listener puts the text back.
                if(chatet.getText().toString().length()>0){
                    sendMessage(chatet.getText().toString());
                }
                chatet.setText("");
            }
        });

        // showRecords and getLastSeen read userObject and gcmid, which are set only if the try
        // block above succeeded. getOnlineStatus starts the 30-second polling timer right away.
        showRecords();
        getOnlineStatus();
        getLastSeen();

        atc_iv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult, which saves, uploads and
                // sends it.
                ImagePicker.pickImage(ChatActivity.this,"Select image");
            }
        });

        back_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        profileiv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the friend JSON together with lastSeen. lastSeen is still "none" until
                // the last-active lookup has answered.
                try {
                    Intent intent = new Intent(ChatActivity.this,ProfileActivity.class);
                    intent.putExtra("JSON",userObject.toString());
                    intent.putExtra("FROM","CHAT");
                    intent.putExtra("SEEN",lastSeen);
                    startActivity(intent);
                }catch (Exception e){e.printStackTrace();}


            }
        });

        startbtn = findViewById(R.id.star_btn);
        playbtn = findViewById(R.id.play_btn);
        playbtn2 = findViewById(R.id.play_btn2);
        sendbtn = findViewById(R.id.send_btn);
        seekBar = findViewById(R.id.seekbar);
        countTimer = findViewById(R.id.counttime);
        countTimer2 = findViewById(R.id.counttime2);

        rootRecording = findViewById(R.id.rootLayoutRecording);
        playerRoot = findViewById(R.id.rootLayoutPlayer);
        seekBar2 = findViewById(R.id.seekbar2);
        // Both seek bars are disabled here, and nothing in this class enables them.
        seekBar.setEnabled(false);
        seekBar2.setEnabled(false);
        // The recording panel starts with Play and Send grayed out and not clickable. They are
        // enabled only after a recording stops.
        offPlayButton();
        offSendButton();

        disableLay = findViewById(R.id.disableLayout);
        try {
            // A "block" value of "2" shows the disabling overlay and any other value hides it. A
            // missing key is printed and leaves the overlay as the layout defines it.
            if(userObject.getString("block").equalsIgnoreCase("2"))
                disableLay.setVisibility(View.VISIBLE);
            else
                disableLay.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh recorder for each recording. The calls follow MediaRecorder's required order
     * (source, then output format, then encoder and output file), and they must come before
     * prepare() in startStopAudioRecord. getFilePath also sets lastRecording, so each recording
     * gets its own timestamped .3gp file. Errors are only printed.
     */
    public void initRecorder() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(getFilePath());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses the given view's window token, so any view attached to this window will do.
     */
    public void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the shared static player for the given source and prepares it synchronously, so the
     * call blocks until the source is ready or throws. Only IOException is caught here. On
     * completion the player is stopped, released and nulled, and playbtn2 goes back to PLAY with
     * tag "0", so the next tap in clickPlay2 builds a new player.
     */
    public static void initMediaPlayer(String file_url) { //this method initialize MediaPlayer object
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file_url);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        mp.stop();
                        mPlayer.release();
                        mPlayer = null;
                        playbtn2.setText("PLAY");
                        playbtn2.setTag("0");
                        playbtn2.setBackgroundColor(Color.parseColor("#D81B60"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mPlayer.prepare();

            // The prepared listener writes the player's duration, formatted by formatMilliSeconds,
            // into countTimer2.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    countTimer2.setText(formatMilliSeconds(mPlayer.getDuration()));
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits a millisecond count into hours, minutes and seconds. Hours appear only when non-zero,
     * and only seconds are zero-padded. Example: 125000 gives 0 h, 2 min and 5 s and returns
     * "2:05". 3725000 gives 1 h, 2 min and 5 s and returns "1:2:05".
     */
    public static String formatMilliSeconds(long milliSeconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time

        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        // Taking the remainder of an hour keeps minutes in 0..59 once hours are removed. Seconds
        // likewise use the remainder of a minute, giving 0..59.
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours > 0) {
            finalTimerString = hours + ":";
        }
        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Toggles playback of play_url_audio based on the button tag. Tag "0" means idle: tapping
     * starts playback and sets STOP with tag "1". Tag "1" stops, releases and nulls the shared
     * player. If a player is already live, the tap resumes it; otherwise a new player is built and
     * started one second later on this thread's looper.
     */
    public void clickPlay2(View view){
        try {
            if (view.getTag().toString().equalsIgnoreCase("0")) {
                if(mPlayer!=null) {
                    try {
                        mPlayer.start();
                    } catch (Exception e2) { e2.printStackTrace(); }
                }else{
                    initMediaPlayer(play_url_audio);
                    // start() runs 1000 ms after the player is built. If the shared player is null
                    // or released by then, the exception is printed and nothing plays.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPlayer.start();
                            }catch (IllegalStateException e){e.printStackTrace();}
                            catch (Exception e){e.printStackTrace();}
                        }
                    },1000);
                }
                hideKeyboardFrom(chatet);
                ((Button)view).setText("STOP");
                ((Button)view).setTag("1");
                ((Button)view).setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
            } else {
                ((Button)view).setText("PLAY");
                ((Button)view).setTag("0");
                ((Button)view).setBackgroundColor(getResources().getColor(R.color.purple_500));
                // Stopping always releases and nulls the player, so the next PLAY starts from the
                // beginning with a fresh one.
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }catch (IllegalStateException e){e.printStackTrace();}
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Hides the player panel first, then tears down any live player. If teardown throws, the catch
     * still resets playbtn2 to PLAY with tag "0".
     */
    public void onPlayerClose2(View view){
        playerRoot.setVisibility(View.GONE);
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                playbtn2.setText("PLAY");
                playbtn2.setTag("0");
                playbtn2.setBackgroundColor(getResources().getColor(R.color.purple_500));
            }
        }catch (Exception e){
            playbtn2.setText("PLAY");
            playbtn2.setTag("0");
            playbtn2.setBackgroundColor(getResources().getColor(R.color.purple_500));
        }
    }

    /**
     * Closes the recording panel and undoes whatever it may have started. It resets the start
     * button and timer label, releases a preview player, cancels the record timer and stops the
     * recorder. Each step has its own try, so a failure in one, such as stop() on a recorder that
     * is not recording, does not skip the rest. The view argument is unused, which lets onDestroy,
     * onBackPressed and sendAudioAttach pass null.
     */
    public void onRecorderClose(View view){
        try{
            offPlayButton();
            offSendButton();
            startbtn.setText("START");
            startbtn.setTag("0");
            countTimer.setText("00:00");
            rootRecording.setVisibility(View.GONE);
        }catch (Exception e){}
        try{
            if(mPlayer!=null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                onStartButton();
            }
        }catch (Exception e){}
        try{
            // recordTimer is null when no recording has run, and the resulting exception is
            // swallowed.
            recordTimer.cancel();
        }catch (Exception e){}

        try{
            if(recorder!=null){
                recorder.stop();
                recorder.release();
                onStartButton();
            }
        }catch (Exception e){}
    }

    /**
     * Starts or stops a recording based on the button tag ("0" idle, "1" recording). Starting
     * builds a new recorder, prepares and starts it, then runs a one-second timer that updates
     * countTimer and stops on its own at maxRecordSeconds. Stopping, whether by tap or by the
     * limit, releases the recorder and enables Send and Play for the new file.
     */
    public void startStopAudioRecord(final View view){
        if(view.getTag().toString().equalsIgnoreCase("0")) {
            try {
                initRecorder();
                ((Button)view).setTag("1");
                ((Button)view).setText("STOP");
                recorder.prepare();
                recorder.start();
                // Trace: the first tick at 0 ms shows "00:00" and raises the counter to 1. The
                // tick near 59 s shows "00:59" and raises it to 60. The next tick finds 60 equal
                // to maxRecordSeconds, stops the recorder and timer and shows "01:00".
                timeCounter=0;
                recordTimer = new Timer();
                recordTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        // A TimerTask runs on the Timer's own thread, so the view and recorder
                        // work is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(timeCounter == maxRecordSeconds) {
                                    recordTimer.cancel();
                                    recordTimer = null;

                                    ((Button)view).setTag("0");
                                    ((Button)view).setText("START");
                                    recorder.stop();
                                    recorder.release();
                                    recorder = null;
                                    countTimer.setText("01:00");
                                    countTimer.setTextColor(getResources().getColor(R.color.purple_500));
                                    onSendButton();
                                    onPlayButton();
                                } else {
                                    String tcStr = String.valueOf(timeCounter);
                                    if(timeCounter < 10){
                                        tcStr = "0"+tcStr;
                                    }
                                    countTimer.setText("00:"+tcStr);
                                    timeCounter++;
                                }
                            }
                        });
                    }
                }, 0, 1000);
                // Play and Send stay disabled while recording, so the file being written can be
                // neither played nor uploaded.
                offSendButton();
                offPlayButton();
            } catch (IOException e) {
                e.printStackTrace();
                ((Button)view).setTag("0");
                ((Button)view).setText("START");
            }
        }else{
            ((Button)view).setTag("0");
            ((Button)view).setText("START");

            // The tap-to-stop path mirrors the limit path in the timer task: stop and release the
            // recorder, cancel the timer, then enable Send and Play.
            recorder.stop();
            recorder.release();
            recorder = null;
            recordTimer.cancel();
            recordTimer = null;
            onSendButton();
            onPlayButton();
        }
    }

    /**
     * Each of these toggles sets color, clickability, label and tag together, and each resets the
     * tag to "0". A button that is turned back on therefore starts in its idle state.
     */
    public void offPlayButton(){
        playbtn.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        playbtn.setClickable(false);
        playbtn.setText("Play");
        playbtn.setTag("0");
    }

    public void offSendButton(){
        sendbtn.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        sendbtn.setClickable(false);
        sendbtn.setText("SEND");
        sendbtn.setTag("0");
    }

    public void onPlayButton(){
        playbtn.setBackgroundColor(getResources().getColor(R.color.purple_500));
        playbtn.setClickable(true);
        playbtn.setText("PLAY");
        playbtn.setTag("0");
    }

    public void onSendButton(){
        sendbtn.setBackgroundColor(getResources().getColor(R.color.purple_500));
        sendbtn.setClickable(true);
        sendbtn.setText("SEND");
        sendbtn.setTag("0");
    }

    public void offStartButton(){
        startbtn.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        startbtn.setClickable(false);
        startbtn.setText("START");
        startbtn.setTag("0");
    }

    public void onStartButton(){
        startbtn.setBackgroundColor(getResources().getColor(R.color.purple_500));
        startbtn.setClickable(true);
        startbtn.setText("START");
        startbtn.setTag("0");
    }

    /**
     * Previews lastRecording through the shared player. While it plays, Start and Send are
     * disabled. The completion listener or a second tap (tag "1") releases the player and turns
     * them back on.
     */
    public void clickPlay(final View view){
        offStartButton();
        offSendButton();

        if(view.getTag().toString().equalsIgnoreCase("0")) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(lastRecording);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mp.stop();
                            mPlayer.release();
                            mPlayer = null;
                            ((Button)view).setText("PLAY");
                            ((Button)view).setTag("0");
                            onStartButton();
                            onSendButton();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // prepare() is synchronous, so start() can follow directly. Any failure is
                // printed, and the button still switches to STOP with tag "1".
                mPlayer.prepare();
                mPlayer.start();
            }catch (Exception e){e.printStackTrace();}
            ((Button)view).setText("STOP");
            ((Button)view).setTag("1");
        }else{
            ((Button)view).setText("PLAY");
            ((Button)view).setTag("0");
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            onStartButton();
            onSendButton();
        }
    }

    /**
     * Makes the Send button unclickable to block a second tap. The success and failure handlers in
     * uploadAudioFile make it clickable again.
     */
    public void clickSendAudio(View view){
        view.setClickable(false);
        uploadAudioFile();
    }

    /**
     * Builds "<external storage>/Crushify/Audio/AUDIO_<dd_yyyy_HH_mm_ss>.3gp" from the current
     * time. It creates the Crushify folder before its Audio child, because mkdir creates only one
     * level. The path is also stored in lastRecording as a side effect.
     */
    public String getFilePath() {
        String timeStamp = new SimpleDateFormat("dd_yyyy_HH_mm_ss").format(new Date());
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"Crushify/Audio/AUDIO_"+timeStamp+".3gp";

        File folder = new File(Environment
                .getExternalStorageDirectory().getAbsolutePath()+ File.separator+"Crushify");

        if (!folder.exists()) { folder.mkdir(); }

        File audioFolder = new File(Environment
                .getExternalStorageDirectory().getAbsolutePath()+ File.separator+"Crushify"+ File.separator+"Audio");
        if(!audioFolder.exists()) { audioFolder.mkdir(); }

        lastRecording=filepath;
        return filepath;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the message list gets menu_list; other views keep the default menu.
        if (v.getId()==R.id.listvirew) {
            this.getMenuInflater().inflate(R.menu.menu_list, menu);
        }
    }

    /**
     * Keeps the three most recently opened chats in SORT1..SORT3, newest first, with "0" for empty
     * slots. A new id shifts the others down and drops SORT3. An id in SORT2 swaps with SORT1, and
     * an id in SORT3 moves to the front. An id already in SORT1 changes nothing. Example: with
     * slots A, B, C, opening C gives C, A, B, while opening D gives D, A, B.
     */
    private void setPrefValue(JSONObject user) {
        try {
            String id = user.getString("id");

            String value1 = AppClass.preferences.getString("SORT1", "0");
            String value2 = AppClass.preferences.getString("SORT2", "0");
            String value3 = AppClass.preferences.getString("SORT3", "0");

            if(!value1.equalsIgnoreCase(id) && !value2.equalsIgnoreCase(id) && !value3.equalsIgnoreCase(id)){
                SharedPreferences.Editor editor = AppClass.preferences.edit();
                editor.putString("SORT1", id);
                editor.putString("SORT2", value1);
                editor.putString("SORT3", value2);
                editor.apply();
            }else if(value2.equalsIgnoreCase(id)){
                SharedPreferences.Editor editor = AppClass.preferences.edit();
                editor.putString("SORT1", value2);
                editor.putString("SORT2", value1);
                editor.putString("SORT3", value3);
                editor.apply();
            }else if(value3.equalsIgnoreCase(id)){
                SharedPreferences.Editor editor = AppClass.preferences.edit();
                editor.putString("SORT1", value3);
                editor.putString("SORT2", value1);
                editor.putString("SORT3", value2);
                editor.apply();
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Timer task for status polling. Each run encrypts the friend id with MCrypt, hex-encodes it
     * into the shared encrypted field, and queues a POST to getonlinestatus.php. A reply with
     * status "1" sets the label to "online" when info.online is "1" and to "offline" otherwise.
     * Any other status leaves the label unchanged.
     */
    private class MyTask extends TimerTask {
        @Override
        public void run() {
            Log.e("TimerTask","Started");
            getAndSetStatus();
        }

        private void getAndSetStatus() {
            MCrypt mCrypt = new MCrypt();
            try {
                encrypted = MCrypt.bytesToHex(mCrypt.encrypt(userObject.getString("id")));
            } catch (Exception e) { e.printStackTrace(); }

            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/WebServices/Crushify/getonlinestatus.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject  = new JSONObject(response);
                        if(jsonObject.getString("status").equalsIgnoreCase("1")){
                            JSONObject info = jsonObject.getJSONObject("info");
                            if(info.getString("online").equalsIgnoreCase("1")){
                                onlinetv.setText("online");
                            }else {
                                onlinetv.setText("offline");
                            }
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The encrypted id goes into both the form body and a header. It is read when
                    // Volley asks for the body and headers, so the latest value of the shared
                    // field is used.
                    params.put("myid",encrypted.trim());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("myid",encrypted.trim());
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            // 50000 ms socket timeout, one retry, default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppClass.requestQueue.add(stringRequest);
        }
    }

    /**
     * Starts a daemon timer that runs MyTask at once and then every 30000 ms; being a daemon, it
     * does not keep the process alive. onCreate calls this once, and onResume calls it only while
     * myTimer is null.
     */
    private void getOnlineStatus(){

        myTimer = new Timer("MyTimer", true);
        myTimer.scheduleAtFixedRate(new MyTask(), 0, 30000);
    }

    /**
     * Raw last_active value from the lookup, in seconds since the epoch, and "none" until a reply
     * arrives.
     */
    String last_active_str="none";
    /**
     * Fetches the friend's push player record by gcmid and reads last_active, in seconds since the
     * epoch. It formats this into lastSeen as local "MMM dd,yyyy hh:mm a" for the profile screen.
     * If the friend has been inactive for at least 20 minutes, the label shows "offline".
     */
    public void getLastSeen(){
        String urlStr = "https://onesignal.com/api/v1/players/" + gcmid + "?app_id=YOUR_ONESIGNAL_APP_ID";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlStr, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    last_active_str = object.getString("last_active");

                    TimeZone tz = Calendar.getInstance().getTimeZone();
                    SimpleDateFormat localFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
                    localFormat.setTimeZone(tz);
                    // Seconds are multiplied by 1000 because Date takes milliseconds. The text is
                    // then parsed back into a Date and formatted again with the same pattern and
                    // zone, which yields the same minute-precision text.
                    String last = localFormat.format(new Date(Long.parseLong(last_active_str)*1000));

                    Date lastActiveDate = new Date();
                    try {
                        lastActiveDate = localFormat.parse(last);
                    } catch (Exception e) { e.printStackTrace(); }


                    SimpleDateFormat seenFormat = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
                    seenFormat.setTimeZone(tz);

                    lastSeen = seenFormat.format(lastActiveDate);
                    Log.e("Last Active",">> "+lastSeen);
                    Log.e("Player id",">> "+gcmid);


                    // last_active is in seconds
                    long now = new Date().getTime();
                    // Example: a last_active 1000 s ago gives dif 1,000,000 ms, below the
                    // 1,200,000 ms threshold (20 × 60 × 1000), so nothing changes. 1500 s ago
                    // gives 1,500,000 ms, and the friend is marked offline.
                    long dif  = now - Long.parseLong(last_active_str)*1000;

                    if(dif >= (20*60*1000)){

                        try {
                            // updateStatusInfo runs only while the friend JSON from the intent
                            // still says online "1". The label switches to offline either way,
                            // though the next poll can set it again from the server's answer.
                            if(userObject.getString("online").equalsIgnoreCase("1"))
                                updateStatusInfo();
                        } catch (JSONException e) { e.printStackTrace(); }

                        onlinetv.setText("offline");
                    }

                } catch (Exception e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { error.printStackTrace(); }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);
    }

    String lastSeen="none";
    String friendEmail=null;
    /**
     * Sends a PUT to updatestatus.php with the friend's email, passed through MCrypt and
     * hex-encoded, and online "0"; the reply is only logged. friendEmail is read inside getParams
     * and getHeaders, so it must be assigned before the request is queued, as the first lines here
     * do.
     */
    private void updateStatusInfo(){
        try {
            friendEmail= userObject.getString("email");
        }catch (Exception e){e.printStackTrace();}

        StringRequest stringRequest = new StringRequest(Request.Method.PUT, "https://api.example/WebServices/Crushify/updatestatus.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getString("status").equalsIgnoreCase("1")){
                        Log.e("Status Update","Success");
                    }else{
                        Log.e("Status Update","Failed");
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { error.printStackTrace(); }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // If encryption throws, the request still goes out with an empty email value.
                String encryptedEmail = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    encryptedEmail = MCrypt.bytesToHex(mCrypt.encrypt(friendEmail.trim()));
                }catch (Exception e){e.printStackTrace();}
                params.put("email",encryptedEmail);
                params.put("online","0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String encryptedEmail = "";
                try {
                    MCrypt mCrypt = new MCrypt();
                    encryptedEmail = MCrypt.bytesToHex(mCrypt.encrypt(friendEmail.trim()));
                }catch (Exception e){e.printStackTrace();}
                params.put("email",encryptedEmail);
                params.put("online","0");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(stringRequest);
    }

    /**
     * Rebuilds the shared AppClass.msgArray from this friend's database and installs a fresh
     * adapter on the shared list. The nested query takes the newest 300 rows by id and re-sorts
     * them ascending, so the list shows at most 300 messages, oldest first. Cursor columns are
     * read by position 0..5 as id, message, attachstr, fromuser, touser and createdat, so the chat
     * table's column order has to match.
     */
    public void showRecords(){

        try {
            if (AppClass.msgArray != null) {
                // The previous list is emptied before the field is replaced, so any adapter still
                // holding the old list sees it empty.
                AppClass.msgArray.clear();
            }
        }catch (Exception e){e.printStackTrace();}

        AppClass.msgArray = new ArrayList<DbMessagePojo>();

        try {
            String databasename = "database"+userObject.getString("id")+".db";
            CreateDatabase createDatabase = new CreateDatabase(databasename,this);
            SQLiteDatabase database = createDatabase.getDatabase();

            String sql = "select * from (select * from chat order by id DESC limit 300) order by id ASC";
            Cursor cursor = database.rawQuery(sql,null);
            if (cursor.moveToFirst()) {
                do {
                    DbMessagePojo messagePojo = new DbMessagePojo();
                    String id = cursor.getString(0);
                    String message = cursor.getString(1);
                    String attachstr = cursor.getString(2);
                    String fromuser = cursor.getString(3);

                    String touser = cursor.getString(4);
                    String createdat = cursor.getString(5);

                    messagePojo.setId(id);
                    messagePojo.setMessage(message);
                    messagePojo.setAttachstr(attachstr);
                    messagePojo.setFromuser(fromuser);
                    messagePojo.setTouser(touser);
                    messagePojo.setCreatedat(createdat);

                    AppClass.msgArray.add(messagePojo);
                } while (cursor.moveToNext());
            }
            try {
                AppClass.msgAdapter = new ListViewMsgAdapter(ChatActivity.this,AppClass.msgArray);
                AppClass.listViewMsg.setAdapter(AppClass.msgAdapter);
                // Scrolls to the last row now. The observer repeats this on every
                // notifyDataSetChanged, which keeps newly sent messages in view.
                AppClass.listViewMsg.setSelection(AppClass.msgAdapter.getCount() - 1);
                AppClass.msgAdapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        AppClass.listViewMsg.setSelection(AppClass.msgAdapter.getCount() - 1);
                    }
                });
            }catch (Exception e){e.printStackTrace();}
            cursor.close();
            database.close();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Sends a text message as a push to the friend's player id. The message is a JSON of me
     * (text), fu (own userid), tu (friend id) and at ("none" for text), serialized into
     * contents.en. The row is stored in the friend's database and appended to the visible list
     * only after the push request succeeds. On failure, a toast appears and the text goes back
     * into the input field.
     */
    private void sendMessage(final String msg){
        String sendingmsg="No text";
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("me", msg);
            messageObj.put("fu", AppClass.userid);
            messageObj.put("tu", userObject.getString("id"));
            messageObj.put("at", "none");

            sendingmsg  = messageObj.toString();

            jsonObject.put("app_id", "YOUR_ONESIGNAL_APP_ID");

            jsonArray = new JSONArray();
            jsonArray.put(gcmid.trim());

            jsonObject.put("include_player_ids", jsonArray);

            JSONObject contents = new JSONObject();
            contents.put("en", sendingmsg);
            jsonObject.put("contents", contents);

        } catch (JSONException e) { e.printStackTrace();  }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://onesignal.com/api/v1/notifications", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("SENT MSG","SUCCESS "+response);

                try {
                    // The stored row carries attachstr "none"; onContextItemSelected checks this
                    // marker before copying text.
                    String databasename = "database"+userObject.getString("id")+".db";
                    CreateDatabase createDatabase = new CreateDatabase(databasename,ChatActivity.this);
                    //String message, String attachstr, String fromuser, String touser
                    createDatabase.insertIntoDatabase(msg,"none",AppClass.userid,userObject.getString("id"));
                    createDatabase.closeDatabase();

                    // The list entry is rebuilt by parsing contents.en back, so it carries exactly
                    // what was pushed. It has no id, and its createdat is the current UTC time as
                    // "yyyy-MM-dd HH:mm:ss".
                    final DbMessagePojo pendingMessage = new DbMessagePojo();
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    JSONObject obj = new JSONObject(contents.getString("en"));
                    String me = obj.getString("me");
                    String at = obj.getString("at");
                    String fu = obj.getString("fu");
                    String tu = obj.getString("tu");
                    pendingMessage.setMessage(me);
                    pendingMessage.setAttachstr(at);
                    pendingMessage.setFromuser(fu);
                    pendingMessage.setTouser(tu);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timeStamp = sdf.format(new Date());
                    pendingMessage.setCreatedat(timeStamp);
                    // The list update is posted to the main looper. If the in-memory list is
                    // empty, showRecords reloads the whole history, which now includes the row
                    // just inserted. Otherwise the entry is appended and the adapter notified, and
                    // the observer from showRecords scrolls to the end.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("UI thread2", "I am the UI thread");
                            if(AppClass.msgArray.size()!=0) {
                                try {
                                    AppClass.msgArray.add(pendingMessage);
                                    AppClass.msgAdapter.notifyDataSetChanged();
                                }catch (Exception e){e.printStackTrace();}
                            }else{
                                showRecords();
                            }
                        }
                    });
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SENT MSG","FAILED");
                Toast.makeText(ChatActivity.this,"Please try again!",Toast.LENGTH_LONG).show();
                // The send click handler has already cleared the field, so this restores the
                // unsent text.
                chatet.setText(msg);
            }
        }){
            // A JsonObjectRequest with a non-null body is sent as POST. The push body goes out as
            // UTF-8 JSON.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type","application/json; charset=UTF-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(jsonObjectRequest);

    }

    /**
     * API levels below 11 have only the legacy text clipboard. Newer levels store a plain-text
     * ClipData labelled "Copied Text".
     */
    private void setClipboard(String text) {
        if(Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes AppClass.msgArray directly, which matches the list because the
        // adapter is built on that same list. Only text messages (attachstr "none") are copied.
        // Image and audio messages put "Invalid Text" on the clipboard instead.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.add:
                if(AppClass.msgArray.get(info.position).getAttachstr().equalsIgnoreCase("none")) {
                    setClipboard(AppClass.msgArray.get(info.position).getMessage());
                }else{
                    setClipboard("Invalid Text");
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restarts status polling 1500 ms after resuming if onStop has cancelled it. If
     * AppClass.isFrdRemoved is set, it sets fromChat and finishes the chat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppClass.isChat=true;
        try {
            statusHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(myTimer==null)
                        getOnlineStatus();
                }
            },1500);
        }catch (Exception e){e.printStackTrace();}

        if(AppClass.isFrdRemoved){
            Log.e("BLOCK","FriendRemoved");
            AppClass.fromChat=true;
            finish();
        }

        // The isProfile flag is only cleared and logged here.
        if(AppClass.isProfile){
            AppClass.isProfile=false;

            Log.e("LEAD","CHAT RECACHING");
        }
    }

    /**
     * isChat is cleared as soon as the screen leaves the foreground, before onStop runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppClass.isChat=false;
    }

    /**
     * Stops polling by removing pending delayed restarts and cancelling and nulling the timer, so
     * onResume can start a new one. If myTimer is already null, the cancel call throws and the
     * exception is printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppClass.isChat=false;
        AppClass.fromChat=true;
        Log.e("onStop","CHAT ACT");
        statusHandler.removeCallbacksAndMessages(null);
        try {
            myTimer.cancel();
            myTimer = null;
            Log.e("TimerTask","STOP");
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Releases the recorder, preview player and record timer through onRecorderClose(null), then
     * cancels polling if onStop has not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppClass.isChat=false;
        AppClass.fromChat=true;
        Log.e("onDestroy","CHAT ACT");
        onRecorderClose(null);
        try {
            if(myTimer!=null) {
                myTimer.cancel();
                myTimer = null;
                Log.e("TimerTask", "STOP");
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppClass.isChat=true;
    }

    /**
     * Handles only a successful image pick. The bitmap is saved as JPEG at quality 100 to
     * "<external storage>/Crushify/IMG_<userid><yyyy_MM_dd_HH_mm_ss>.jpg", the path is stored in
     * AppClass.attch_img, and uploadImageFile sends it. The folder is created first because
     * FileOutputStream cannot create a missing directory. Try-with-resources closes the stream
     * before the upload reads the file.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ImagePicker.PICK_IMAGE_ID) {
                try {
                    Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
                    String imagepath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"Crushify/IMG_"+AppClass.userid+getDateTime()+".jpg";
                    File folder = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath() + File.separator + "Crushify");
                    if(!folder.exists()) { folder.mkdir(); }
                    try (FileOutputStream out = new FileOutputStream(imagepath)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    }
                    AppClass.attch_img = imagepath;
                    Log.e("Image from chat",">> "+imagepath);
                    uploadImageFile();
                } catch (Exception e) { e.printStackTrace();  }

            }
        }else { Log.e("NO","SELECTION"); }
    }

    /**
     * Local-time stamp in the form "yyyy_MM_dd_HH_mm_ss", used in image file names.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Uploads AppClass.attch_img as multipart field "file" to uploadattach.php behind a progress
     * HUD that cannot be cancelled. A JSON reply with status "1" passes its path to
     * sendMessageAttach, which dismisses the HUD once the push finishes. The other outcomes
     * handled here dismiss it directly.
     */
    private void uploadImageFile() {
        int TIMEOUT_MILLI = 65000;
        kProgressHUD = KProgressHUD.create(ChatActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel("Uploading...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Connect timeout of 65000 ms and overall socket timeout of 36000 ms.
        httpClient.setConnectTimeout(TIMEOUT_MILLI);
        httpClient.setTimeout(36000);
        RequestParams requestParams = new RequestParams();
        try {
            File f = new File(AppClass.attch_img);
            requestParams.put("file", f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            kProgressHUD.dismiss();
        }

        httpClient.post("https://api.example/WebServices/Crushify/uploadattach.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String s = new String(responseBody);
                Log.e("Upload Result",">> "+s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if(jsonObject.getString("status").equalsIgnoreCase("1")){
                        String path  = jsonObject.getString("path");
                        Log.e("Uploaded Path",">> "+path);
                        sendMessageAttach(path);
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(ChatActivity.this,"Please try again!",Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                kProgressHUD.dismiss();
                Log.e("Upload","Fail");
            }
        });
    }

    /**
     * Same flow as uploadImageFile, but for lastRecording and posted to uploadaudio.php; nothing
     * happens when no recording path exists. Both outcomes make sendbtn clickable again after
     * clickSendAudio disabled it. A status "1" reply hands the returned path to sendAudioAttach.
     */
    private void uploadAudioFile() {
        if(lastRecording != null) {
            int TIMEOUT_MILLI = 65000;
            kProgressHUD = KProgressHUD.create(ChatActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Uploading...")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setConnectTimeout(TIMEOUT_MILLI);
            httpClient.setTimeout(36000);
            RequestParams requestParams = new RequestParams();
            try {
                File f = new File(lastRecording);
                requestParams.put("file", f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                kProgressHUD.dismiss();
            }

            httpClient.post("https://api.example/WebServices/Crushify/uploadaudio.php", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String s = new String(responseBody);
                    sendbtn.setClickable(true);
                    Log.e("Upload Result", ">> " + s);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                            String path = jsonObject.getString("path");
                            Log.e("Uploaded Path", ">> " + path);
                            sendAudioAttach(path);
                        } else {
                            kProgressHUD.dismiss();
                            Toast.makeText(ChatActivity.this, "Please try again!", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        kProgressHUD.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    kProgressHUD.dismiss();
                    sendbtn.setClickable(true);
                    Log.e("Upload", "Fail");
                }
            });
        }
    }

    /**
     * Image counterpart of sendMessage. The uploaded path is the message text, and at is "yes",
     * which marks an image in the database and the list. The upload HUD is dismissed when the push
     * request succeeds or fails. On failure the input field is left untouched.
     */
    private void sendMessageAttach(final String msg){
        String sendingmsg="No text";
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("me", msg);
            messageObj.put("fu", AppClass.userid);
            messageObj.put("tu", userObject.getString("id"));
            messageObj.put("at", "yes");

            sendingmsg  = messageObj.toString();
            jsonObject.put("app_id", "YOUR_ONESIGNAL_APP_ID");
            jsonArray = new JSONArray();
            jsonArray.put(gcmid.trim());
            jsonObject.put("include_player_ids", jsonArray);

            JSONObject contents = new JSONObject();
            contents.put("en", sendingmsg);
            jsonObject.put("contents", contents);

        } catch (JSONException e) { e.printStackTrace();  kProgressHUD.dismiss();}

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://onesignal.com/api/v1/notifications", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("SENT MSG","SUCCESS "+response);

                try {
                    String databasename = "database"+userObject.getString("id")+".db";
                    CreateDatabase createDatabase = new CreateDatabase(databasename,ChatActivity.this);
                    //String message, String attachstr, String fromuser, String touser
                    createDatabase.insertIntoDatabase(msg,"yes",AppClass.userid,userObject.getString("id"));
                    createDatabase.closeDatabase();

                    final DbMessagePojo pendingMessage = new DbMessagePojo();
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    JSONObject obj = new JSONObject(contents.getString("en"));
                    String me = obj.getString("me");
                    String at = obj.getString("at");
                    String fu = obj.getString("fu");
                    String tu = obj.getString("tu");
                    pendingMessage.setMessage(me);
                    pendingMessage.setAttachstr(at);
                    pendingMessage.setFromuser(fu);
                    pendingMessage.setTouser(tu);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timeStamp = sdf.format(new Date());
                    pendingMessage.setCreatedat(timeStamp);
                 
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("UI thread2", "I am the UI thread");
                            if(AppClass.msgArray.size()!=0) {
                                try {
                                    AppClass.msgArray.add(pendingMessage);
                                    AppClass.msgAdapter.notifyDataSetChanged();
                                }catch (Exception e){e.printStackTrace();}
                            }else{
                                showRecords();
                            }
                        }
                    });
                    // The HUD is dismissed once the list update has been posted, without waiting
                    // for it to run.
                    kProgressHUD.dismiss();
                } catch (JSONException e) { e.printStackTrace(); kProgressHUD.dismiss();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SENT MSG","FAILED");
                Toast.makeText(ChatActivity.this,"Please try again!",Toast.LENGTH_LONG).show();
                kProgressHUD.dismiss();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type","application/json; charset=UTF-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Audio counterpart with at "yes3gp". After a successful push it also closes the recording
     * panel through onRecorderClose(null), which resets the recorder controls.
     */
    private void sendAudioAttach(final String msg){
        String sendingmsg="No text";
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONObject messageObj = new JSONObject();
            messageObj.put("me", msg);
            messageObj.put("fu", AppClass.userid);
            messageObj.put("tu", userObject.getString("id"));
            messageObj.put("at", "yes3gp");

            sendingmsg  = messageObj.toString();
            jsonObject.put("app_id", "YOUR_ONESIGNAL_APP_ID");
            jsonArray = new JSONArray();
            jsonArray.put(gcmid.trim());
            jsonObject.put("include_player_ids", jsonArray);

            JSONObject contents = new JSONObject();
            contents.put("en", sendingmsg);
            jsonObject.put("contents", contents);

        } catch (JSONException e) { e.printStackTrace();  kProgressHUD.dismiss();}

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://onesignal.com/api/v1/notifications", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("SENT MSG","SUCCESS "+response);

                try {
                    String databasename = "database"+userObject.getString("id")+".db";
                    CreateDatabase createDatabase = new CreateDatabase(databasename,ChatActivity.this);
                    //String message, String attachstr, String fromuser, String touser
                    createDatabase.insertIntoDatabase(msg,"yes3gp",AppClass.userid,userObject.getString("id"));
                    createDatabase.closeDatabase();

                    final DbMessagePojo pendingMessage = new DbMessagePojo();
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    JSONObject obj = new JSONObject(contents.getString("en"));
                    String me = obj.getString("me");
                    String at = obj.getString("at");
                    String fu = obj.getString("fu");
                    String tu = obj.getString("tu");
                    pendingMessage.setMessage(me);
                    pendingMessage.setAttachstr(at);
                    pendingMessage.setFromuser(fu);
                    pendingMessage.setTouser(tu);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String timeStamp = sdf.format(new Date());
                    pendingMessage.setCreatedat(timeStamp);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("UI thread2", "I am the UI thread");
                            if(AppClass.msgArray.size()!=0) {
                                try {
                                    AppClass.msgArray.add(pendingMessage);
                                    AppClass.msgAdapter.notifyDataSetChanged();
                                }catch (Exception e){e.printStackTrace();}
                            }else{
                                showRecords();
                            }
                        }
                    });
                    kProgressHUD.dismiss();
                    onRecorderClose(null);
                } catch (JSONException e) { e.printStackTrace(); kProgressHUD.dismiss();}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SENT MSG","FAILED");
                Toast.makeText(ChatActivity.this,"Please try again!",Toast.LENGTH_LONG).show();
                kProgressHUD.dismiss();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type","application/json; charset=UTF-8");
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppClass.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Back first closes an open recording panel, which stops any recording or preview. Only when
     * the panel is hidden does it run ShowAd's showAdsWithLoading and finish the activity from the
     * onAction callback.
     */
    @Override
    public void onBackPressed() {
        if(rootRecording.getVisibility() == View.VISIBLE)
            onRecorderClose(null);
        else {
            new ShowAd(ChatActivity.this) {
                @Override
                public void onAction() {
                    finish();
                }
            }.showAdsWithLoading();
        }
    }
}
