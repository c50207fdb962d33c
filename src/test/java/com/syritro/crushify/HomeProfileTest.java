/*
 * Checks the home screen's four tabs and the signed-in user's own profile tab against the seeded
 * backend. The home helper signs in, sets up HomeActivity and waits until the friend count has
 * text, which marks that the profile data has arrived. The text helper reads any TextView, and
 * stored fetches the user's record straight from checkRegister.php, so every edit can be checked
 * on the server as well as on screen. Text edits go through edit, which opens a field's dialog,
 * types into it and confirms.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** [home-profile]: the home tabs and the user's own profile. */
public class HomeProfileTest extends StubTest {

    static HomeActivity home(String email) throws Exception {
        signIn(email);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView count = (TextView) home.findViewById(R.id.follow_tv_2);
        // The count is set from a server answer after setup, so a non-empty text shows that
        // loading has finished.
        waitFor(() -> count.getText().length() > 0);
        return home;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JSONObject stored(String email) throws Exception {
        // The answer is hex-encoded ciphertext; dec turns it into JSON whose info array holds the
        // user's record as its first element.
        return new JSONObject(dec(post(BACKEND + "checkRegister.php", "email", enc(email)))).getJSONArray("info").getJSONObject(0);
    }

    @Test
    public void homeShowsFourTabsAndTheFriendCountOpensTheChatTab() throws Exception {
        HomeActivity home = home("asha@example.com");
        // viewPager is a static field of HomeActivity, so it refers to the activity set up last.
        ViewPager pager = HomeActivity.viewPager;
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"Find", "Chat", "Request", "Profile"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        // The pager opens on Find at index 0, and tapping the friend count must switch it to Chat
        // at index 1.
        assertEquals(0, pager.getCurrentItem());
        home.findViewById(R.id.follow_tv_2).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void profileShowsAgeGenderLookingForAndFriendCountFromTheServer() throws Exception {
        HomeActivity home = home("asha@example.com");
        // Age is taken from the seeded birth date in whole years, so the expectation stays right
        // on any day the test runs.
        int age = Period.between(LocalDate.of(1995, 2, 14), LocalDate.now()).getYears();
        assertEquals(age + ", Female", text(home, R.id.age_tv));
        assertEquals("Male", text(home, R.id.interst_tv));
        assertEquals("3", text(home, R.id.follow_tv_2));
        assertEquals("Asha Verma", text(home, R.id.username_tv));
        assertEquals("Designer", text(home, R.id.job_tv));
    }

    private static void edit(HomeActivity home, int button, String text) throws Exception {
        home.findViewById(button).performClick();
        // The dialog just opened by the button is taken to be the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.updateet)).setText(text);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void editingTheJobStoresAndShowsItAndAnEmptyJobSendsNothing() throws Exception {
        HomeActivity home = home("asha@example.com");
        // An empty job is confirmed, then one looper round passes; the server still holding the
        // old job shows that nothing was sent.
        edit(home, R.id.editjob, "");
        waitFor(() -> true);
        assertEquals("Designer", stored("asha@example.com").getString("job"));

        edit(home, R.id.editjob, "Architect");
        waitFor(() -> text(home, R.id.job_tv).equals("Architect"));
        // Both the new job and the untouched about text are read back, showing that the update
        // changed only the job field.
        assertEquals("Architect", stored("asha@example.com").getString("job"));
        assertEquals("Loves hiking and old films.", stored("asha@example.com").getString("about"));
    }

    @Test
    public void anAboutTextWithALineBreakIsStoredAndShown() throws Exception {
        HomeActivity home = home("asha@example.com");
        edit(home, R.id.editabout, "Hikes.\nOld films too.");
        // A line break must survive both display and storage unchanged.
        waitFor(() -> text(home, R.id.about_tv).equals("Hikes.\nOld films too."));
        assertEquals("Hikes.\nOld films too.", stored("asha@example.com").getString("about"));
    }

    @Test
    public void changingTheInterestStoresAndShowsIt() throws Exception {
        HomeActivity home = home("asha@example.com");
        home.findViewById(R.id.editIntrest).performClick();
        // The test expects radio5 to mean interest 3, displayed as Male or Female.
        ShadowDialog.getLatestDialog().findViewById(R.id.radio5).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> text(home, R.id.interst_tv).equals("Male or Female"));
        assertEquals("3", stored("asha@example.com").getString("interest"));
        // The choice is also kept in the app-wide AppClass.interest as an int.
        assertEquals(3, AppClass.interest);
    }

    @Test
    public void aPickedPhotoIsSavedShownAndBecomesTheServersPhoto() throws Exception {
        HomeActivity home = home("asha@example.com");
        home.findViewById(R.id.my_image_view2).performClick();
        // Tapping the photo must start a chooser for a result rather than a plain activity.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A real 20x20 PNG is written to a temp file and handed back as the chooser's result, so
        // the app decodes an actual image from the Uri.
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Crushify").listFiles();
        // Exactly one copy is saved in the Crushify folder of external storage, with a name
        // starting IMG_1.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("IMG_1"));

        // photo_url turns into an http URL once the upload is answered; it must match the server's
        // record and no longer end in avatar.png.
        waitFor(() -> AppClass.photo_url.startsWith("http"));
        assertEquals(AppClass.photo_url, stored("asha@example.com").getString("photourl"));
        assertTrue(!AppClass.photo_url.endsWith("avatar.png"));
    }
}
