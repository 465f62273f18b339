/*
 * Stand-in for the optional risk-info library's client that SgomInfoManager loads by name.
 * The info is computed from the context's package, the action and the params.
 */
package com.alipay.deviceid;

import android.content.Context;

import java.util.Map;

public class SgomInfoClient {
    public static class SgomResult {
        public int resCode;
        public String resInfo;
    }

    private final String pkg;

    private SgomInfoClient(String pkg) {
        this.pkg = pkg;
    }

    public static SgomInfoClient getInstance(Context context) {
        return new SgomInfoClient(context.getPackageName());
    }

    public SgomResult updateSgomInfo(int action, Map<String, String> params) {
        SgomResult result = new SgomResult();
        result.resInfo = APDeviceTokenClient.hash(pkg + "|" + action + "|" + params);
        return result;
    }
}
