/*
 * Tests the Find tab's list of suggested users, sending friend requests from it, and accepting a
 * request in the Request tab. home() signs in as user 1 and waits until the Find list has rows.
 * addFriend clicks a row's request icon and confirms the dialog. Tests then wait for the row to go
 * and check the backend's request and friend lists and the other user's push inbox.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.syritro.crushify.utils.JsonPojoChat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** [find-request]: the Find tab and its friend requests, and the Request tab. */
public class FindRequestTest extends StubTest {

    /**
     * Waits until the Find tab's empty-state view exists and the list has at least one row, so it
     * suits only users with matches.
     */
    static HomeActivity home() throws Exception {
        signIn("asha@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.empty_tv) != null && AppClass.listView.getAdapter().getCount() > 0);
        return home;
    }

    static String found(int row) throws Exception {
        // Find rows are plain user JSON objects, unlike the chat list's wrapped rows.
        return ((JSONObject) AppClass.listView.getAdapter().getItem(row)).getString("name");
    }

    @Test
    public void findListsOthersWhoFitTheInterestAndAreNotFriends() throws Exception {
        home();
        // Two matches by default, in this order.
        assertEquals(2, AppClass.listView.getAdapter().getCount());
        assertEquals("Vikram Shah", found(0));
        assertEquals("Arjun Nair", found(1));

        // Setting WORLD to 0 and building the home again leaves only one of the two matches.
        AppClass.preferences.edit().putString("WORLD", "0").apply();
        home();
        assertEquals(1, AppClass.listView.getAdapter().getCount());
        assertEquals("Vikram Shah", found(0));
    }

    private static void addFriend(int row) throws Exception {
        // Builds the row's view from the adapter to reach its request icon.
        View cell = AppClass.listView.getAdapter().getView(row, null, AppClass.listView);
        cell.findViewById(R.id.reqstatusiv).performClick();
        assertEquals("Do you want to add that person as friend ?", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aSentRequestIsStoredRemovesTheRowAndNotifiesThatUser() throws Exception {
        home();
        addFriend(1);
        waitFor(() -> AppClass.listView.getAdapter().getCount() == 1);
        assertEquals("Vikram Shah", found(0));
        assertEquals("Friend request sent!", dialogMessage());
        // Checks on the backend that user 6 now has a request from user 1.
        JSONArray requests = new JSONObject(dec(post(BACKEND + "getrequests.php", "myid", enc("6")))).getJSONArray("info");
        assertEquals("1", requests.getJSONObject(0).getJSONObject("user").getString("id"));
        String[] inbox = new String[1];
        // Loops until player 6's inbox holds an FRD text. The one-element array lets the lambda
        // keep the last response for parsing.
        waitFor(() -> (inbox[0] = post("https://onesignal.com/api/v1/players/player-6/inbox")).contains("FRD"));
        JSONObject notice = new JSONObject(new JSONObject(inbox[0]).getJSONArray("texts").getString(0));
        assertEquals("Asha Verma sent you friend request.", notice.getString("me"));
    }

    @Test
    public void twoRequestsConfirmedBeforeEitherAnswerEachRemoveTheirRowAndNotifyTheirUser() throws Exception {
        post(BACKEND + "unfriend.php", "frd1", enc("1"), "frd2", enc("2"));
        home();
        assertEquals("Rahul Mehta", found(0));
        assertEquals("Vikram Shah", found(1));
        // A one-thread queue that is started only after both dialogs are confirmed keeps both
        // requests pending at the same time.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1);
        AppClass.requestQueue = queue;
        addFriend(0);
        addFriend(1);
        queue.start();
        waitFor(() -> AppClass.listView.getAdapter().getCount() == 1);
        assertEquals("Arjun Nair", found(0));
        // Each recipient must get its own notice, so neither request's reply was lost.
        for (String player : new String[]{"player-2", "player-4"}) {
            waitFor(() -> ChatTest.inbox(player).contains("FRD"));
        }
    }

    @Test
    public void aRefusedRequestShowsItsError() throws Exception {
        home();
        // Sends the same request on the backend first, so the app's request is refused, an error
        // is shown, and both rows stay.
        post(BACKEND + "sendfrdreq.php", "frd1", enc("1"), "frd2", enc("6"));
        addFriend(1);
        waitFor(() -> "Friend request not sent!".equals(dialogMessage()));
        assertEquals(2, AppClass.listView.getAdapter().getCount());
    }

    @Test
    public void theRequestTabListsAReceivedRequestAndAcceptingMakesFriends() throws Exception {
        home();
        // User 1 has one pending request, which must show in the Request tab.
        waitFor(() -> AppClass.listViewReq.getAdapter().getCount() == 1);
        ListAdapter requests = AppClass.listViewReq.getAdapter();
        assertEquals("Vikram Shah", ((JsonPojoChat) requests.getItem(0)).getJsonObject().getString("name"));
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);

        // Tapping the request row opens the accept dialog. Accepting empties the request list and
        // adds a fourth friend to the chat list.
        AppClass.listViewReq.performItemClick(null, 0, 0);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> requests.getCount() == 0 && AppClass.listViewChat.getAdapter().getCount() == 4);
        // The backend must now list user 1 among user 4's friends.
        assertTrue(dec(post(BACKEND + "getfriends.php", "myid", enc("4"))).contains("\"id\":\"1\""));
    }

    @Test
    public void aUserWithNoMatchesNorRequestsNorFriendsSeesEmptyStates() throws Exception {
        signIn("arjun@example.com");
        // A user with no matches, requests or friends, and WORLD set to 0, so all three tabs must
        // reach their empty states.
        AppClass.preferences.edit().putString("WORLD", "0").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View find = (View) AppClass.listView.getParent();
        View requests = (View) AppClass.listViewReq.getParent();
        View chats = home.findViewById(R.id.rootreq);
        // The three lists load separately, so the test waits until all empty-state views are
        // visible.
        waitFor(() -> find.findViewById(R.id.empty_tv).getVisibility() == View.VISIBLE
                && requests.findViewById(R.id.empty_tv).getVisibility() == View.VISIBLE && chats.getVisibility() == View.VISIBLE);
        assertEquals(0, AppClass.listView.getAdapter().getCount());
        assertEquals(0, AppClass.listViewReq.getAdapter().getCount());
    }
}
