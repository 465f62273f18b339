/*
 * Static helpers for screen size, status bar and view placement. The view helpers skip a null
 * array or null views, while getScreenMetrics and dip2px need a non-null context.
 */
package com.veldavan.face.camera.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class DisplayUtil {
    public static void setVisibility(int visibility, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Content under a transparent status bar.
     */
    public static void immersiveStatusBar(Window window) {
        if (window == null) {
            return;
        }
        // The translucent flag is cleared and DRAWS_SYSTEM_BAR_BACKGROUNDS added because
        // setStatusBarColor only takes effect in that state.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps the
        // layout insets from changing when the bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Screen width and height in dp of the given configuration, else of the system's.
     */
    public static Point getScreenDp(Configuration configuration) {
        Configuration conf = configuration != null ? configuration : Resources.getSystem().getConfiguration();
        return new Point(conf.screenWidthDp, conf.screenHeightDp);
    }

    public static int getStatusBarHeightPx(Context context) {
        if (context == null) {
            return 0;
        }
        Resources res = context.getResources();
        // The platform's own status_bar_height dimension, looked up by name; getIdentifier gives 0
        // when it isn't found, and so does this method.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Moves each view to its parent's left (true) or right edge; RelativeLayout and FrameLayout parents.
     */
    public static void setViewLeft(boolean left, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            ViewGroup.LayoutParams lp = view == null ? null : view.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                // Both the absolute and the start/end rule of the opposite side are removed, since
                // either would keep the view pinned there; for left=true, RIGHT and END go and
                // LEFT is added.
                rlp.removeRule(left ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
                rlp.removeRule(left ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);
                rlp.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            } else if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                // Keeps the vertical bits and replaces all horizontal ones, so TOP|RIGHT becomes
                // TOP|LEFT and a CENTER_HORIZONTAL is lost.
                flp.gravity = (flp.gravity & Gravity.VERTICAL_GRAVITY_MASK) | (left ? Gravity.LEFT : Gravity.RIGHT);
            } else {
                continue;
            }
            // Setting the params again makes the view request a new layout with the changed rules.
            view.setLayoutParams(lp);
        }
    }

    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static float dip2px(Context context, float dp) {
        // Unrounded float; with density 2.0, 16 dp gives 32.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
