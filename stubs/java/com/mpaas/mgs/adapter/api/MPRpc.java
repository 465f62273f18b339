/*
 * Stand-in for the optional gateway library's entry class that SgomInfoManager sets up by name
 * before the fingerprint library.
 */
package com.mpaas.mgs.adapter.api;

import android.content.Context;

public class MPRpc {
    public static String packageName;

    public static void setup(Context context) {
        packageName = context.getPackageName();
    }
}
