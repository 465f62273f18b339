package com.veldavan.face.utils;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alibaba.fastjson.JSON;

public class MiscUtil {
    public static String object2Json(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Crops to a rectangle given as fractions (0..1) of the bitmap's width and height; the
     * fractions are clamped, and an empty result keeps the whole bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, RectF fractions) {
        if (bitmap == null || fractions == null) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int left = Math.round(clamp(fractions.left) * w), top = Math.round(clamp(fractions.top) * h);
        int right = Math.round(clamp(fractions.right) * w), bottom = Math.round(clamp(fractions.bottom) * h);
        if (right <= left || bottom <= top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
