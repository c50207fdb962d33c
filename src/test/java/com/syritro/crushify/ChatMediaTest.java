/*
 * Drives a chat screen through sending and opening pictures and voice messages. It checks the
 * shared message list, the push payload queued for the friend, and the rows, dialogs and panels
 * shown. Every test signs in first. Pictures arrive through an answered chooser result, and
 * recordings through bytes written to the recorder's file. The test then waits for the
 * asynchronous upload and send to add a message.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.syritro.crushify.database.CreateDatabase;
import com.syritro.crushify.ui.ZoomView;
import com.syritro.crushify.utils.DbMessagePojo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** [chat-media]: pictures and voice messages in a chat. */
public class ChatMediaTest extends StubTest {

    /**
     * Returns the newest entry of the shared message list and throws on an empty list, so call it
     * only after waiting for a message.
     */
    static DbMessagePojo last() {
        return AppClass.msgArray.get(AppClass.msgArray.size() - 1);
    }

    /**
     * Reads what the push service holds for a player and parses the first queued text as JSON.
     */
    static JSONObject sentTo(String player) throws Exception {
        JSONObject inbox = new JSONObject(post("https://onesignal.com/api/v1/players/" + player + "/inbox"));
        return new JSONObject(inbox.getJSONArray("texts").getString(0));
    }

    @Test
    public void aPickedPictureIsUploadedSentAndShownAsAnImageRow() throws Exception {
        signIn("asha@example.com");
        ChatActivity chat = ChatTest.openChat("2");
        chat.findViewById(R.id.img_attach).performClick();
        // Clicking attach must have started a chooser for a result, and its intent is needed to
        // answer it.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a real 20 by 20 PNG so the picked file decodes to a bitmap.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the chooser as if the file had been chosen, which drives the activity's result
        // handling and the upload.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> AppClass.msgArray.size() == 1);
        assertEquals("yes", last().getAttachstr());
        // The stored message is the uploaded picture's address on the backend, not the local file
        // path.
        assertTrue(last().getMessage().startsWith(BACKEND));
        JSONObject sent = sentTo("player-2");
        assertEquals("yes", sent.getString("at"));
        assertEquals(last().getMessage(), sent.getString("me"));
        // Builds row 0 straight from the adapter. An image row shows the image view and hides the
        // own-text view.
        View row = AppClass.listViewMsg.getAdapter().getView(0, null, AppClass.listViewMsg);
        assertEquals(View.VISIBLE, row.findViewById(R.id.my_image_view_2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chatcelltv2).getVisibility());
    }

    @Test
    public void openingAnImageRowShowsItZoomableAndDownloadSavesIt() throws Exception {
        signIn("asha@example.com");
        CreateDatabase db = new CreateDatabase("database2.db", ChatTest.app());
        // Seeds one picture message from friend 2 to user 1 in that friend's database before the
        // chat opens, so it loads as row 0.
        db.insertIntoDatabase(BACKEND + "avatar.png", "yes", "2", "1");
        db.closeDatabase();
        ChatTest.openChat("2");
        View row = AppClass.listViewMsg.getAdapter().getView(0, null, AppClass.listViewMsg);
        row.findViewById(R.id.my_image_view_1).performClick();
        // The dialog may appear only after the click returns, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ZoomView full = (ZoomView) ShadowDialog.getLatestDialog().findViewById(R.id.fullimg);
        assertNotNull(full.getDrawable());

        // The negative button saves the picture into the media folder under external storage.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        File media = new File(Environment.getExternalStorageDirectory(), "Crushify/Media");
        // Waits for exactly one non-empty file, since the save may finish after the click returns.
        // The name is expected to begin with IMG_1.
        waitFor(() -> media.listFiles() != null && media.listFiles().length == 1 && media.listFiles()[0].length() > 0);
        assertTrue(media.listFiles()[0].getName().startsWith("IMG_1"));
    }

    @Test
    public void aRecordedVoiceMessageIsUploadedSentAndShownAsAnAudioRow() throws Exception {
        signIn("asha@example.com");
        ChatActivity chat = ChatTest.openChat("2");
        // The record button sits in the action bar's custom view and opens the recording panel.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.recordiv).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rootLayoutRecording).getVisibility());
        Button start = (Button) chat.findViewById(R.id.star_btn);
        start.performClick();
        assertEquals("STOP", start.getText().toString());
        // Writes a few AMR-headed bytes into the path the activity will upload, so the upload has
        // real content to send.
        Files.write(new File(chat.lastRecording).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        start.performClick();
        assertEquals("START", start.getText().toString());
        chat.findViewById(R.id.send_btn).performClick();
        waitFor(() -> AppClass.msgArray.size() == 1);
        assertEquals("yes3gp", last().getAttachstr());
        assertEquals("yes3gp", sentTo("player-2").getString("at"));
        assertEquals(View.GONE, chat.findViewById(R.id.rootLayoutRecording).getVisibility());
        // Fetching the sent address gives back the 9 bytes written, which shows that the file
        // itself was uploaded.
        assertEquals(9, post(last().getMessage()).length());
    }

    @Test
    public void tappingAnAudioRowOpensThePlayerAndPlayStartsIt() throws Exception {
        signIn("asha@example.com");
        String url = BACKEND + "audio.3gp";
        // Registers the address with the media player shadow as 4000 ms long with no preparation
        // delay, so preparing and playing succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
        CreateDatabase db = new CreateDatabase("database2.db", ChatTest.app());
        db.insertIntoDatabase(url, "yes3gp", "2", "1");
        db.closeDatabase();
        ChatActivity chat = ChatTest.openChat("2");
        View row = AppClass.listViewMsg.getAdapter().getView(0, null, AppClass.listViewMsg);
        row.findViewById(R.id.my_image_view_1).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rootLayoutPlayer).getVisibility());
        Button play = (Button) chat.findViewById(R.id.play_btn2);
        play.performClick();
        assertEquals("STOP", play.getText().toString());
        waitFor(() -> true);
        // mPlayer is a private static field read by reflection; get(null) works only because it is
        // static.
        java.lang.reflect.Field player = ChatActivity.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        assertTrue(((android.media.MediaPlayer) player.get(null)).isPlaying());
    }
}
