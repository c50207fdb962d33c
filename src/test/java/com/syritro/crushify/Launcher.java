package com.syritro.crushify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric is the app's host here. Boots the app from its manifest, starts
 * SplashActivity, runs the main looper until the app opens its next screen, hosts that screen and
 * prints its activity, title and visible texts, and saves a screenshot to target/start.png. Kept
 * out of the test suite's default run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends StubTest {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // One-slot array so the lambda can keep the intent it took from the splash.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Opens whichever screen the splash chose, by the class named in its intent.
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().visible().get();
        // One looper round lets the screen's first requests answer before it is read.
        waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        // Assumes the next screen is an AppCompatActivity; any other activity throws here.
        System.out.println("title: " + ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
        printTexts(root);
        // createBitmap rejects a zero width or height, so an unlaid-out view still gives a 1×1
        // image.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
