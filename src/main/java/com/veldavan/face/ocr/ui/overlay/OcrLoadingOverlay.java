/*
 * A centred column with a spinner above a white line of text; the text starts as the loading
 * message and setLoadingText replaces it.
 */
package com.veldavan.face.ocr.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/** A spinner with a line of text over the dimmed page; it swallows touches while shown. */
public class OcrLoadingOverlay extends LinearLayout {
    private final TextView text;

    public OcrLoadingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(OCRUIUtil.COLOR_DIM);
        setClickable(true);
        addView(new ProgressBar(context));
        // Uses the "loadingMsg" text for the current language, else the string resource.
        text = OCRUIUtil.addText(this, OCRUIUtil.text(context, R.string.dtf_ocr_loading, "loadingMsg"), 15, Color.WHITE, 0);
    }

    public void setLoadingText(String loadingText) {
        text.setText(loadingText);
    }
}
