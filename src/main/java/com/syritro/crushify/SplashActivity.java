/*
 * Shows the app name full screen for 1.5 seconds with the action bar hidden, then opens
 * AgreementActivity. It then finishes itself, so Back does not return to the splash.
 */
package com.syritro.crushify;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher, and the screen a notification opens: shows the app's name briefly, then the terms
 * screen, which decides the rest.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // A TextView built in code serves as the whole layout, so no layout file is needed.
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(40F);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(Color.parseColor("#D81B60"));
        title.setGravity(Gravity.CENTER);
        setContentView(title);

        // Runs on the main thread after 1500 ms. It still fires if the user has left the screen
        // before then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, AgreementActivity.class));
                finish();
            }
        }, 1500);
    }
}
