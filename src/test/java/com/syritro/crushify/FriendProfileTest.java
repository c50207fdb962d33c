/*
 * Drives the friend-facing screens against the seeded backend. chatFromList signs in, sets up
 * home, taps the named row of the chat list and hosts the ChatActivity it started. profileOf then
 * taps the action-bar avatar and hosts the ProfileActivity that the chat started. The tests check
 * the profile's fields and unfriending through its confirm dialog, with the effect on the server,
 * the chat and home. They also cover the followers list reached from the friend count, and
 * FollowersActivity built straight from a json extra, both when it is empty and when its refresh
 * request fails.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.syritro.crushify.utils.JsonPojoChat;

import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** [friend-profile]: a friend's profile from a chat, unfriending, and followers. */
public class FriendProfileTest extends StubTest {

    /**
     * Static so the unfriend test can later pause and resume the same home activity; each call to
     * chatFromList replaces it.
     */
    static ActivityController<HomeActivity> home;

    /** The home screen with its chat list, then the chat with the friend tapped in it, then that friend's profile. */
    static ActivityController<ChatActivity> chatFromList(String name) throws Exception {
        signIn("asha@example.com");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits until the chat list has an adapter holding exactly 3 rows, the seeded count for
        // this user; any other count makes waitFor fail after its 20 s limit.
        waitFor(() -> AppClass.listViewChat.getAdapter() != null && AppClass.listViewChat.getAdapter().getCount() == 3);
        // Clicks every row whose name matches, passing a null view and id 0; with no match nothing
        // is clicked and the lookup below finds no started intent.
        for (int i = 0; i < 3; i++) {
            if (((JsonPojoChat) AppClass.listViewChat.getAdapter().getItem(i)).getJsonObject().getString("name").equals(name)) {
                AppClass.listViewChat.performItemClick(null, i, 0);
            }
        }
        // Robolectric only records started activities, so the intent home sent on the click is
        // replayed into a newly built ChatActivity.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
    }

