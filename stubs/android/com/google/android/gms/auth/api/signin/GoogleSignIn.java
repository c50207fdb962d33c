package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the sign-in SDK, a service that can't be had here. The sign-in intent is started
 * for a result; the account is the one the host hands back in that result's extras (email, name
 * and photo), never a built-in one. No result, or one without an email, gives no account.
 */
public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public static Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }

    public static GoogleSignInAccount getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) return null;
        String photo = data.getStringExtra("photo");
        return new GoogleSignInAccount(data.getStringExtra("name"), data.getStringExtra("email"),
                photo == null ? null : Uri.parse(photo));
    }
}
