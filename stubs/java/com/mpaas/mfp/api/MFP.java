/*
 * Stand-in for the optional fingerprint library's entry class that SgomInfoManager calls by name.
 * init needs the gateway set up first; the token is computed from the options and the package,
 * and delivered through the callback by init and report.
 */
package com.mpaas.mfp.api;

import android.content.Context;

import com.mpaas.mgs.adapter.api.MPRpc;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MFP {
    private static String token;

    public static void init(Context context, MFPCallback callback, MFPOptions options) {
        if (!context.getPackageName().equals(MPRpc.packageName)) {
            throw new IllegalStateException("gateway not set up");
        }
        String s = options.appId + "|" + options.workspaceId + "|" + options.channel + "|" + options.gwUrl + "|" + context.getPackageName();
        token = UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
        callback.onReceive(token);
    }

    public static void report(MFPCallback callback) {
        if (token != null) {
            callback.onReceive(token);
        }
    }

    public static String getSdkVersion() {
        return "stand-in-1.0";
    }
}
