package com.veldavan.face.ocr.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.utils.MultiLangUtils;

public class OCRUIUtil {
    public static final int COLOR_TEXT = 0xFF333333;
    public static final int COLOR_BLUE = 0xFF1677FF;
    public static final int COLOR_DIM = 0x99000000;

    /** An ImageView shows the drawable, any other view takes it as background; null changes nothing. */
    public static void setViewDrawable(View view, Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /** As above, with the bundled drawable defaultRes when drawable is null. */
    public static void setViewDrawable(View view, Drawable drawable, int defaultRes) {
        if (drawable == null && view != null) {
            drawable = view.getContext().getDrawable(defaultRes);
        }
        setViewDrawable(view, drawable);
    }

    /** The text for key in the current language, else the string resource. */
    public static String text(Context context, int resId, String key) {
        return MultiLangUtils.getDocLanguageValue(context, resId, key);
    }

    public static int dp(Context context, float dp) {
        return (int) DisplayUtil.dip2px(context, dp);
    }

    /** Adds a centred, padded text; weight > 0 shares the row, else it takes the full width. */
    public static TextView addText(ViewGroup parent, String text, float sp, int color, float weight) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        int padding = dp(parent.getContext(), 12);
        view.setPadding(padding, padding, padding, padding);
        parent.addView(view, weight > 0 ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
