/*
 * Stand-in for the optional device-token library's client that SgomInfoManager loads by name.
 * The token is computed from the app name, app key and the context's package.
 */
package com.alipay.deviceid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class APDeviceTokenClient {
    public interface InitResultListener {
        void onResult(String token, int resultCode);
    }

    public static class TokenResult {
        public String apdidToken;
    }

    private final String pkg;
    private String token;

    private APDeviceTokenClient(String pkg) {
        this.pkg = pkg;
    }

    public static APDeviceTokenClient getInstance(Context context) {
        return new APDeviceTokenClient(context.getPackageName());
    }

    public void initToken(String appName, String appKey, Map<String, String> options, InitResultListener listener) {
        updateToken(appName, appKey, options, listener);
    }

    public void updateToken(String appName, String appKey, Map<String, String> options, InitResultListener listener) {
        token = hash(appName + "|" + appKey + "|" + pkg);
        if (listener != null) {
            listener.onResult(token, 0);
        }
    }

    /**
     * apdidToken is null until a token was asked for.
     */
    public TokenResult getTokenResult() {
        TokenResult result = new TokenResult();
        result.apdidToken = token;
        return result;
    }

    static String hash(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
