/*
 * Renders chat messages as list rows and handles taps on their attachments. getView inflates a new
 * row for each position and compares the message's sender with AppClass.userid to fill either the
 * second text and image views with the right time label, or the first ones with the left time
 * label. The attachment flag then picks an image, an audio icon or emoji-sized text. Tapping an
 * image stores its address in downloadurl and starts downloadBitmap, which fetches it off the main
 * thread and shows it in a zoomable dialog whose Download button starts ImageDownloadAndSave.
 * Tapping an audio icon passes the address to static members of ChatActivity.
 */
package com.syritro.crushify.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidadvance.topsnackbar.TSnackbar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.syritro.crushify.AppClass;
import com.syritro.crushify.ChatActivity;
import com.syritro.crushify.R;
import com.syritro.crushify.utils.DbMessagePojo;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * List adapter whose rows are built from DbMessagePojo entries; it also owns the two background
 * tasks that view and save tapped images.
 */
public class ListViewMsgAdapter extends BaseAdapter {
    /**
     * The list given to the constructor, read directly by getCount, getItem and getView, so edits
     * to it show on the next redraw of the list.
     */
    List<DbMessagePojo> users;
    /**
     * Used for inflating rows and dialogs, showing the progress HUD, toast and snackbar, and
     * starting the media scan.
     */
    Activity context;
    /**
     * The tapped image's address: the click handler writes it just before making the download
     * task, which takes it at once.
     */
    String downloadurl;

