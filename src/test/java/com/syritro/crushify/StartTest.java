/*
 * Walks the first-run path. SplashActivity hands over to the terms screen, and AgreementActivity's
 * agree and disagree outcomes depend on the stored encrypted email and on network state. Sign-up
 * goes through UserValidationActivity, with the Google sign-in result delivered in Robolectric.
 * started saves each recorded start in the shared next slot, so a test can wait on it and then
 * inspect which activity was requested. Outcomes are read back from AppClass, from shared
 * preferences and from the server's checkRegister.php.
 */
package com.syritro.crushify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** [start-terms-signup]: launch, the terms screen, sign-up. */
public class StartTest extends StubTest {

    /**
     * A one-element array so the lambdas passed to waitFor can assign to it; static and shared by
     * all tests, it holds whatever started found last.
     */
    static Intent[] next = new Intent[1];

    static boolean started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the
        // following start or null and overwrites next[0].
        return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
    }

    @Test
    public void launchOnFreshInstallOpensTheTermsScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> started(splash));
        // On a fresh install, with no stored email, the splash screen must hand over to
        // AgreementActivity and finish itself.
        assertEquals(AgreementActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreeWithARegisteredEmailLoadsTheProfileAndOpensHome() throws Exception {
        // The email is stored encrypted under EMAILEN, which makes agree treat the user as
        // returning and look them up on the server.
        AppClass.preferences.edit().putString("EMAILEN", enc("rahul@example.com")).apply();
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // onAgree is called directly with a view, the way a layout onClick handler receives one.
        terms.onAgree(terms.findViewById(android.R.id.content));
        waitFor(() -> started(terms));
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        // Agreeing stores AGREE as 1, and the server record for user 2 is loaded into AppClass
        // fields; gcmid stays encrypted there.
        assertEquals("1", AppClass.preferences.getString("AGREE", null));
        assertEquals("2", AppClass.userid);
        assertEquals("Rahul Mehta", AppClass.name);
        assertEquals("03-Jul-1993", AppClass.string_Date);
        assertEquals(2, AppClass.interest);
        assertEquals("player-2", dec(AppClass.gcmid));
    }

    @Test
    public void agreeWithAnUnknownEmailShowsNotRegistered() throws Exception {
        AppClass.preferences.edit().putString("EMAILEN", enc("nobody@example.com")).apply();
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        terms.onAgree(terms.findViewById(android.R.id.content));
        // An unknown email yields this dialog, and no next screen is started.
        waitFor(() -> "You may not registred with us!".equals(dialogMessage()));
        assertFalse(started(terms));
    }

    @Test
    public void agreeWithoutNetworkAsksForAConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        terms.onAgree(terms.findViewById(android.R.id.content));
        assertTrue(dialogMessage().startsWith("Need active internet connection"));
        // The agreement is stored as 1 even though the server check cannot run.
        assertEquals("1", AppClass.preferences.getString("AGREE", null));
    }

    @Test
    public void agreeWithoutAnAccountGoesToSignUpAndDisagreeCloses() throws Exception {
        AgreementActivity terms = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        terms.onAgree(terms.findViewById(android.R.id.content));
        // With no stored email, sign-up is started synchronously; no looper round runs before the
        // check.
        assertTrue(started(terms));
        assertEquals(UserValidationActivity.class.getName(), next[0].getComponent().getClassName());

        AgreementActivity again = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        again.onDisAgree(null);
        // Disagreeing asks for confirmation, and the positive button must close the terms screen.
        clickDialogButton(-1);
        assertTrue(again.isFinishing());
    }

    private UserValidationActivity signUpScreen(String email) {
        UserValidationActivity screen = Robolectric.buildActivity(UserValidationActivity.class).setup().get();
        screen.findViewById(R.id.sign_in_btn).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        // The Google sign-in screen never runs; receiveResult hands the screen a RESULT_OK
        // carrying email and name extras directly.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("name", "Meera Iyer"));
        return screen;
    }

    @Test
    public void signUpRegistersTheNewUserAndOpensHome() throws Exception {
        UserValidationActivity screen = signUpScreen("meera@example.com");
        AppClass.date_sel_tv.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1998, 4, 7);
        clickDialogButton(DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("07-May-1998", AppClass.date_sel_tv.getText().toString());
        screen.findViewById(R.id.gender_female).performClick();
        // The tests expect the female and both options to reach the server as 2 and 3.
        screen.findViewById(R.id.interest_both).performClick();
        ((EditText) screen.findViewById(R.id.location_et)).setText("Nagpur");
        screen.findViewById(R.id.register_btn).performClick();
        waitFor(() -> started(screen));
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        // The new record is read straight from the server, so each field the form sent is checked
        // there.
        JSONObject stored = new JSONObject(dec(post(BACKEND + "checkRegister.php", "email", enc("meera@example.com"))))
                .getJSONArray("info").getJSONObject(0);
        assertEquals("Meera Iyer", stored.getString("name"));
        assertEquals("07-May-1998", stored.getString("dob"));
        assertEquals("2", stored.getString("gender"));
        assertEquals("3", stored.getString("interest"));
        assertEquals("Nagpur", stored.getString("location"));
        // gcmid must be the player id kept in the onesignal preferences, stored encrypted.
        assertEquals(RuntimeEnvironment.getApplication().getSharedPreferences("onesignal", 0).getString("player_id", null),
                dec(stored.getString("gcmid")));
        assertEquals(stored.getString("id"), AppClass.userid);
        // The new email must be saved encrypted under EMAILEN for later starts.
        assertEquals("meera@example.com", dec(AppClass.preferences.getString("EMAILEN", "")));
    }

    @Test
    public void registerWithoutADateSendsNothing() throws Exception {
        UserValidationActivity screen = signUpScreen("dev@example.com");
        screen.findViewById(R.id.register_btn).performClick();
        // Without a date, register stops at a toast.
        assertEquals("Please select your date of birth", ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // After a looper round no activity has started, and the server answers status 0 for the
        // email, so no record was created.
        assertEquals("0", new JSONObject(dec(post(BACKEND + "checkRegister.php", "email", enc("dev@example.com")))).getString("status"));
    }
}
