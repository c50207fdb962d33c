package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for KProgressHUD, which no registry here serves: a modal dialog with a spinner and its
 * label and details label. Only the members the app calls.
 */
public class KProgressHUD {
    public enum Style { SPIN_INDETERMINATE }

    private final Context context;
    private final Dialog dialog;
    private String label = "";
    private String details = "";
    private float dimAmount;

    private KProgressHUD(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
    }

    public static KProgressHUD create(Context context) { return new KProgressHUD(context); }

    public KProgressHUD setStyle(Style style) { return this; }

    public KProgressHUD setLabel(String label) { this.label = label; return this; }

    public KProgressHUD setDetailsLabel(String details) { this.details = details; return this; }

    public KProgressHUD setCancellable(boolean cancellable) { dialog.setCancelable(cancellable); return this; }

    public KProgressHUD setAnimationSpeed(int speed) { return this; }

    public KProgressHUD setDimAmount(float dimAmount) { this.dimAmount = dimAmount; return this; }

    public KProgressHUD show() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(48, 48, 48, 48);
        box.setBackgroundColor(Color.parseColor("#B0000000"));
        box.addView(new ProgressBar(context));
        for (String text : new String[]{label, details}) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            box.addView(tv);
        }
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(dimAmount);
        dialog.show();
        return this;
    }

    public void dismiss() { dialog.dismiss(); }
}
