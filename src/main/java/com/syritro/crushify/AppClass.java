/*
 * Application subclass that holds process-wide state in public static fields: the shared
 * preferences, one Volley RequestQueue, the signed-in user's profile (filled by
 * AgreementActivity.loadUser) and references to views and adapters. onCreate sets the application
 * context, the queue and the preferences first, then installs the emoji provider, Fresco and
 * OneSignal with OSNotifyReceiver. updateOpenThing then counts app launches and writes default
 * preference values. Activities read these statics directly, so they depend on onCreate having
 * run.
 */
package com.syritro.crushify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.onesignal.OneSignal;
import com.syritro.crushify.ui.ListViewMsgAdapter;
import com.syritro.crushify.utils.DbMessagePojo;
import com.syritro.crushify.utils.OSNotifyReceiver;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.List;

import org.json.JSONArray;

public class AppClass extends Application {

    /**
     * FollowersActivity passes this Activity to its list adapter.
     */
    public static Activity context;

    public static boolean isProfile=false;  // check for current activity is profile page
    public static boolean fromChat=false;    // check if profile page is open from chat window so that you can come back


    public static JSONArray jsonArrayFriends;
    public static List<DbMessagePojo> msgArray;
    public static SharedPreferences preferences;
    /**
     * Profile fields hold these placeholder values until loadUser overwrites them with server
     * data.
     */
    public static String photo_url="none";
    public static String name="none";
    public static String gcmid="0";
    public static String email="none";
    public static String userid="0";
    public static int Gender=1;
    public static String string_Date="Select Date";
    public static String job="none";
    public static String current_location="none";
    public static String description="none";
    public static int interest=1;
    public static String chatID="0";
    public static String online="1";
    public static String block="0";
    public static String appOnline="0";
    public static boolean isChat=false;
    public static boolean isFrdRemoved=false;
    public static ListView listView;
    public static ListView listViewReq;
    public static String chatPositionid="0";
    public static String attch_img="none";
    public static ListView listViewMsg;
    public static ListView listViewChat;
    public static int profilePosition=0;

    public static RequestQueue requestQueue;

    public static ListViewMsgAdapter msgAdapter;

    public static TextView date_sel_tv;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }


    public static Context universalContext;

    public static TextView frdCount;
    public static boolean addFriend=false;

    public static GoogleSignInAccount account;


    public static SimpleDraweeView photo_profile;



    @Override
    public void onCreate() {
        super.onCreate();

        universalContext=getApplicationContext();
        // The queue and the preferences are set here because activities use them directly, for
        // example AgreementActivity.onAgree.
        requestQueue= Volley.newRequestQueue(this);




        // Every preference key used in the app lives in the "Crushify" file.
        preferences=getSharedPreferences("Crushify",Context.MODE_PRIVATE);
        Log.e("APPCLASS","APP_STARTED");

        EmojiManager.install(new GoogleEmojiProvider());
        Fresco.initialize(this);


        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications, and OSNotifyReceiver also handles each one.
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new OSNotifyReceiver())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();

        // A failure in the launch counter or the defaults is logged so that the rest of startup
        // still runs.
        try {
            updateOpenThing();
        } catch (Exception e) {
            e.printStackTrace();
        }



        AudienceNetworkAds.isInAdsProcess(getApplicationContext());

    }

    /**
     * The "OPEN" launch counter starts at 1 and goes up by one on each start. Once it reads 10, it
     * is no longer incremented and Fresco's caches are cleared instead. For example, launches 1 to
     * 10 store 1 to 10, and the 11th launch and every launch after it read 10 and clear the
     * caches.
     */
    public void updateOpenThing(){
        if (preferences.contains("OPEN")){
            int openCount=preferences.getInt("OPEN",0);
            if (openCount==10){
                Fresco.getImagePipeline().clearCaches();

            }else{
                SharedPreferences.Editor editor=preferences.edit();
                editor.putInt("OPEN",openCount+1);
                editor.apply();

            }

        }else{
            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt("OPEN",1);
            editor.apply();

        }

        // "SORT1" acts as the marker for all three sort keys, which are written together only when
        // it is absent.
        if (!preferences.contains("SORT1")){
            SharedPreferences.Editor editor=preferences.edit();
            editor.putString("SORT1","0");
            editor.putString("SORT2","0");
            editor.putString("SORT3","0");
            editor.apply();

        }

        // "WORLD" defaults to "1" on first run and is never overwritten here.
        if (!preferences.contains("WORLD")){
            SharedPreferences.Editor editor=preferences.edit();
            editor.putString("WORLD","1");
            editor.apply();

        }



    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("APPCLASS","APP_TERMINATED");
    }
}