    static ProfileActivity profileOf(ChatActivity chat) {
        // The avatar sits in the action bar's custom view, not in the activity layout, so it is
        // looked up there.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.accountiv).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        // The profile must be opened with FROM set to CHAT; the friend-profile assertions in the
        // tests depend on that origin.
        assertEquals("CHAT", intent.getStringExtra("FROM"));
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void theProfileFromAChatShowsTheFriendsDetailsAndCount() throws Exception {
        ProfileActivity profile = profileOf(chatFromList("Rahul Mehta").get());
        // The friend count is filled from a server answer after setup, so the test waits for it to
        // read 1 before checking the other fields.
        waitFor(() -> HomeProfileTest.text(profile, R.id.follow_tv_2).equals("1"));
        assertTrue(AppClass.isProfile);
        assertEquals("Rahul Mehta", HomeProfileTest.text(profile, R.id.username_tv));
        // Period.getYears counts only whole years, so the expected age goes up by one only once
        // the birthday has passed in the current year.
        int age = Period.between(LocalDate.of(1993, 7, 3), LocalDate.now()).getYears();
        assertEquals(age + ", Male", HomeProfileTest.text(profile, R.id.age_tv));
        assertEquals("Female", HomeProfileTest.text(profile, R.id.interst_tv));
        assertEquals("Engineer", HomeProfileTest.text(profile, R.id.job_tv));
        assertEquals("Guitar on weekends.", HomeProfileTest.text(profile, R.id.about_tv));
        assertTrue(HomeProfileTest.text(profile, R.id.seen_tv).startsWith("Last seen: "));
        // On a friend's profile the job edit button must be gone.
        assertEquals(View.GONE, profile.findViewById(R.id.editjob).getVisibility());
    }

    @Test
    public void unfriendingRemovesTheFriendshipClosesTheChatAndDropsTheFriend() throws Exception {
        ActivityController<ChatActivity> chat = chatFromList("Rahul Mehta");
        ProfileActivity profile = profileOf(chat.get());
        profile.findViewById(R.id.unfriend_btn).performClick();
        // -1 is the positive button, confirming the unfriend.
        clickDialogButton(-1);
        waitFor(profile::isFinishing);
        // Asks the server directly for the friends of id 1, so the removal is checked on the
        // backend and not only in the UI.
        assertFalse(dec(post(BACKEND + "getfriends.php", "myid", enc("1"))).contains("Rahul"));

        // Pausing and resuming the open chat lets it react to the unfriend; the test expects it to
        // finish itself.
        chat.pause().resume();
        assertTrue(chat.get().isFinishing());
        home.pause().resume();
        // A condition that is already true just runs the main looper one 100 ms step, so the
        // reload started by resuming home can complete.
        waitFor(() -> true);
        // The list drops from 3 rows to 2.
        assertEquals(2, AppClass.listViewChat.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // No remaining row may carry id 2, the removed friend.
            assertFalse(((JsonPojoChat) AppClass.listViewChat.getAdapter().getItem(i)).getJsonObject().getString("id").equals("2"));
        }
    }

    @Test
    public void followersListsThatUsersFriendsUnderACutTitleAndATapIsRefused() throws Exception {
        ProfileActivity profile = profileOf(chatFromList("Rahul Mehta").get());
        profile.findViewById(R.id.follow_tv_2).performClick();
        // Tapping the friend count recorded a start of FollowersActivity, whose intent is replayed
        // here.
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ListView list = (ListView) followers.findViewById(R.id.listvirew);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Asha Verma", ((JsonPojoChat) list.getAdapter().getItem(0)).getJsonObject().getString("name"));
        // The title keeps only the first word of the name, followed by the count in parentheses.
        assertEquals("Rahul Followers(1)", followers.getSupportActionBar().getTitle());
        list.performItemClick(null, 0, 0);
        // A tap on a row of a friend's followers opens nothing and shows this refusal dialog
        // instead.
        assertEquals("You don't have permission to view friends of a friend's profile!", dialogMessage());
    }

    @Test
    public void followersOfAUserWithNoneShowTheEmptyLayout() throws Exception {
        signIn("asha@example.com");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The json extra alone names the user; id 6 has no followers in the seeded data, so the
        // empty layout rootreq must become visible.
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, new Intent()
                .putExtra("json", "{\"id\":\"6\",\"name\":\"Arjun Nair\"}")).setup().get();
        waitFor(() -> followers.findViewById(R.id.rootreq).getVisibility() == View.VISIBLE);
        // With no entries the title carries the full name and no count.
        assertEquals("Arjun Nair Followers", followers.getSupportActionBar().getTitle());
    }

    @Test
    public void aRefreshWhoseRequestFailsStopsTheSpinner() throws Exception {
        signIn("asha@example.com");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Replaces the app's shared queue with one whose network throws NoConnectionError for
        // every request, so the refresh below is certain to fail.
        AppClass.requestQueue = new RequestQueue(new NoCache(), request -> { throw new NoConnectionError(); });
        // A Volley RequestQueue dispatches nothing until it is started.
        AppClass.requestQueue.start();
        FollowersActivity followers = Robolectric.buildActivity(FollowersActivity.class, new Intent()
                .putExtra("json", "{\"id\":\"2\",\"name\":\"Rahul Mehta\"}")).setup().get();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) followers.findViewById(R.id.swiperefresh);
        // The spinner is turned on by hand first, because calling the listener alone does not show
        // it.
        swipe.setRefreshing(true);
        // SwipeRefreshLayout calls its listener only on a real pull gesture, so the registered
        // listener is read from the library's private mListener field and invoked directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The failure path must stop the spinner and leave the empty layout showing.
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(View.VISIBLE, followers.findViewById(R.id.rootreq).getVisibility());
    }
}
