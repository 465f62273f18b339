/*
 * Connects to optional device-token, risk-info and fingerprint libraries purely through
 * reflection, so the app runs whether or not they are present. initEnv probes which client classes
 * load and sets version to "2", "1" or "0". initObjects then lazily resolves singleton instances,
 * methods and fields into static caches that initToken, updateToken, getTokenResult and
 * updateSgomInfo reuse. Order matters: setContext supplies the context and reporter, initEnv must
 * run before anything checks version or sClzAPSecuritySdk, and release clears the caches so a
 * later initEnv probes again. Failures are swallowed and sent to the optional IReport, so callers
 * get "", null or a cached value instead of an exception.
 */
package com.alipay.zoloz.toyger;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.veldavan.face.security.SecurityExt;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class SgomInfoManager {
    /**
     * Optional sink for errors and diagnostic events; every call site null-checks it, so leaving
     * it null silently drops reports.
     */
    public static IReport sReportCrash;
    /**
     * Gate for updateSgomInfo; it starts false, so the risk-info call is skipped until
     * setSimpleFlagsDetect(true) or release sets it.
     */
    private static boolean sSimpleFlagsDetect;
    /**
     * Null means not yet probed; initEnv sets "2" (full client set), "1" (token classes only) or
     * "0" (nothing found).
     */
    private static String version;
    /**
     * Classes resolved by initEnv; the security SDK and the two SgomInfoClient classes are only
     * set on the version "2" path.
     */
    private static Class sClzAPSecuritySdk;
    private static Class sClzInitListener;
    private static Class sClzClientToken;
    private static Class sClzTokenResult;
    private static Class sClzSgomClient;
    private static Class sClzSgomClientResult;

    /**
     * Reflected singletons, methods and fields cached by initObjects; each stays null if its
     * lookup failed and is retried on the next initObjects call.
     */
    private static Object sClientTokenInstance;
    private static Method sUpdateTokenMethod, sInitTokenMethod;
    private static Method sGetTokenMethod;
    private static Field sApdidTokenField;

    private static Object sClientInstance;
    private static Method sUpdateSgomInfoMethod;
    private static Field sResultResField, sResultInfoField;

    /**
     * Holds an MFP token only when it is at most 100 characters; longer values are reported and
     * not stored.
     */
    private static String sMfpToken;
    private static Class sClzMFP;
    private static Method sMfpReportMethod;
    private static Method sMfpGetSdkVersionMethod;
    private static String sMfpVersion;

    /**
     * Collects MFP setup and init stack traces until reportMfpErrMsg flushes them.
     */
    private static StringBuilder mfpErrMsg = new StringBuilder();

    /**
     * Tri-state cache for isSupportFaceShield: 0 not probed, 1 supported, -1 unsupported or probe
     * failed.
     */
    private static int faceShieldSupportState = 0;

    /**
     * Used for lazy initObjects by updateSgomInfo and updateToken, which take no context argument;
     * null here leaves the caches empty.
     */
    private static Context sContext;

    public interface ITokenUpdate {
        void onUpdate(Message msg);
    }

    public interface IReport {
        void onReport(String event, String errorDesc, Throwable e, String... params);

        void onException(Throwable e);
    }

    public static String updateSgomInfo(int action, Map<String, String> sgomParams) {
        // Runs before any gating, so it happens even when the method then returns "".
        SecurityExt.onSgomUpdate(action, null);
        // Only the version "2" class set has the risk-info client; the false argument reuses the
        // cached support answer after the first probe.
        if (!TextUtils.equals("2", version) || !isSupportFaceShield(false)) {
            return "";
        }
        if (sClientInstance == null) {
            initObjects(sContext);
        }
        // sClientInstance can still be null after initObjects, for example when sContext was never
        // set.
        if (sSimpleFlagsDetect && sClientInstance != null && sUpdateSgomInfoMethod != null) {
            try {
                Object result = sUpdateSgomInfoMethod.invoke(sClientInstance, Integer.valueOf(action), sgomParams);
                // A nonzero resCode is reported but resInfo is still returned; for example action
                // 3 with resCode 5 reports "action","3","resCode","5" and then returns the info
                // string.
                int resCode = (Integer) sResultResField.get(result);
                if (resCode != 0 && sReportCrash != null) {
                    sReportCrash.onReport("updateSgomInfo","",null,"action",String.valueOf(action),"resCode",String.valueOf(resCode));
                }
                return (String) sResultInfoField.get(result);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onReport("SgomInfo", "errMsg", e,"action ",String.valueOf(action));
                }
            }

        }
        return "";
    }

    /**
     * @return 0 below API 17, 1 enforcing, 2 permissive, 3 enforce file missing, 4 read failed
     */
    public static int isSELinuxEnforcing() {
        // Stays 0 on devices below API 17, where the file is not checked.
        int securityStatus = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                File file = new File("/sys/fs/selinux/enforce");
                if (file.exists()) {
                    try (FileInputStream is = new FileInputStream("/sys/fs/selinux/enforce")) {
                        // read returns the first byte; only the character '1' counts as enforcing, and
                        // any other byte, including -1 for an empty file, yields 2.
                        int ret = is.read();
                        if (ret == '1') {
                            securityStatus = 1;
                        } else {
                            securityStatus = 2;
                        }
                    }
                } else {
                    securityStatus = 3;
                }
            } catch (Exception e) {
                //failed to read
                securityStatus = 4;
            }
        }
        return securityStatus;
    }

    public static void updateToken() {
        // Unlike initToken, this requires version "2" and reuses the cached support answer rather
        // than probing again.
        if (!TextUtils.equals("2", version) || !isSupportFaceShield(false)) {
            return;
        }
        if (sClientTokenInstance == null) {
            initObjects(sContext);
        }
        if (sClientTokenInstance != null && sUpdateTokenMethod != null) {
            try {
                // Passes null for the options map and the listener, so no result is delivered
                // back; initToken is the path that receives results.
                sUpdateTokenMethod.invoke(sClientTokenInstance, "zorro", "YOUR_APP_KEY", null, null);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }
    }

    public static void initToken(Context context, final ITokenUpdate tokenUpdate) {
        // true forces a fresh probe and refreshes the cached support flag; there is no version
        // check, so version "1" token classes are also used here.
        if (!isSupportFaceShield(true)) {
            return;
        }
        if (sClientTokenInstance == null) {
            initObjects(context);
        }
        // fall back to initToken when updateToken is unavailable
        Method method = sUpdateTokenMethod != null ? sUpdateTokenMethod : sInitTokenMethod;
        if (sClientTokenInstance == null || method == null) {
            return;
        }
        try {
            // Dynamic proxy implementing the reflected listener interface; onResult arguments map
            // to Message.obj (first) and Message.what (second, which must be an Integer).
            Object proxy = Proxy.newProxyInstance(sClzInitListener.getClassLoader(), new Class<?>[]{sClzInitListener}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onResult")) {
                        if (tokenUpdate != null) {
                            Message msg = Message.obtain();
                            msg.obj = args[0];
                            msg.what = (Integer) args[1];
                            tokenUpdate.onUpdate(msg);
                        }
                        // 1 is returned for onResult and -1 for every other interface method.
                        return 1;
                    }
                    return -1;
                }
            });

            // Same app name and key as updateToken, but with the proxy as the listener so results
            // reach tokenUpdate.
            method.invoke(sClientTokenInstance, "zorro", "YOUR_APP_KEY", null, proxy);
        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onException(e);
            }
        }
    }

    public static void setSimpleFlagsDetect(boolean simpleFlagsDetect) {
        sSimpleFlagsDetect = simpleFlagsDetect;
    }

    /**
     * Returns the apdidToken field of the reflected TokenResult, or null when the classes, method
     * or field are unavailable or the call throws; there is no version or support check.
     */
    public static String getTokenResult(Context context) {
        if (sClientTokenInstance == null) {
            initObjects(context);
        }
        if (sClientTokenInstance != null && sGetTokenMethod != null) {
            try {
                Object result = sGetTokenMethod.invoke(sClientTokenInstance);
                return (String) sApdidTokenField.get(result);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }
        return null;
    }

    /**
     * Call before the token and risk-info methods; the context is held statically until release
     * clears it.
     */
    public static void setContext(Context context, IReport reportCrash) {
        sContext = context;
        sReportCrash = reportCrash;
    }

    // "mpaas", "sk", or "" when no known init signature is found
    public static String getSecChannel() {
        Method method = null;
        try {
            // getDeclaredMethod throws rather than returning null when a signature is missing, so
            // "mpaas" is returned only when both the two- and three-argument init overloads exist.
            method = sClzAPSecuritySdk.getDeclaredMethod("init", Context.class, String.class);
            Method method2 = sClzAPSecuritySdk.getDeclaredMethod("init", Context.class, String.class, String.class);
            if (method != null || method2 != null) {
                return "mpaas";
            }
        } catch (Throwable e) {
            //do nothing
        }
        try {
            // Reached when either overload above is missing, or when sClzAPSecuritySdk is null and
            // the first lookup throws; a null class makes this one throw as well, giving "".
            method = sClzAPSecuritySdk.getDeclaredMethod("init", Context.class);
            if (method != null) {
                return "sk";
            }
        } catch (Throwable e) {
            //do nothing
        }
        return "";
    }

    public static boolean isSupportFaceShield(boolean flagInit) {
        // flagInit true bypasses the cache; otherwise only the first call (state 0) actually
        // probes.
        if (faceShieldSupportState != 0 && !flagInit) {
            return faceShieldSupportState == 1;
        }

        IReport report = sReportCrash;
        Boolean isSupport = false;
        try {
             // Calls a static no-argument method, hence the null receiver; every probe outcome is
             // reported.
             isSupport = (Boolean)sClzAPSecuritySdk.getDeclaredMethod("isSupportFaceShield").invoke(null);
             faceShieldSupportState = isSupport ? 1 : -1;
             if (report != null) {
                 report.onReport("updateSgomInfo","",null,"isSupportFaceShield",String.valueOf(isSupport));
             }
        } catch (Throwable e) {
            // A failed probe is cached as -1, so later non-init calls return false without
            // retrying.
            faceShieldSupportState = -1;
            isSupport = false;
            if (report != null) {
                report.onReport("updateSgomInfo","errMsg",e,"isSupportFaceShield","false");
            }
        }
        return isSupport;
    }

    /**
     * Reads the public static SDK_VERSION constant; returns "" when version is not "2" or the
     * lookup fails.
     */
    public static String getDeepSecVersion() {
        String deepVersion = "";
        if (TextUtils.equals("2", version)) {
            try {
                if (sClzConfig == null) {
                    sClzConfig = Class.forName("com.alipay.alipaysecuritysdk.common.config.Constant");
                }
                Field versionField = sClzConfig.getField("SDK_VERSION");
                versionField.setAccessible(true);
                deepVersion = (String) versionField.get(null);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onReport("updateSgomInfo","errMsg",e);
                }
            }
        }
        return deepVersion;
    }

    /**
     * Cached across calls and not cleared by release.
     */
    private static Class sClzConfig;

    public static String initEnv() {
        // Idempotent until release: any non-null version, including "0", returns at once without
        // probing again.
        if (version != null) {
            return version;
        }

        String errMsg = "";
        try {
            // All six classes must load for version "2"; a failure partway keeps the assignments
            // already made, and the fallback overwrites only the three token classes.
            sClzClientToken = Class.forName("com.alipay.deviceid.APDeviceTokenClient");
            sClzAPSecuritySdk = Class.forName("com.alipay.alipaysecuritysdk.face.APSecuritySdk");
            sClzInitListener = Class.forName("com.alipay.deviceid.APDeviceTokenClient$InitResultListener");
            sClzTokenResult = Class.forName("com.alipay.deviceid.APDeviceTokenClient$TokenResult");
            sClzSgomClient = Class.forName("com.alipay.deviceid.SgomInfoClient");
            sClzSgomClientResult = Class.forName("com.alipay.deviceid.SgomInfoClient$SgomResult");

            version = "2";
        } catch (Throwable t) {
            try {
                sClzClientToken = Class.forName("com.alipay.deviceid.DeviceTokenClient");
                sClzInitListener = Class.forName("com.alipay.deviceid.DeviceTokenClient$InitResultListener");
                sClzTokenResult = Class.forName("com.alipay.deviceid.DeviceTokenClient$TokenResult");

                version = "1";
            } catch (Throwable t0) {
                // Both stack traces are joined so a single exception report carries the reason
                // each probe failed.
                errMsg = Log.getStackTraceString(t) + "\n";
                errMsg += Log.getStackTraceString(t0);

            }
        }
        if (TextUtils.isEmpty(version)) {
            // "0" marks that no client was found; because it is non-null, later calls keep
            // returning it until release.
            version = "0";
            if (sReportCrash != null) {
                sReportCrash.onException(new Exception(errMsg));
            }
        }
        return version;
    }

    private static void initObjects(Context context) {
        // With no context nothing is resolved and every cache stays null, so callers fall through
        // to their default results.
        if (context == null) {
            return;
        }
        // Every block fills only its own null cache, so repeated calls retry just the pieces that
        // failed before.
        if (sClzClientToken != null && sClientTokenInstance == null) {
            try {
                Method getInstance = sClzClientToken.getDeclaredMethod("getInstance", Context.class);
                sClientTokenInstance = getInstance.invoke(null, context);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzClientToken != null && sUpdateTokenMethod == null) {
            try {
                // The parameter types must match exactly, including the listener class resolved by
                // initEnv; initToken falls back to initToken when this lookup fails.
                sUpdateTokenMethod = sClzClientToken.getDeclaredMethod("updateToken", new Class[]{String.class, String.class, Map.class, sClzInitListener});
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzClientToken != null && sInitTokenMethod == null) {
            try {
                sInitTokenMethod = sClzClientToken.getDeclaredMethod("initToken", new Class[]{String.class, String.class, Map.class, sClzInitListener});
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzClientToken != null && sGetTokenMethod == null) {
            try {
                sGetTokenMethod = sClzClientToken.getDeclaredMethod("getTokenResult");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzTokenResult != null && sApdidTokenField == null) {
            try {
                // getField finds only public fields; the same applies to resCode and resInfo
                // below.
                sApdidTokenField = sClzTokenResult.getField("apdidToken");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        if (sClzSgomClient != null && sClientInstance == null) {
            try {
                Method getInstance = sClzSgomClient.getDeclaredMethod("getInstance", Context.class);
                sClientInstance = getInstance.invoke(null, context);
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
            // This lookup sits inside the instance-null check, so after a failed getInstance both
            // steps are retried on the next call.
            try {
                sUpdateSgomInfoMethod = sClzSgomClient.getDeclaredMethod("updateSgomInfo", new Class[]{int.class, Map.class});
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }

        // If resCode resolves but resInfo fails, resCode stays set and the or-condition causes
        // another attempt next time.
        if (sClzSgomClientResult != null && (sResultResField == null || sResultInfoField == null)) {
            try {
                sResultResField = sClzSgomClientResult.getField("resCode");
                sResultInfoField = sClzSgomClientResult.getField("resInfo");
            } catch (Throwable e) {
                if (sReportCrash != null) {
                    sReportCrash.onException(e);
                }
            }
        }
    }

    public static void release() {
        // Set to true rather than back to the initial false, so after release updateSgomInfo is no
        // longer gated by this flag.
        sSimpleFlagsDetect = true;
        sContext = null;
        SgomInfoManager.sReportCrash = null;
        version = null;
        sClzInitListener = null;
        sClzClientToken = null;
        sClzTokenResult = null;
        sClzSgomClient = null;
        sClzSgomClientResult = null;
        sClientTokenInstance = null;
        sUpdateTokenMethod = null;
        sInitTokenMethod = null;
        sGetTokenMethod = null;
        sApdidTokenField = null;

        sClientInstance = null;
        sUpdateSgomInfoMethod = null;
        sResultResField = null;
        sResultInfoField = null;
        // The MFP token and version caches are not touched, so getMfpToken and getMfpVersion keep
        // returning their cached values.
        faceShieldSupportState = 0;
    }

    /**
     * Sets up MPRpc and initializes MFP via reflection.
     * @param context
     */
    public static void initMFP(Context context) {
        try {
            Method setupMethod = null;
            Class mpRpc = Class.forName("com.mpaas.mgs.adapter.api.MPRpc");
            // Takes the first public method named setup with exactly one parameter and invokes it
            // statically with the context; a failure here is recorded but does not stop the MFP
            // init below.
            for (Method method : mpRpc.getMethods()) {
                if (TextUtils.equals("setup", method.getName()) && method.getParameterCount() == 1) {
                    setupMethod = method;
                    break;
                }
            }
            if (setupMethod != null) {
                setupMethod.invoke(null, context);
            }
        } catch (Throwable e) {
            mfpErrMsg.append("MPRpcSetup error: ").append(Log.getStackTraceString(e)).append("\n");
            if (sReportCrash != null) {
                sReportCrash.onReport("initMFP","errMsg",e,"MPRpcSetup");
            }
        }
        try {
            Class mfpClazz = Class.forName("com.mpaas.mfp.api.MFP");
            Class mfpOptionsClazz = Class.forName("com.mpaas.mfp.api.MFPOptions");
            // newInstance needs an accessible no-argument constructor; any failure in this block
            // is appended to mfpErrMsg.
            Object mfpOptions = mfpOptionsClazz.newInstance();
            Method setChannel = mfpOptionsClazz.getMethod("setChannel", String.class);
            setChannel.invoke(mfpOptions, "自定义");
            Method setAppId = mfpOptionsClazz.getMethod("setAppId", String.class);
            setAppId.invoke(mfpOptions,"YOUR_MPAAS_APP_ID");
            Method setWorkspaceId = mfpOptionsClazz.getMethod("setWorkspaceId", String.class);
            setWorkspaceId.invoke(mfpOptions,"default");
            Method setGwUrl = mfpOptionsClazz.getMethod("setGwUrl", String.class);
            setGwUrl.invoke(mfpOptions,"https://mgw.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm");
            Class mfpCallbackClazz = Class.forName("com.mpaas.mfp.api.MFPCallback");
            // This callback stores args[0].toString() for any interface method called with an
            // argument, unlike the getMfpToken callback, which reacts only to onReceive; for
            // example a 120-character token is reported with length 120 and sMfpToken stays
            // unchanged.
            Object mfpCallback = Proxy.newProxyInstance(mfpCallbackClazz.getClassLoader(), new Class[]{mfpCallbackClazz}, (proxy, method, args) -> {
                if (args != null && args.length > 0) {
                    String token = args[0].toString();
                    if (token.length() <= 100) {
                        sMfpToken = token;
                    } else {
                        if (sReportCrash != null) {
                            sReportCrash.onReport("mfpTokenTooLong", "", null, "mfpToken", token, "tokenLength", String.valueOf(token.length()));
                        }
                    }
                }
                return null;
            });
            Method methodInit = mfpClazz.getMethod("init", Context.class, mfpCallbackClazz, mfpOptionsClazz);
            methodInit.invoke(null, context, mfpCallback, mfpOptions);
            // Requests a token right after init; it returns early if the init callback already
            // stored a non-empty token.
            getMfpToken();
        } catch (Throwable e) {
            mfpErrMsg.append("MFPInit error: ").append(Log.getStackTraceString(e)).append("\n");
            if (sReportCrash != null) {
                sReportCrash.onReport("initMFP","errMsg",e,"MFPInit");
            }

        }
    }

    public static void reportMfpErrMsg() {
        // Nothing is sent when no MFP errors have been collected.
        if (mfpErrMsg == null || mfpErrMsg.length() <= 0) {
            return;
        }
        if (sReportCrash != null) {
            // All collected traces go out as one exception and are then cleared, so each batch of
            // errors is reported once.
            sReportCrash.onReport("initMFP", "mfpErrMsg", new Exception(mfpErrMsg.toString()));
        }
        mfpErrMsg.setLength(0);
    }

    public static String getMfpVersion() {
        // Only a non-empty result is cached; a null or empty version is fetched again on the next
        // call.
        if (!TextUtils.isEmpty(sMfpVersion)) {
            return sMfpVersion;
        }
        try {
            if(sClzMFP==null){
                sClzMFP = Class.forName("com.mpaas.mfp.api.MFP");
            }

            if(sMfpGetSdkVersionMethod==null){
                // Static no-argument getSdkVersion, invoked with a null receiver.
                sMfpGetSdkVersionMethod = sClzMFP.getMethod("getSdkVersion");
            }
            sMfpVersion = (String) sMfpGetSdkVersionMethod.invoke(null);
        } catch (Throwable e) {
            if(sReportCrash!=null){
                sReportCrash.onReport("getMfpVersion","errMsg",e);
            }
        }
        return sMfpVersion;
    }

    public static String getMfpToken() {
        if (!TextUtils.isEmpty(sMfpToken)) {
            return sMfpToken;
        }
        try {
            if (sClzMFP == null) {
                sClzMFP = Class.forName("com.mpaas.mfp.api.MFP");
            }
            if (sMfpReportMethod == null) {
                Class mfpCallbackClazz = Class.forName("com.mpaas.mfp.api.MFPCallback");
                // The report method and MFP class are cached, but the callback class is loaded
                // again below because the local here is scoped to this block.
                sMfpReportMethod = sClzMFP.getMethod("report", mfpCallbackClazz);
            }
            Class mfpCallbackClazz = Class.forName("com.mpaas.mfp.api.MFPCallback");
            Object mfpCallback = Proxy.newProxyInstance(mfpCallbackClazz.getClassLoader(), new Class[]{mfpCallbackClazz}, (proxy, method, args) -> {
                if ("onReceive".equals(method.getName())) {
                    if (args != null && args.length > 0) {
                        // The argument is cast to String, so a value of another type throws inside
                        // the callback.
                        String token = (String) args[0];
                        if (token.length() <= 100) {
                            sMfpToken = token;
                        } else {
                            if (sReportCrash != null) {
                                sReportCrash.onReport("mfpTokenTooLong", "", null, "mfpToken", token, "tokenLength", String.valueOf(token.length()));
                            }
                        }
                    }
                }
                return null;
            });
            sMfpReportMethod.invoke(null,mfpCallback);

        } catch (Throwable e) {
            if (sReportCrash != null) {
                sReportCrash.onReport("getMfpToken","errMsg",e);
            }
        }
        // Returns whatever the callback stored by now; if report delivers its result later, this
        // call returns null or "" and a later call returns the cached token.
        return sMfpToken;
    }


}
