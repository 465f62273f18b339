/*
 * Builds its whole view in code: a dimmed full-screen frame holding a white panel with 36dp side
 * margins, a title and message stacked above a row of two buttons of equal width. Clicks go to one
 * listener. The dialog config is stored and its colours applied at once, but its texts replace
 * given texts only when a text setter runs. So the config must be set before the texts for its
 * texts to show.
 */
package com.veldavan.face.ocr.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/**
 * The OCR message box over the page: title, message, a cancel and a confirm button. A dialog
 * config from the host (CustomConfigUtil.applyDialogConfig) gives colours and texts; its texts
 * yield to texts the host's UI listener supplied (isCustom).
 */
public class OcrCommonOverlay extends FrameLayout implements View.OnClickListener {
    public interface CommAlertOverlayListener {
        void onConfirm();

        void onCancel();
    }

    protected final TextView title;
    protected final TextView message;
    protected final TextView cancel;
    protected final TextView confirm;
    private CommAlertOverlayListener listener;
    private JSONObject dialogConfig;

    public OcrCommonOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(OCRUIUtil.COLOR_DIM);
        // Clickable, so touches stop at the dim layer and never reach the page below.
        setClickable(true);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = params.rightMargin = OCRUIUtil.dp(context, 36);
        addView(panel, params);
        title = OCRUIUtil.addText(panel, null, 18, OCRUIUtil.COLOR_TEXT, 0);
        message = OCRUIUtil.addText(panel, null, 15, OCRUIUtil.COLOR_TEXT, 0);
        LinearLayout buttons = new LinearLayout(context);
        panel.addView(buttons);
        // A weight of 1 each splits the row in half; with cancel GONE, confirm takes the whole
        // row.
        cancel = OCRUIUtil.addText(buttons, null, 16, OCRUIUtil.COLOR_TEXT, 1);
        confirm = OCRUIUtil.addText(buttons, null, 16, OCRUIUtil.COLOR_BLUE, 1);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Only confirm is tested, so cancel or any other view calls onCancel; with no
            // listener, clicks do nothing.
            if (v == confirm) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
    }

    public void setCommAlertOverlayListener(CommAlertOverlayListener listener) {
        this.listener = listener;
    }

    /** Two buttons, or the confirm button alone. */
    public void setButtonType(boolean isDoubleBtn) {
        // GONE rather than INVISIBLE, so the confirm button spreads over the freed half.
        cancel.setVisibility(isDoubleBtn ? VISIBLE : GONE);
    }

    /** Keys: title, message, cancel, confirm and the same with "Color" (#RRGGBB); null resets. */
    public void setDialogConfig(JSONObject config) {
        // A null config resets all four colours to their defaults.
        dialogConfig = config;
        color(title, "titleColor", OCRUIUtil.COLOR_TEXT);
        color(message, "messageColor", OCRUIUtil.COLOR_TEXT);
        color(cancel, "cancelColor", OCRUIUtil.COLOR_TEXT);
        color(confirm, "confirmColor", OCRUIUtil.COLOR_BLUE);
    }

    public void setTitleText(String text, boolean isCustom) {
        // The title is hidden when the text finally shown is null or empty.
        title.setVisibility(TextUtils.isEmpty(show(title, text, isCustom, "title")) ? GONE : VISIBLE);
    }

    public void setMessageText(String text, boolean isCustom) {
        message.setVisibility(TextUtils.isEmpty(show(message, text, isCustom, "message")) ? GONE : VISIBLE);
    }

    public void setCancelText(String text, boolean isCustom) {
        // The buttons stay visible even when their text is empty.
        show(cancel, text, isCustom, "cancel");
    }

    public void setConfirmText(String text, boolean isCustom) {
        show(confirm, text, isCustom, "confirm");
    }

    private String show(TextView view, String text, boolean isCustom, String key) {
        // Unless isCustom, a non-empty config text wins: with the config title "Oops" and isCustom
        // false, "Oops" is shown whatever text was given; an empty config value keeps the given
        // text.
        String configured = dialogConfig == null ? null : dialogConfig.getString(key);
        if (!isCustom && !TextUtils.isEmpty(configured)) {
            text = configured;
        }
        view.setText(text);
        return text;
    }

    private void color(TextView view, String key, int defaultColor) {
        String value = dialogConfig == null ? null : dialogConfig.getString(key);
        try {
            // A missing key gives the default colour, and so does a value parseColor rejects, such
            // as "#12".
            view.setTextColor(value == null ? defaultColor : Color.parseColor(value));
        } catch (IllegalArgumentException e) {
            view.setTextColor(defaultColor);
        }
    }
}
