/*
 * Stand-in for the optional security library's entry class that SgomInfoManager probes by name:
 * the face-shield support check (API 21 and up) and the two init overloads it looks up.
 */
package com.alipay.alipaysecuritysdk.face;

import android.content.Context;
import android.os.Build;

public class APSecuritySdk {
    static String appKey;

    public static boolean isSupportFaceShield() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void init(Context context, String appKey) {
        APSecuritySdk.appKey = appKey;
    }

    public static void init(Context context, String appKey, String tenant) {
        APSecuritySdk.appKey = tenant + "/" + appKey;
    }
}
