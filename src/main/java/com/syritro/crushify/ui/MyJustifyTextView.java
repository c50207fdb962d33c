package com.syritro.crushify.ui;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView of the About text that stretches each full line to both edges.
 */
public class MyJustifyTextView extends AppCompatTextView {

    public MyJustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Justification modes exist only from API 29; older devices keep the default ragged-right
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
