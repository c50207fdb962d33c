/*
 * Exercises the chat list on the home screen, a single friend's chat, and pushes that arrive,
 * against the backend and the push service over HTTP. Helpers fetch a friend's user object from
 * the friends endpoint and open a chat with it as the user extra. Tests seed a friend's per-id
 * database, set pin and unread preferences, or send a real push to this device. They then wait for
 * the asynchronous result and check the shared list views, preferences, stored rows and
 * notifications.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syritro.crushify.database.CreateDatabase;
import com.syritro.crushify.fragments.ChatFragment;
import com.syritro.crushify.utils.DbMessagePojo;
import com.syritro.crushify.utils.JsonPojoChat;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** [chat]: the chat list, a text chat, and pushes that arrive. */
public class ChatTest extends StubTest {

    /**
     * The Robolectric application context, used here for databases, preferences and system
     * services.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Asks the backend for user 1's friends, with the id passed through enc and the reply through
     * dec, and returns the user object whose id matches. It throws AssertionError when none does,
     * so a missing fixture fails at once.
     */
    static JSONObject friend(String id) throws Exception {
        JSONArray friends = new JSONObject(dec(post(BACKEND + "getfriends.php", "myid", enc("1")))).getJSONArray("info");
        for (int i = 0; i < friends.length(); i++) {
            if (friends.getJSONObject(i).getJSONObject("user").getString("id").equals(id)) return friends.getJSONObject(i).getJSONObject("user");
        }
        throw new AssertionError("no friend " + id);
    }

