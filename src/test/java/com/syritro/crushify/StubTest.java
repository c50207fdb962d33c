package com.syritro.crushify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.syritro.crushify.utils.MCrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: starts the stand-in server of stubs/ when it is not up (and stops only
 * what it started, when the JVM ends), seeds it anew before each test, and talks to it the way the
 * app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

    @Before
    public void resetServer() throws Exception {
        if (!listening()) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("stub.classes"), "stub.StubServer", "stubs").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Waits up to 300 × 100 ms = 30 s for the port, then goes on either way.
            for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        }
        // Reseeds the server's data so no test sees another's changes.
        post("https://onesignal.com/api/v1/stub/reset", "");
        // AppClass's statics live as long as the process; each test starts as a new process would.
        AppClass.string_Date = "Select Date";
        AppClass.account = null;
        AppClass.isChat = AppClass.isFrdRemoved = AppClass.isProfile = AppClass.fromChat = false;
    }

    static boolean listening() {
        // Any connection on port 443 counts as the server being up.
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, its clock 100 ms ahead each round, until the condition holds (20 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 100 ms of looper time. waitFor(() -> true) runs exactly one round.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            // Real time passes too, so answers from network threads can reach the looper.
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Clicks a dialog's button (-1 positive, -2 negative); the dialog answers through the main looper. */
    static void clickDialogButton(int which) throws Exception {
        // The dialog may be a framework or an AppCompat AlertDialog; getButton takes -1 or -2 for
        // both.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        waitFor(() -> true);
    }

    static String enc(String text) throws Exception {
        // Hex of the encrypted bytes, the form the app sends.
        return MCrypt.bytesToHex(new MCrypt().encrypt(text));
    }

    static String dec(String hex) throws Exception {
        // The hex is trimmed because surrounding whitespace would not decode.
        return new String(new MCrypt().decrypt(hex.trim()), "UTF-8");
    }

    /** POSTs form fields (name, value, ...) to a URL of the stand-in servers; the answer's body. */
    static String post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // A trailing name without a value is dropped. Only values are URL-encoded.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // For status 400 and up the error body is read, so such answers return their text instead
        // of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return buf.toString("UTF-8");
        }
    }

    static final String BACKEND = "http://api.example/WebServices/Crushify/";

    /** Signs a seeded user in as the app does on a returning start: checkRegister.php into AppClass. */
    static JSONObject signIn(String email) throws Exception {
        JSONObject me = new JSONObject(dec(post(BACKEND + "checkRegister.php", "email", enc(email))))
                .getJSONArray("info").getJSONObject(0);
        // loadUser fills AppClass from the record as the app does.
        AgreementActivity.loadUser(me);
        return me;
    }

    /** The message of the dialog shown last, or null when it has none. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog was shown or it has no standard message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
