package com.syritro.crushify.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * Lets the user choose an image; the choice comes back to the activity's onActivityResult with
 * request code 234, where getImageFromResult decodes it.
 */
public class ImagePicker {

    /**
     * The activity's onActivityResult may see other requests too; getImageFromResult tells them
     * apart only by this code.
     */
    public static final int PICK_IMAGE_ID = 234;

    public static void pickImage(Activity activity, String title) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // The chooser lets the user pick the source app under the given title.
        activity.startActivityForResult(Intent.createChooser(pick, title), PICK_IMAGE_ID);
    }

    /** The chosen image, or null when nothing was chosen or it can't be read. */
    public static Bitmap getImageFromResult(Context context, int requestCode, int resultCode, Intent data) {
        // Another request's result, a cancel, or a result without a URI all give null, so callers
        // can pass every result through here.
        if (requestCode != PICK_IMAGE_ID || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            // decodeStream gives null for data that isn't an image, and that null is returned as
            // is.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Read failures are logged and turned into null. The stream is closed either way by
            // try-with-resources.
            Log.e("ImagePicker", "can't read " + data.getData(), e);
            return null;
        }
    }
}