    public ListViewMsgAdapter(Activity context, List<DbMessagePojo> users) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is ignored, so backgrounds,
        // sizes and visibility set for an earlier message never carry over to this one.
        View rowView = inflater.inflate(R.layout.chat_message, null);
        ViewHolder holder = new ViewHolder();
        holder.textMessage1 = rowView.findViewById(R.id.chatcelltv);
        holder.textMessage2 = rowView.findViewById(R.id.chatcelltv2);
        holder.simpleDraweeView1 = rowView.findViewById(R.id.my_image_view_1);
        holder.simpleDraweeView2 = rowView.findViewById(R.id.my_image_view_2);
        holder.lefttime = rowView.findViewById(R.id.left_time);
        holder.righttime = rowView.findViewById(R.id.right_time);
        rowView.setTag(holder);
        final DbMessagePojo dbMessagePojo = users.get(position);
        // Case-insensitive match on the sender id chooses the side. Both slots on the other side
        // are hidden first, and each branch below then shows only its own view.
        if (dbMessagePojo.getFromuser().equalsIgnoreCase(AppClass.userid)) {
            holder.textMessage1.setVisibility(View.GONE);
            holder.simpleDraweeView1.setVisibility(View.GONE);
            holder.simpleDraweeView2.setVisibility(View.GONE);
            // "yes" marks an image message whose message text is the image address, which is
            // loaded straight into the drawee view.
            if (dbMessagePojo.getAttachstr().equalsIgnoreCase("yes")) {
                holder.simpleDraweeView2.setVisibility(View.VISIBLE);
                holder.textMessage2.setVisibility(View.GONE);
                holder.simpleDraweeView2.setImageURI(Uri.parse(dbMessagePojo.getMessage()));
                // The address is kept on the view so the click handler reads it from the tapped
                // view rather than from the loop's variables.
                holder.simpleDraweeView2.setTag(dbMessagePojo.getMessage());
                holder.simpleDraweeView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // downloadurl must be set before the task is made, because the task copies
                        // it into its own field when it is constructed.
                        downloadurl = v.getTag().toString();
                        new downloadBitmap().execute();
                    }
                });
                holder.lefttime.setVisibility(View.GONE);
                holder.righttime.setVisibility(View.VISIBLE);
                holder.righttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            } else if (dbMessagePojo.getAttachstr().equalsIgnoreCase("yes3gp")) {
                holder.simpleDraweeView2.setVisibility(View.VISIBLE);
                holder.textMessage2.setVisibility(View.GONE);
                holder.simpleDraweeView2.setImageURI(Uri.parse("http://www.chatapp.example/WebServices/Crushify/audio_msg.png"));
                holder.simpleDraweeView2.setTag(dbMessagePojo.getMessage());
                holder.simpleDraweeView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playback starts only while the player panel is hidden, so a tap while a
                        // clip is already open does nothing.
                        if (ChatActivity.playerRoot.getVisibility() != View.VISIBLE) {
                            ChatActivity.playerRoot.setVisibility(View.VISIBLE);
                            ChatActivity.initMediaPlayer(dbMessagePojo.getMessage());
                            ChatActivity.play_url_audio = dbMessagePojo.getMessage();
                        }
                    }
                });
                holder.lefttime.setVisibility(View.GONE);
                holder.righttime.setVisibility(View.VISIBLE);
                holder.righttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            } else {
                holder.textMessage2.setVisibility(View.VISIBLE);
                // Emoji-only text is sized by its UTF-16 length. One emoji outside the basic plane
                // has length 2, so it gets size 120 and the round background. Two such emojis have
                // length 4 and get 40, like plain text.
                if (EmojiUtils.isOnlyEmojis(dbMessagePojo.getMessage())) {
                    if (dbMessagePojo.getMessage().length() < 3) {
                        holder.textMessage2.setEmojiSize(120);
                        holder.textMessage2.setBackgroundResource(R.drawable.round_chat_3);
                    } else {
                        holder.textMessage2.setEmojiSize(40);
                    }
                } else {
                    holder.textMessage2.setEmojiSize(40);
                }
                holder.textMessage2.setText(dbMessagePojo.getMessage());
                holder.lefttime.setVisibility(View.GONE);
                holder.righttime.setVisibility(View.VISIBLE);
                holder.righttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            }

        } else {
            // Message from anyone else: this mirrors the branch above using the first text and
            // image views and the left time label.
            holder.simpleDraweeView1.setVisibility(View.GONE);
            holder.simpleDraweeView2.setVisibility(View.GONE);
            holder.textMessage2.setVisibility(View.GONE);
            if (dbMessagePojo.getAttachstr().equalsIgnoreCase("yes")) {
                holder.simpleDraweeView1.setVisibility(View.VISIBLE);
                holder.textMessage1.setVisibility(View.GONE);
                holder.simpleDraweeView1.setImageURI(Uri.parse(dbMessagePojo.getMessage()));
                holder.simpleDraweeView1.setTag(dbMessagePojo.getMessage());
                holder.simpleDraweeView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadurl = v.getTag().toString();
                        new downloadBitmap().execute();
                    }
                });
                holder.righttime.setVisibility(View.GONE);
                holder.lefttime.setVisibility(View.VISIBLE);
                holder.lefttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            } else if (dbMessagePojo.getAttachstr().equalsIgnoreCase("yes3gp")) {
                holder.simpleDraweeView1.setVisibility(View.VISIBLE);
                holder.textMessage1.setVisibility(View.GONE);
                holder.simpleDraweeView1.setImageURI(Uri.parse("http://www.chatapp.example/WebServices/Crushify/audio_msg.png"));
                holder.simpleDraweeView1.setTag(dbMessagePojo.getMessage());
                holder.simpleDraweeView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChatActivity.playerRoot.getVisibility() != View.VISIBLE) {
                            ChatActivity.playerRoot.setVisibility(View.VISIBLE);
                            ChatActivity.initMediaPlayer(dbMessagePojo.getMessage());
                            ChatActivity.play_url_audio = dbMessagePojo.getMessage();
                        }
                    }
                });
                holder.righttime.setVisibility(View.GONE);
                holder.lefttime.setVisibility(View.VISIBLE);
                holder.lefttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            } else {
                holder.textMessage1.setVisibility(View.VISIBLE);
                if (EmojiUtils.isOnlyEmojis(dbMessagePojo.getMessage())) {
                    if (dbMessagePojo.getMessage().length() < 3) {
                        holder.textMessage1.setEmojiSize(120);
                        holder.textMessage1.setBackgroundResource(R.drawable.round_chat_3);
                    } else {
                        holder.textMessage1.setEmojiSize(40);
                    }
                } else {
                    holder.textMessage1.setEmojiSize(40);
                }
                holder.textMessage1.setText(dbMessagePojo.getMessage());
                holder.righttime.setVisibility(View.GONE);
                holder.lefttime.setVisibility(View.VISIBLE);
                holder.lefttime.setText(getFormattedTime(dbMessagePojo.getCreatedat()));
            }
        }

        return rowView;
    }

    /**
     * Builds a file-name stamp in the default zone and locale, using underscores so it has no
     * characters that are awkward in paths.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    private class ViewHolder {
        EmojiTextView textMessage1, textMessage2;
        SimpleDraweeView simpleDraweeView1, simpleDraweeView2;
        TextView lefttime, righttime;
    }

    /**
     * Parses a stored "yyyy-MM-dd HH:mm:ss" time as UTC and formats it in the device's zone as
     * hour, minute and day. For example, 14:05:00 in the data shows as 16:05 on a device two hours
     * ahead of UTC. If parsing fails, the fixed "00:00 (1-Jan)" text is returned instead.
     */
    public String getFormattedTime(String originalTime) {
        String formattedDate = "00:00 (1-Jan)";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date convertedDate = sdf.parse(originalTime);
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm (dd-MMM-yyyy)");
            dateFormat.setTimeZone(TimeZone.getDefault());
            formattedDate = dateFormat.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }


    /**
     * Fetches the tapped image off the main thread. It shows a blocking spinner before the fetch
     * and opens a zoomable preview with Exit and Download buttons afterwards.
     */
    public class downloadBitmap extends AsyncTask<Void, Void, Void> {
        // The tapped image's address, taken when the task is made, before another tap can change it.
        final String url = downloadurl;
        /**
         * Written in doInBackground and read in onPostExecute. A null value there means the fetch
         * or decode failed.
         */
        Bitmap bitmap = null;
        KProgressHUD kProgressHUD;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The spinner cannot be cancelled by the user and is dismissed in onPostExecute on
                // both outcomes. Creating it inside try keeps a failure here from stopping the
                // download.
                kProgressHUD = KProgressHUD.create(context)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait").setDetailsLabel("Loading...")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A success dismisses the spinner and builds the preview dialog. A failure shows a
            // toast instead.
            if (bitmap != null) {
                kProgressHUD.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View view = context.getLayoutInflater().inflate(R.layout.img_full, null);
                // ZoomView is this package's view for the full-size image and receives the fetched
                // bitmap.
                ZoomView img = view.findViewById(R.id.fullimg);
                img.setImageBitmap(bitmap);
                builder.setView(view);
                builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saving downloads the image again from its address instead of reusing the
                        // bitmap already in memory.
                        new ImageDownloadAndSave().execute(url);
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(context, "Error Occured", Toast.LENGTH_SHORT).show();
                try {
                    // Kept inside try because the spinner may not exist if its creation failed in
                    // onPreExecute.
                    kProgressHUD.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the worker thread, so the blocking network read happens off the UI.
            bitmap = getBitmapFromURL(url);
            return null;
        }
    }

    /**
     * Opens a connection, decodes the response body into a bitmap, and always disconnects in
     * finally. It returns null on any IOException, and decodeStream also gives null when the bytes
     * are not a decodable image.
     */
    public Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the input stream before the finally block disconnects.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Saves the image at the given address to external storage. Only urls[0] is used, and
     * doInBackground always returns null, so the result carries no information.
     */
    private class ImageDownloadAndSave extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {

            downloadImagesToSdCard(urls[0], "");
            return null;

        }

        // imageName is unused; the file name is made below.
        private void downloadImagesToSdCard(String downloadUrl, String imageName) {
            try {
                URL url = new URL(downloadUrl);
                // The target is Crushify/Media/IMG_ followed by the user id, the getDateTime stamp
                // and ".jpg", so saves made in different seconds get different names.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Crushify/Media/IMG_" + AppClass.userid + getDateTime() + ".jpg";
                String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Crushify";
                // mkdir creates only one level, so the Crushify folder is made before its Media
                // subfolder. In the reverse order the second call would find no parent.
                File dirFile = new File(dirpath);
                if (!dirFile.exists())
                    dirFile.mkdir();
                dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Crushify" + File.separator + "Media";
                File mediaDirFile = new File(dirpath);
                if (!mediaDirFile.exists())
                    mediaDirFile.mkdir();
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream;
                // Only a 200 response is saved.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    // A non-OK response saves nothing: the failure is caught and logged below.
                    urlConnection.disconnect();
                    throw new IOException("Image download failed");
                }
                // Both streams are closed when the block exits, and the connection is disconnected
                // afterwards even if writing fails.
                try (InputStream in = inputStream; FileOutputStream targetStream = new FileOutputStream(new File(path))) {
                    // getContentLength returns -1 when the server sends no length. It is used only
                    // in the progress log, so the copy still works.
                    int totalSize = urlConnection.getContentLength();
                    int downloadedSize = 0;
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // Copies up to 1024 bytes at a time until read returns -1 at the end of the
                    // stream. A 2500-byte image is written as 1024, 1024 and 452 bytes.
                    while ((bufferLength = in.read(buffer)) > 0) {
                        targetStream.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalSize);
                    }
                } finally {
                    urlConnection.disconnect();
                }

                Log.e("test", "Image Saved in sdcard..");
                // Inside its own try, so a failure to show the snackbar does not skip the media
                // scan below.
                try {
                    TSnackbar snackbar = TSnackbar
                            .make(context.findViewById(android.R.id.content), "Successfully saved in Galary!", TSnackbar.LENGTH_SHORT);

                    View sbView = snackbar.getView();
                    // Colours the snackbar background and makes its text white so it reads as a
                    // success message.
                    sbView.setBackgroundColor(Color.parseColor("#27ae60"));
                    TextView tv = sbView.findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // From KitKat on, the single new file is passed to the media scanner, with an
                // empty completion callback. Older versions broadcast ACTION_MEDIA_MOUNTED for the
                // file's URI instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(context,
                            new String[]{path}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                } else {
                    context.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                            + path)));
                }

            } catch (IOException e) {
                // Download and write failures, including a non-OK response, are only logged. No
                // message is shown and no partial file is removed.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
