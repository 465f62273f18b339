package com.veldavan.face.security;

import android.content.Context;
import android.os.Message;

import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;

import java.util.Arrays;
import java.util.Map;

/**
 * Starts SgomInfoManager (the optional device-token, risk-info and fingerprint libraries) with
 * the host's context and a report into RecordService, and hands out its tokens. Without a
 * context, or without the libraries, the tokens are "" or null.
 */
public class SecurityExt {
    private static boolean sTokenAsked, sMfpAsked;

    static final SgomInfoManager.IReport REPORT = new SgomInfoManager.IReport() {
        @Override
        public void onReport(String event, String errorDesc, Throwable e, String... params) {
            String[] kv = Arrays.copyOf(params, params.length + 4);
            kv[params.length] = "errorDesc";
            kv[params.length + 1] = errorDesc;
            kv[params.length + 2] = "error";
            kv[params.length + 3] = RecordService.getStackTraceString(e);
            RecordService.getInstance().recordEvent(e == null ? RecordLevel.LOG_INFO : RecordLevel.LOG_ERROR, event, kv);
        }

        @Override
        public void onException(Throwable e) {
            RecordService.getInstance().recordException(e);
        }
    };

    /**
     * Hands SgomInfoManager the context and report and probes the libraries (once until its
     * release); the first time they are found it records what they are and asks for the token.
     */
    private static Context start() {
        Context context = ToygerConfig.getInstance().context;
        if (context == null) {
            return null;
        }
        SgomInfoManager.setContext(context, REPORT);
        String version = SgomInfoManager.initEnv();
        if (!sTokenAsked && !"0".equals(version)) {
            sTokenAsked = true;
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "securityEnv", "version", version,
                    "secChannel", SgomInfoManager.getSecChannel(), "deepSecVersion", SgomInfoManager.getDeepSecVersion(),
                    "seLinux", String.valueOf(SgomInfoManager.isSELinuxEnforcing()));
            SgomInfoManager.initToken(context, new SgomInfoManager.ITokenUpdate() {
                @Override
                public void onUpdate(Message msg) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "deviceToken", "code", String.valueOf(msg.what));
                }
            });
        }
        return context;
    }

    /**
     * Called before each risk-info update with its action.
     */
    public static synchronized void onSgomUpdate(int action, Map<String, String> params) {
        if (start() != null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "sgomAction", "action", String.valueOf(action), "params", String.valueOf(params));
        }
    }

    /**
     * The device token (apdidToken), refreshed first.
     */
    public static synchronized String getToken() {
        Context context = start();
        if (context == null) {
            return null;
        }
        SgomInfoManager.updateToken();
        return SgomInfoManager.getTokenResult(context);
    }

    /**
     * The fingerprint library's token (kept as yunDeviceToken); its first call sets the library up.
     */
    public static synchronized String getSession() {
        Context context = start();
        if (context == null) {
            return "";
        }
        if (!sMfpAsked) {
            sMfpAsked = true;
            SgomInfoManager.initMFP(context);
            SgomInfoManager.reportMfpErrMsg();
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "mfp", "version", String.valueOf(SgomInfoManager.getMfpVersion()));
        }
        String token = SgomInfoManager.getMfpToken();
        return token == null ? "" : token;
    }
}