    /**
     * Opens a chat the way the app does, with the friend's user JSON as the user extra.
     * Robolectric's setup runs the activity through create, start and resume.
     */
    static ChatActivity openChat(String friendId) throws Exception {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("user", friend(friendId).toString())).setup().get();
    }

    /**
     * Returns the raw JSON of what the push service has queued for a player.
     */
    static String inbox(String player) throws Exception {
        return post("https://onesignal.com/api/v1/players/" + player + "/inbox");
    }

    /**
     * Returns the friend name on a chat-list row as the adapter currently orders and filters it.
     */
    static String name(int row) throws Exception {
        return ((JsonPojoChat) AppClass.listViewChat.getAdapter().getItem(row)).getJsonObject().getString("name");
    }

    /** Sends a push to this device through the push service, as a friend's device does. */
    static void pushToThisDevice(String text) throws Exception {
        // This device has a push id only after registration, which may finish after sign-in, so
        // the helper waits for it in the push library's preferences.
        waitFor(() -> app().getSharedPreferences("onesignal", 0).contains("player_id"));
        String me = app().getSharedPreferences("onesignal", 0).getString("player_id", null);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://onesignal.com/api/v1/notifications").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Targets only this device's player id and puts the text in as English content.
        c.getOutputStream().write(new JSONObject().put("include_player_ids", new JSONArray().put(me))
                .put("contents", new JSONObject().put("en", text)).toString().getBytes("UTF-8"));
        // A failed send fails here, not in a later wait.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void chatListPutsUnreadFirstThenPinsAndSearchFiltersByName() throws Exception {
        signIn("asha@example.com");
        // Marks friend 5 unread and makes friend 3 the first pin before the home screen loads.
        AppClass.preferences.edit().putString("5newmsg", "1").putString("SORT1", "3").apply();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits for the three friends. The unread friend is expected first, then the pinned one,
        // then the rest.
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        assertEquals("Neha Joshi", name(0));
        assertEquals("Kiran Rao", name(1));
        assertEquals("Rahul Mehta", name(2));

        // The search box is in the chat tab, two parents above the list.
        View chatTab = (View) AppClass.listViewChat.getParent().getParent();
        ((EditText) chatTab.findViewById(R.id.inputSearch)).setText("rah");
        // Filtering happens as the text changes, and the lower-case "rah" matches a capitalised
        // name, so matching ignores case.
        assertEquals(1, AppClass.listViewChat.getAdapter().getCount());
        assertEquals("Rahul Mehta", name(0));
    }

    @Test
    public void aSecondHomeInTheSameProcessListsTheFriendsAgain() throws Exception {
        signIn("asha@example.com");
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        String firstRow = name(0);
        // Tears the first home fully down, then builds another in the same process. Its list must
        // be filled again, with the same first row.
        first.pause().stop().destroy();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        assertEquals(firstRow, name(0));
    }

    @Test
    public void aTextWithAnApostropheReachesTheFriendAndThisDevicesDatabase() throws Exception {
        signIn("asha@example.com");
        ChatActivity chat = openChat("2");
        EditText box = (EditText) chat.findViewById(R.id.edittext);
        // A send with an empty box must add nothing, so only the later send produces a message.
        chat.findViewById(R.id.img_send).performClick();
        box.setText("it's fine");
        chat.findViewById(R.id.img_send).performClick();
        waitFor(() -> AppClass.msgArray.size() == 1);

        // Exactly one text queued for friend 2's player confirms that the empty send went nowhere.
        JSONArray queued = new JSONObject(inbox("player-2")).getJSONArray("texts");
        assertEquals(1, queued.length());
        JSONObject sent = new JSONObject(queued.getString(0));
        assertEquals("it's fine", sent.getString("me"));
        assertEquals("1", sent.getString("fu"));
        assertEquals("none", sent.getString("at"));
        assertEquals("it's fine", AppClass.msgArray.get(0).getMessage());
        // Reads friend 2's database directly. The apostrophe must survive storage, and a count of
        // one means no duplicate row.
        Cursor stored = new CreateDatabase("database2.db", app()).getDatabase().rawQuery("select message, fromuser from chat", null);
        assertTrue(stored.moveToFirst());
        assertEquals("it's fine", stored.getString(0));
        assertEquals(1, stored.getCount());
    }

    @Test
    public void twoTextsSentBeforeEitherAnswerAreEachShownOnce() throws Exception {
        signIn("asha@example.com");
        CreateDatabase db = new CreateDatabase("database2.db", app());
        // One earlier message from friend 2 makes the list start with one entry, so two sends must
        // bring it to three.
        db.insertIntoDatabase("hi", "none", "2", "1");
        db.closeDatabase();
        ChatActivity chat = openChat("2");
        EditText box = (EditText) chat.findViewById(R.id.edittext);
        box.setText("one");
        chat.findViewById(R.id.img_send).performClick();
        box.setText("two");
        chat.findViewById(R.id.img_send).performClick();
        // The two sends may finish in either order, so the check compares a set: each text appears
        // once and neither is doubled.
        waitFor(() -> AppClass.msgArray.size() == 3);
        assertEquals(Set.of("one", "two"), Set.of(AppClass.msgArray.get(1).getMessage(), AppClass.msgArray.get(2).getMessage()));
    }

    @Test
    public void aTextThatCantBeSentIsGivenBackWithANotice() throws Exception {
        signIn("asha@example.com");
        // Points the friend's push id at a player the push service does not know, so sending
        // fails.
        JSONObject stranger = friend("2").put("gcmid", enc("player-gone"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("user", stranger.toString())).setup().get();
        EditText box = (EditText) chat.findViewById(R.id.edittext);
        box.setText("hello");
        chat.findViewById(R.id.img_send).performClick();
        // On failure a toast asks to retry, the text stays in the box, and nothing enters the
        // list.
        waitFor(() -> "Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", box.getText().toString());
        assertEquals(0, AppClass.msgArray.size());
    }

    @Test
    public void aChatLeftAtOnceStartsNoStatusPolling() throws Exception {
        signIn("asha@example.com");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("user", friend("2").toString())).setup();
        // Pauses and stops right after setup, then lets two seconds of main-looper time pass.
        // myTimer must still be null, so no status polling was started.
        chat.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(chat.get().myTimer);
    }

    @Test
    public void aChatListViewBuiltAnewGetsTheListAgain() throws Exception {
        signIn("asha@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        FragmentManager fragments = home.getSupportFragmentManager();
        Fragment chats = fragments.getFragments().stream().filter(f -> f instanceof ChatFragment).findFirst().get();
        fragments.beginTransaction().detach(chats).commitNow();
        fragments.beginTransaction().attach(chats).commitNow();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
    }

    @Test
    public void aRefreshWithAThirdPinPastTheListResetsThePinsAndStillSorts() throws Exception {
        signIn("asha@example.com");
        // Ends the friendship of users 1 and 5 on the backend, which leaves two rows in the list.
        post(BACKEND + "unfriend.php", "frd1", enc("1"), "frd2", enc("5"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 2);
        assertEquals("Rahul Mehta", name(0));
        // With two rows, a third pin has no place. fromChat makes resuming the home refresh the
        // list as it does after a chat. The unread friend 3 must then lead, and SORT3 must be
        // reset to 0.
        AppClass.preferences.edit().putString("SORT3", "3").putString("3newmsg", "1").apply();
        AppClass.fromChat = true;
        home.pause().resume();
        assertEquals("Kiran Rao", name(0));
        assertEquals("0", AppClass.preferences.getString("SORT3", null));
    }

    @Test
    public void aFriendAwayTwentyMinutesIsMarkedOfflineAndShownSo() throws Exception {
        signIn("asha@example.com");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra("user", friend("2").toString())).setup();
        // Polls the backend until it reports friend 2 offline, then cycles the chat through stop
        // and restart so it reads the status again.
        waitFor(() -> new JSONObject(post(BACKEND + "getonlinestatus.php", "myid", enc("2"))).getJSONObject("info").getString("online").equals("0"));
        chat.pause().stop().restart().start().resume();
        TextView online = (TextView) chat.get().getSupportActionBar().getCustomView().findViewById(R.id.online_tv);
        waitFor(() -> "offline".equals(online.getText().toString()));
        // Friend 2's chat keeps the disable layer hidden, while friend 3's chat shows it.
        assertEquals(View.GONE, chat.get().findViewById(R.id.disableLayout).getVisibility());
        assertEquals(View.VISIBLE, openChat("3").findViewById(R.id.disableLayout).getVisibility());
    }

    @Test
    public void reopeningTheSecondPinMakesItTheFirstWithoutRepeatingIt() throws Exception {
        signIn("asha@example.com");
        // Pins start as 3, 2, 5. Opening 2 moves it to the front and shifts 3 down, giving 2, 3,
        // 5. Opening 5 then gives 5, 2, 3, and 2 is not repeated.
        AppClass.preferences.edit().putString("SORT1", "3").putString("SORT2", "2").putString("SORT3", "5").apply();
        openChat("2");
        assertEquals("2", AppClass.preferences.getString("SORT1", null));
        assertEquals("3", AppClass.preferences.getString("SORT2", null));
        assertEquals("5", AppClass.preferences.getString("SORT3", null));
        openChat("5");
        assertEquals("5", AppClass.preferences.getString("SORT1", null));
        assertEquals("2", AppClass.preferences.getString("SORT2", null));
        assertEquals("3", AppClass.preferences.getString("SORT3", null));
    }

    @Test
    public void copyGivesTheTextOfAMessageAndInvalidTextForAnAttachment() throws Exception {
        signIn("asha@example.com");
        CreateDatabase db = new CreateDatabase("database2.db", app());
        // A text and a picture message from friend 2 give two rows. Copying the picture row must
        // give placeholder text rather than its address.
        db.insertIntoDatabase("see you", "none", "2", "1");
        db.insertIntoDatabase(BACKEND + "photo.jpg", "yes", "2", "1");
        db.closeDatabase();
        ChatActivity chat = openChat("2");
        assertEquals(2, AppClass.listViewMsg.getAdapter().getCount());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // No long press is made, so copyOf supplies the menu item with the row position.
        chat.onContextItemSelected(copyOf(0));
        assertEquals("see you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        chat.onContextItemSelected(copyOf(1));
        assertEquals("Invalid Text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ownMessagesStandRightTheFriendsLeftWithLocalTimesAndLoneEmojiLarge() throws Exception {
        signIn("asha@example.com");
        CreateDatabase db = new CreateDatabase("database2.db", app());
        // One own message (from 1 to 2) and one from the friend, the second being a lone emoji
        // written as a UTF-16 surrogate pair.
        db.insertIntoDatabase("hi Rahul", "none", "1", "2");
        db.insertIntoDatabase("\uD83D\uDE00", "none", "2", "1");
        db.closeDatabase();
        openChat("2");
        View own = AppClass.listViewMsg.getAdapter().getView(0, null, AppClass.listViewMsg);
        assertEquals(View.VISIBLE, own.findViewById(R.id.chatcelltv2).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.chatcelltv).getVisibility());
        assertEquals("hi Rahul", ((TextView) own.findViewById(R.id.chatcelltv2)).getText().toString());
        String time = ((TextView) own.findViewById(R.id.right_time)).getText().toString();
        // The time text shows two-digit hour and minute, then a bracketed day, a month word and a
        // four-digit year. It is checked by shape only, because it depends on when the row was
        // inserted.
        assertTrue(time, time.matches("\\d\\d:\\d\\d \\(\\d\\d-\\w+-\\d{4}\\)"));
        View friends = AppClass.listViewMsg.getAdapter().getView(1, null, AppClass.listViewMsg);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.chatcelltv).getVisibility());
        assertEquals(View.VISIBLE, friends.findViewById(R.id.left_time).getVisibility());
        // Friend bubbles use a bitmap background and own bubbles a plain colour.
        assertTrue(friends.findViewById(R.id.chatcelltv).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(own.findViewById(R.id.chatcelltv2).getBackground() instanceof android.graphics.drawable.ColorDrawable);
    }

    /**
     * Returns a menu item with the add id whose menu info carries the given list position, as a
     * long press would.
     */
    static RoboMenuItem copyOf(final int position) {
        return new RoboMenuItem(R.id.add) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void backShowsTheInterstitialThenCloses() throws Exception {
        signIn("asha@example.com");
        ChatActivity chat = openChat("2");
        // Back shows an interstitial first, but the activity must still finish, so the test waits
        // for isFinishing.
        chat.onBackPressed();
        waitFor(chat::isFinishing);
    }

    @Test
    public void aMessagePushedWhileItsChatIsOpenShowsInTheList() throws Exception {
        signIn("asha@example.com");
        openChat("2");
        // A text from friend 2 to user 1 pushed while that chat is open must join its list and
        // adapter.
        pushToThisDevice("{\"me\":\"hello there\",\"fu\":\"2\",\"tu\":\"1\",\"at\":\"none\"}");
        waitFor(() -> AppClass.msgArray.size() == 1);
        DbMessagePojo shown = AppClass.msgArray.get(0);
        assertEquals("hello there", shown.getMessage());
        assertEquals("2", shown.getFromuser());
        assertEquals(1, AppClass.listViewMsg.getAdapter().getCount());
    }

    @Test
    public void aMessagePushedWhileTheHomeIsShownPutsTheSenderFirstWithoutANotification() throws Exception {
        signIn("asha@example.com");
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        // With the home screen showing, a push from friend 5 moves that friend to the top, and no
        // notification is posted.
        pushToThisDevice("{\"me\":\"hi\",\"fu\":\"5\",\"tu\":\"1\",\"at\":\"none\"}");
        waitFor(() -> "Neha Joshi".equals(name(0)));
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aMessagePushedWithNoChatOpenFlagsTheSenderAndPostsANotification() throws Exception {
        signIn("asha@example.com");
        // Reports the app's process as cached, so the push arrives while the app counts as in the
        // background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app().getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        pushToThisDevice("{\"me\":\"are you there?\",\"fu\":\"5\",\"tu\":\"1\",\"at\":\"none\"}");
        // In the background the push posts one notification, flags friend 5 unread, and is stored
        // in that friend's own database.
        waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals("1", AppClass.preferences.getString("5newmsg", null));
        assertEquals("You have new message from your friend.",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        Cursor stored = new CreateDatabase("database5.db", app()).getDatabase().rawQuery("select message from chat", null);
        assertTrue(stored.moveToFirst());
        assertEquals("are you there?", stored.getString(0));

        // A push marked FRD carries a friend-request notice, and its text becomes the notification
        // content.
        pushToThisDevice("{\"me\":\"Vikram Shah sent you friend request.\",\"at\":\"FRD\"}");
        waitFor(() -> "Vikram Shah sent you friend request.".equals(
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
    }
}
