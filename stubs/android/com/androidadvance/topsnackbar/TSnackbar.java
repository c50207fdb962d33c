package com.androidadvance.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for TSnackbar, which no registry here serves: a bar shown at the top of the given
 * view for the short time, the only one the app asks for. Its text view carries the app's id snackbar_text.
 */
public class TSnackbar {
    public static final int LENGTH_SHORT = -1;

    private final ViewGroup parent;
    private final LinearLayout bar;

    private TSnackbar(View view, CharSequence text) {
        this.parent = (ViewGroup) view;
        bar = new LinearLayout(view.getContext());
        bar.setPadding(24, 24, 24, 24);
        TextView tv = new TextView(view.getContext());
        tv.setId(view.getResources().getIdentifier("snackbar_text", "id", view.getContext().getPackageName()));
        tv.setText(text);
        bar.addView(tv);
    }

    /**
     * Duration is ignored: the bar always leaves after 1500 ms, unlike TSnackbar, which honours
     * it.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(view, text);
    }

    public View getView() { return bar; }

    public void show() {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() { parent.removeView(bar); }
                }, 1500);
            }
        });
    }
}
