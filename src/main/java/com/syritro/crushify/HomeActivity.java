/*
 * Hosts the tabbed home screen in a ViewPager and takes the photo picked from the Profile tab. The
 * picked bitmap is saved as a JPEG on external storage and shown at once in the profile image. It
 * is then posted to uploadprofilephoto.php, and on success the server's path replaces the local
 * one in AppClass.photo_url. AppClass.context is pointed at this activity on create and on resume,
 * so code that builds dialogs or adapters from that shared context uses this screen.
 */
package com.syritro.crushify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syritro.crushify.fragments.ChatFragment;
import com.syritro.crushify.fragments.ProfileFragment;
import com.syritro.crushify.utils.ImagePicker;
import com.syritro.crushify.utils.MCrypt;
import com.syritro.crushify.utils.ViewPagerAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The home screen: the Find, Chat, Request and Profile tabs. The Profile tab's photo picker
 * answers here.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Static so other classes can reach the pager without a reference to the activity; it holds
     * the pager of the most recently created HomeActivity.
     */
    public static ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AppClass.context = this;
        getSupportActionBar().setTitle(R.string.app_name);

        // Resets the statically held chat adapter before the pager creates its tabs, so it is set
        // only after the Chat tab is built.
        ChatFragment.listViewAdapter = null;
        viewPager = findViewById(R.id.viewpager);
        // With a limit of three pages on each side, every tab stays alive from any position, so
        // lists already loaded are not rebuilt on a swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the shared context here as well, because another activity opened on top may have
        // replaced it.
        AppClass.context = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for any other request code are ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != ImagePicker.PICK_IMAGE_ID) {
            return;
        }
        try {
            Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
            // The folder is created only once; if mkdir fails, the file write below throws and the
            // exception is caught at the end of the method.
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Crushify");
            if (!folder.exists()) { folder.mkdir(); }
            // Joins "IMG_", the user id and a timestamp with second resolution, with no separator
            // between the id and the timestamp.
            String imagepath = folder.getAbsolutePath() + File.separator + "IMG_" + AppClass.userid
                    + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
            // try-with-resources closes the stream, so the file is complete before its path is
            // displayed or uploaded.
            try (FileOutputStream out = new FileOutputStream(imagepath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // The local path is stored first so the new photo shows before the upload finishes. A
            // successful upload later replaces it with the server path.
            AppClass.photo_url = imagepath;
            ProfileFragment.simpleDraweeView.setImageURI(Uri.fromFile(new File(imagepath)));
            // Any failure in these steps, such as a null bitmap or a write error, is only printed.
            // The upload then never starts.
            uploadProfilePhoto(imagepath);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends the saved file as "file" and the email encrypted and hex-encoded as "email", in the
     * same form other requests use for ids. The response arrives asynchronously.
     */
    private void uploadProfilePhoto(String imagepath) throws Exception {
        RequestParams requestParams = new RequestParams();
        requestParams.put("file", new File(imagepath));
        requestParams.put("email", MCrypt.bytesToHex(new MCrypt().encrypt(AppClass.email)));
        new AsyncHttpClient().post("https://api.example/WebServices/Crushify/uploadprofilephoto.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    // Only status "1" updates photo_url. Any other status, or a body that is not
                    // JSON, leaves the local path in place.
                    if (jsonObject.getString("status").equalsIgnoreCase("1")) {
                        AppClass.photo_url = jsonObject.getString("path");
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed upload is only logged. The local path stays in AppClass.photo_url.
                Log.e("Upload", "Fail");
            }
        });
    }
}
