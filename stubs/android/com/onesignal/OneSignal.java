package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK, whose delivery needs a cloud messaging service that can't
 * run here. init() registers this device with the push service's REST API (the stand-in server in
 * stubs/), keeps its player id in the app's storage, and then every 1.5 s fetches the texts queued
 * for it, handing each to the registered handler off the main thread.
 */
public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    static final String API = "https://onesignal.com/api/v1/";
    static Context context;
    static NotificationReceivedHandler handler;
    static volatile String playerId;
    static final List<IdsAvailableHandler> waiting = new ArrayList<>();
    static Thread poller;

    public static Builder startInit(Context context) { return new Builder(context); }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler handler;

        Builder(Context context) { this.context = context.getApplicationContext(); }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) { return this; }

        public void init() {
            synchronized (OneSignal.class) {
                OneSignal.context = context;
                OneSignal.handler = handler;
                playerId = null;
                if (poller == null) {
                    poller = new Thread(OneSignal::poll, "OneSignal-poll");
                    poller.setDaemon(true);
                    poller.start();
                }
            }
        }
    }

    /** Hands this device's player id to the handler on the main thread once it is registered. */
    public static void idsAvailable(IdsAvailableHandler h) {
        synchronized (OneSignal.class) {
            if (playerId == null) {
                waiting.add(h);
                return;
            }
        }
        announce(h, playerId);
    }

    private static void announce(final IdsAvailableHandler h, final String id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { h.idsAvailable(id, null); }
        });
    }

    private static void poll() {
        while (true) {
            try {
                if (playerId == null) register();
                String answer = http("POST", API + "players/" + playerId + "/inbox", "{}");
                if (answer == null) {
                    context.getSharedPreferences("onesignal", 0).edit().remove("player_id").commit();
                    playerId = null;
                    continue;
                }
                JSONArray texts = new JSONObject(answer).getJSONArray("texts");
                for (int i = 0; i < texts.length(); i++) {
                    handler.notificationReceived(new OSNotification(texts.getString(i)));
                }
            } catch (Exception e) {
                Log.e("OneSignal", "poll failed: " + e);
            }
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void register() throws Exception {
        Context started = context;
        SharedPreferences prefs = started.getSharedPreferences("onesignal", 0);
        String id = prefs.getString("player_id", null);
        if (id == null) {
            id = new JSONObject(http("POST", API + "players", "{\"device_type\":1}")).getString("id");
            prefs.edit().putString("player_id", id).commit();
        }
        List<IdsAvailableHandler> ready;
        synchronized (OneSignal.class) {
            if (started != context) return; // init() ran again meanwhile: register for that start
            playerId = id;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (IdsAvailableHandler h : ready) announce(h, id);
    }

    /** The answer's body, or null when the service answers 404 (it no longer knows this player). */
    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        if (c.getResponseCode() == 404) return null;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
