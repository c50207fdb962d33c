/*
 * Handles each OneSignal push as it arrives. The body is parsed as JSON. An "at" value of FRD
 * raises a system notification showing the "me" text. Any other value is treated as a chat message
 * from the "fu" sender and stored in that sender's own database file. After storing, the message
 * is either appended to the open chat's in-memory list on the main thread, flagged in shared
 * preferences with a beep, or flagged and surfaced by a list refresh or a system notification. All
 * of this relies on static state in AppClass (context, chat flags, message list, adapter,
 * preferences) being set up beforehand.
 */
package com.syritro.crushify.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.R;
import com.syritro.crushify.SplashActivity;
import com.syritro.crushify.database.CreateDatabase;
import com.syritro.crushify.fragments.ChatFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OSNotifyReceiver implements OneSignal.NotificationReceivedHandler {
    /**
     * These fields hold the last parsed push and are reset at the start of every call, so they
     * only mean something during one notificationReceived.
     */
    JSONObject json;
    String messageText;
    String attachType;
    /**
     * True while the process named myPackage is in the foreground, a screen of it in front of the
     * user; false in the background or when it isn't listed.
     */
    public boolean isForeground(String myPackage){
        ActivityManager manager=(ActivityManager)AppClass.universalContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process whose name matches decides the result; later entries are not
                // checked.
                if (process.processName.equals(myPackage)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
    @Override
    public void notificationReceived(OSNotification osNotification) {
        // The body is expected to be a JSON object with the keys "at", "me", "fu" and "tu".
        String payload=osNotification.payload.body;
        Log.e("Onesignal Push", ">> "+payload);
        // The reset keeps a previous push's values from being reused when parsing this one fails.
        json = null;
        attachType = null;
        messageText = null;
        try {
            json=new JSONObject(payload.trim());
            attachType=json.getString("at");
            // "at" is read before "me", so a payload that has "at" but lacks "me" leaves
            // attachType set and messageText null.
            messageText=json.getString("me");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // If parsing failed above, attachType is null, so this throws and the outer catch
            // drops the push.
            if(attachType.equalsIgnoreCase("FRD")){
                Intent intent = new Intent(AppClass.universalContext, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                showNotification(AppClass.universalContext,"Crushify",messageText,intent);
            }else{
                try{
                    // The untrimmed payload is parsed again here, and any missing key throws a
                    // JSONException, which is caught below so the message is dropped before
                    // anything is stored.
                    JSONObject object = new JSONObject(payload);
                    String fromUser=object.getString("fu");
                    // The sender id becomes part of a file name, so ids containing a slash or
                    // backslash are rejected before a database is opened.
                    if (fromUser.indexOf('/') >= 0 || fromUser.indexOf('\\') >= 0) {
                        Log.e("Onesignal Push", "Invalid sender id: " + fromUser);
                        return;
                    }
                    // Each sender gets its own file; for example, fu "42" gives "database42.db".
                    String databaseName="database"+fromUser+".db";
                    CreateDatabase database = new CreateDatabase(databaseName , AppClass.universalContext);
                    // The arguments are passed in the order message, attachment type, sender,
                    // recipient.
                    database.insertIntoDatabase(object.getString("me"),object.getString("at"),object.getString("fu"),object.getString("tu"));
                    database.closeDatabase();
                    // There are three cases: a chat is open with this sender, a chat is open with
                    // someone else, or no chat is open.
                    if (AppClass.isChat) {
                        if (AppClass.chatID.equalsIgnoreCase(object.getString("fu"))) {
                            final DbMessagePojo dbMessage=new DbMessagePojo();
                            String msg=object.getString("me");
                            String at=object.getString("at");
                            String fu=object.getString("fu");
                            String tu=object.getString("tu");
                            dbMessage.setMessage(msg);
                            dbMessage.setAttachstr(at);
                            dbMessage.setFromuser(fu);
                            dbMessage.setTouser(tu);
                            // The timestamp is the current time formatted as yyyy-MM-dd HH:mm:ss
                            // in UTC, not local time.
                            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String createdAt = utcFormat.format(new Date());
                            dbMessage.setCreatedat(createdAt);

                            // The shared list and its adapter are changed on the main looper,
                            // because Android list adapters must only be touched on the UI thread.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread
                                    Log.e("UI thread", "I am the UI thread chat");
                                    try{

                                        // Any failure here is only logged, since the message is
                                        // already saved in the database.
                                        AppClass.msgArray.add(dbMessage);
                                        AppClass.msgAdapter.notifyDataSetChanged();

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                            });



                        } else {
                            // The key is the sender id followed by "newmsg", so sender "42" sets
                            // "42newmsg" to "1".
                            SharedPreferences.Editor editor = AppClass.preferences.edit();
                            editor.putString(object.getString("fu") + "newmsg", "1");
                            editor.apply();
                            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                            // The beep plays for 2000 ms at volume 80 out of 100, then is let go.
                            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 2000);
                            // The delay matches the tone's 2000 ms length, so the generator is
                            // released only once the beep has finished.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toneGenerator.release();
                                }
                            }, 2000);
                        }
                    } else {
                        // With no chat open, the unread flag is set the same way as in the
                        // other-chat branch.
                        SharedPreferences.Editor editor = AppClass.preferences.edit();
                        editor.putString(object.getString("fu") + "newmsg", "1");
                        editor.apply();
                        Log.e("OSNOTIFY OL", ">> " + AppClass.appOnline);
                        // In the foreground, the chat list is refreshed in place; otherwise a
                        // system notification is posted instead.
                        if (isForeground("com.syritro.crushify")) {
                            ChatFragment.refreshList();
                            Log.e("Called", "From Service");
                        } else {

                            Intent intent = new Intent(AppClass.universalContext, SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            showNotification(AppClass.universalContext,"Crushify","You have new message from your friend.",intent);
                        }
                    }



                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }




    }
    /**
     * Posts a notification with the given title and body; tapping it launches the intent through a
     * TaskStackBuilder back stack, but only if the app was not in the foreground when the
     * notification was posted.
     */
    public void showNotification(Context context, String title, String body, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "channel-01";
        String channelName = "Crushify App";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Notification channels exist only from API 26 on. The channel is re-registered on every
        // call under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,channelName, importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify1);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(soundUri, audioAttributes);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder's own sound applies only below API 26; from API 26 on, the channel's sound
        // is used.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setAutoCancel(true).setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify1))
                .setContentText(body);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent of this kind
        // and replaces it with one carrying the new intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        if(!isForeground("com.syritro.crushify"))
            notificationBuilder.setContentIntent(resultPendingIntent);
        // The id is always 1, so each new notification replaces the one before it rather than
        // stacking.
        notificationManager.notify(1, notificationBuilder.build());
        // Posting a notification also clears AppClass.fromChat and the static listViewAdapter held
        // by ChatFragment.
        AppClass.fromChat = false;
        ChatFragment.listViewAdapter = null;
    }

}
