/*
 * Holds the shared state of one face or document verification flow in a single lazily created
 * instance: the server protocol, result and flow callbacks, UI customisation, OSS settings, device
 * tokens, timeouts and per-code message overrides. Most readers derive their answer from
 * androidClientProtocol's protocolContent and fall back to null, false or a fixed default when any
 * link is missing, so setAndroidClientProtocol has to run before they return anything useful. That
 * setter also pushes a token into FaceDataFrameInfo and the simple-flags switch into
 * SgomInfoManager. exitFlowVerify delivers the final code to resultCallBack on the main thread,
 * and release resets callbacks and UI settings so the instance can serve the next flow.
 */
package com.veldavan.face;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.Coll;
import com.veldavan.face.config.CustomUIConfig;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.SDKAction;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.security.SecurityExt;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.ui.BaseDTUIListener;
import com.veldavan.face.ui.ZimActivityLifeCircle;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.InputStreamUtils;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.IOcrResultCallback;
import com.veldavan.face.verify.IVerifyResultCallBack;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToygerConfig {
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a non-null reference to an instance whose constructor has not finished.
     */
    public static volatile ToygerConfig sConfig;
    public String verifyKind;

    public String metaInfo;
    public Context context;
    /**
     * Flipped only by getContext, so the Z1045 exit for a lost context is reported at most once;
     * release does not reset it.
     */
    public AtomicBoolean hasExit = new AtomicBoolean(false);
    public IVerifyResultCallBack resultCallBack;
    public IFlowCheck flowCheck;
    public IOcrResultCallback ocrResultCallback;

    public NetworkEnv networkEnv;
    public Protocol androidClientProtocol;

    /**
     * Created with the instance and never replaced by any setter here; getBaseDTUIListener always
     * returns this same object.
     */
    public BaseDTUIListener baseDTUIListener = new BaseDTUIListener();
    public IDTUIListener uiCustomListener;

    public JSONObject jsonCustomGuideConfig;

    public boolean isLand;
    public String customerLan;

    public Class<? extends IDTFragment> uiCustomFragment;
    public Class<? extends IDTFragment> wishFragmentClz;
    public Class<? extends IDTLoadingFragment> uiCustomLoadingFragment;

    public WishConfig wishConfig;
    public String apdidDeviceToken;
    public String yunDeviceToken;
    public OSSConfig dtOssConfig;
    public OSSConfig aliyunOssConfig;
    public boolean chameleonFrameEnable;
    public boolean useMsgBox;

    public String zimId;

    /**
     * Both timeouts start at 20, and their setters ignore zero or negative values, so they can
     * never drop below 1.
     */
    public int timeoutFoInit = 20;
    public int timeoutForVerify = 20;
    public boolean needEncryption = true;
    public List<byte[]> ocrBitmaps;

    public CustomUIConfig customUIConfig;

    public int optionalImageCount;
    public String rareName;
    public String rareIdNumber;

    public boolean isClientOpenVideo = false;

    /**
     * Server-supplied message per return code, filled by addCodeMessage, consulted first by
     * getRetMessageSub and emptied by release.
     */
    public Map<String, String> retCodeMessageMap = new HashMap<String, String>();

    public ToygerConfig() {
        // Starts the language at the system language without region; getCustomerLan and release
        // fall back to the same value.
        customerLan = MobileUtil.getSystemLanguageWithoutRegion();
    }

    /**
     * 单例模式获取实例 采用DCL（Double Check Lock 双重检查锁）
     *
     * @return 实例
     */
    public static ToygerConfig getInstance() {
        // The first check runs without the lock so later calls stay cheap; the second check inside
        // the lock stops two threads that both saw null from creating two instances.
        if (sConfig == null) {
            synchronized (ToygerConfig.class) {
                if (sConfig == null) {
                    sConfig = new ToygerConfig();
                }
            }
        }
        return sConfig;
    }

    /**
     * Returns null when no protocol has been set or it has no content, and most of the
     * config-driven checks below turn that null into their default.
     */
    public AndroidClientConfig getAndroidClientConfig() {

        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.androidClientConfig;
        } else {
            return null;
        }
    }

    public AndroidDocConfig getAndroidDocConfig() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.docConfig;
        }
        return null;
    }

    /**
     * Stores the protocol, then copies the client config token into FaceDataFrameInfo.info_cache
     * if it is non-empty, otherwise the content-level token, which may itself be empty. A null
     * protocol or content leaves info_cache untouched.
     */
    public void setAndroidClientProtocol(Protocol androidClientProtocol) {
        this.androidClientProtocol = androidClientProtocol;

        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            AndroidClientConfig androidClientConfig = this.androidClientProtocol.protocolContent.androidClientConfig;
            if (androidClientConfig != null && !TextUtils.isEmpty(androidClientConfig.token)) {
                FaceDataFrameInfo.info_cache = this.androidClientProtocol.protocolContent.androidClientConfig.token;
            } else {
                FaceDataFrameInfo.info_cache = this.androidClientProtocol.protocolContent.token;
            }

        }
        // Runs even for a null protocol; with no client config the simple-flags switch is then
        // turned on.
        simpleFlagsDetect();
    }

    public ProtocolContent getClientProtocolContent() {
        if (androidClientProtocol != null) {
            return this.androidClientProtocol.protocolContent;
        }
        return null;
    }

    /**
     * The solution config's navi takes priority; the client config's navi is used only when the
     * solution config or its navi is absent.
     */
    public NavigatePage getClientNavigatePage() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            NavigatePage navi = null;
            if (androidClientProtocol.protocolContent.solutionConfig != null) {
                navi = androidClientProtocol.protocolContent.solutionConfig.navi;
            }
            if (navi == null && androidClientProtocol.protocolContent.androidClientConfig != null) {
                navi = androidClientProtocol.protocolContent.androidClientConfig.getNavi();
            }
            return navi;
        }
        return null;
    }

    /**
     * The switch is on unless the client config's simple flags hold "enable" set to false. For
     * example, {"enable":false} turns it off, while {}, missing flags or no config at all turn it
     * on.
     */
    public void simpleFlagsDetect() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            SgomInfoManager.setSimpleFlagsDetect(true);
            return;
        }
        JSONObject simpleFlags = config.getSimpleFlags();
        if (simpleFlags != null && simpleFlags.containsKey("enable")) {
            if (simpleFlags.getBooleanValue("enable")) {
                SgomInfoManager.setSimpleFlagsDetect(true);
            } else {
                SgomInfoManager.setSimpleFlagsDetect(false);
            }

        } else {
            SgomInfoManager.setSimpleFlagsDetect(true);
        }

    }

    public OSSConfig getAliyunOssConfig() {
        return aliyunOssConfig;
    }

    public void setAliyunOssConfig(OSSConfig aliyunOssConfig) {
        this.aliyunOssConfig = aliyunOssConfig;
    }

    /**
     * Comes from the protocol content, not from the dtOssConfig field, so it returns null until a
     * protocol is set.
     */
    public OSSConfig getDtOssConfig() {
        if (androidClientProtocol != null && androidClientProtocol.protocolContent != null) {
            return androidClientProtocol.protocolContent.dtOSSConfig;
        } else {
            return null;
        }
    }

    public boolean isChameleonFrameEnable() {
        return chameleonFrameEnable;
    }

    public void setChameleonFrameEnable(boolean chameleonFrameEnable) {
        this.chameleonFrameEnable = chameleonFrameEnable;
    }

    public WishConfig getWishConfig() {
        return wishConfig;
    }

    /**
     * Only a non-null wish config clears the custom UI config first; passing null just drops the
     * wish config and leaves CustomConfigUtil as it is.
     */
    public void setWishConfig(WishConfig wishConfig) {
        if (wishConfig != null) {
            CustomConfigUtil.reset(); // 切换到WishConfig清空CustomConfig
        }
        this.wishConfig = wishConfig;
    }

    /**
     * True when any SDK action's name matches "ocr" ignoring case, so "OCR" and "Ocr" both count;
     * no config, a null list or an empty list give false.
     */
    public boolean isOcrEnabled() {
        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            return false;
        }
        ArrayList<SDKAction> sdkActionList = config.getSdkActionList();
        if (sdkActionList != null && sdkActionList.size() > 0) {
            for (SDKAction sdkAction : sdkActionList) {
                if ("ocr".equalsIgnoreCase(sdkAction.actionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取场景类型
     *
     * @return
     */
    public String getSuitableType() {
        // Falls back to "0" when there is no client config, no suitable map or no "suitableType"
        // key in it.
        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            return "0";
        }
        HashMap<String, String> suitable = config.suitable;
        if (suitable != null && suitable.containsKey("suitableType")) {
            return config.suitable.get("suitableType");
        } else {
            return "0";
        }
    }

    /**
     * 设置场景类型
     *
     * @param suitableType
     */
    public void setSuitableType(String suitableType) {
        // Writes into the protocol's own suitable map, so a later getSuitableType returns this
        // value; it does nothing before a protocol with a client config exists.
        AndroidClientConfig config = getAndroidClientConfig();
        if (config == null) {
            return;
        }
        config.suitable.put("suitableType", suitableType);
    }

    /**
     * Depends only on the Aliyun OSS config; without one the answer is false.
     */
    public boolean isForceUseOss() {
        if (aliyunOssConfig == null) {
            return false;
        } else {
            return aliyunOssConfig.useOSSAsPossible;
        }
    }

    public IDTUIListener getUiCustomListener() {
        return uiCustomListener;
    }

    public IDTUIListener getBaseDTUIListener() {
        return baseDTUIListener;
    }

    public void setUiCustomListener(IDTUIListener uiCustomListener) {
        this.uiCustomListener = uiCustomListener;
    }

    public Class<? extends IDTFragment> getUiCustomFragment() {
        return uiCustomFragment;
    }

    public void setUiCustomFragment(Class<? extends IDTFragment> uiCustomFragment) {
        this.uiCustomFragment = uiCustomFragment;
    }


    public Class<? extends IDTFragment> getWishFragmentClz() {
        return wishFragmentClz;
    }

    public void setWishFragmentClz(Class<? extends IDTFragment> wishFragmentClz) {
        this.wishFragmentClz = wishFragmentClz;
    }

    public void setUseMsgBox(boolean useMsgBox) {
        this.useMsgBox = useMsgBox;
    }

    public boolean isUseMsgBox() {
        return useMsgBox;
    }

    public String getZimId() {
        return zimId;
    }

    public void setZimId(String zimId) {
        this.zimId = zimId;
    }

    public String getApdidDeviceToken() {
        return apdidDeviceToken;
    }

    public void setApdidDeviceToken(String apdidDeviceToken) {
        this.apdidDeviceToken = apdidDeviceToken;
    }

    public String getYunDeviceToken() {
        return yunDeviceToken;
    }

    /**
     * 放置在非UI线程中进行token获取
     */
    public void asyncYunDeviceToken() {
        // Fetches the session on a worker thread, so getYunDeviceToken can still return the
        // earlier value until the task finishes. A null or empty session leaves the previous token
        // in place.
        ThreadControl.runOnMultiThread(new Runnable() {
            @Override
            public void run() {
                String token = SecurityExt.getSession();
                if (token == null || token.isEmpty()) {
                    return;
                }
                yunDeviceToken = token;
            }
        });
    }

    public IOcrResultCallback getOcrResultCallback() {
        return ocrResultCallback;
    }

    public ToygerConfig setOcrResultCallback(IOcrResultCallback ocrResultCallback) {
        this.ocrResultCallback = ocrResultCallback;
        return this;
    }

    public ToygerConfig setResultCallBack(IVerifyResultCallBack resultCallBack) {
        this.resultCallBack = resultCallBack;
        return this;
    }

    public ToygerConfig setFlowCheck(IFlowCheck flowCheck) {
        this.flowCheck = flowCheck;
        return this;
    }

    /**
     * Hands the decision to the flow check when one is set; without one the flow never advances
     * and false comes back.
     */
    public boolean gotoNextFlow(Context context, String service, String merchantParams, Map<String, Object> params) {
        if (flowCheck != null) {
            return this.flowCheck.gotoNextFlow(context, service, merchantParams, params);
        }
        return false;
    }

    /**
     * 业务结束信息
     *
     * @param code
     * @param message
     */
    public void exitFlowVerify(final String code, final String message) {
        // Logs the error code before the result goes out.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "sendErrorCode", "errCode", code);
        // Without file logging the buffered events are flushed at once, so they are written out
        // before the caller ends the flow.
        if (!RecordService.NEED_FILE_LOG) {
            RecordService.getInstance().flush();
        }
        // The callback always runs on the main thread: from a worker thread it is posted to the
        // main looper, otherwise it is called inline.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The callback is read only when the posted task runs, so a release between
                    // posting and running drops the result.
                    if (resultCallBack != null) {
                        resultCallBack.sendResAndExit(code, message);
                    }
                }
            });
        } else {
            if (resultCallBack != null) {
                resultCallBack.sendResAndExit(code, message);
            }
        }
    }

    /**
     * If no context was ever set, the application context of the top activity is taken instead,
     * and the first such recovery also reports exit code Z1045, even when the recovery succeeds.
     * The result can still be null if there is no top activity.
     */
    public Context getContext() {
        if (context == null) {
            setContext(ZimActivityLifeCircle.getInstance().getTopActivity());
            if (!hasExit.getAndSet(true)) {
                // 通知第三方业务结束
                exitFlowVerify("Z1045", null);
            }
        }
        return context;
    }

    /**
     * Only the first non-null context is kept, and it is reduced to the application context so
     * that no activity is held by this long-lived instance; later calls are ignored.
     */
    public ToygerConfig setContext(Context context) {
        //保存context防止被意外修改
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
        return this;
    }

    /**
     * In EKYC mode updateToken first rewrites metaInfo with a fresh apdidToken, so every read
     * returns current meta info.
     */
    public String getMetaInfo() {
        updateToken();
        return metaInfo;
    }

    public ToygerConfig setMetaInfo(String meta) {
        this.metaInfo = meta;
        return this;
    }

    public void setNetworkEnv(NetworkEnv networkEnv) {
        this.networkEnv = networkEnv;
    }

    public AndroidDocConfig getDocConfig() {
        if (androidClientProtocol != null &&
                androidClientProtocol.protocolContent != null &&
                androidClientProtocol.protocolContent.docConfig != null) {
            return androidClientProtocol.protocolContent.docConfig;
        } else {
            return null;
        }
    }

    public NetworkEnv getNetworkEnv() {
        return networkEnv;
    }

    public int getOptionalImageCount() {
        return this.optionalImageCount;
    }

    public void setOptionalImageCount(int optionalImageCount) {
        this.optionalImageCount = optionalImageCount;
    }

    /**
     * True only when the doc config's collection op type is exactly "NFC", case-sensitive; any
     * missing link gives false.
     */
    public boolean isNFCMode() {
        if (androidClientProtocol != null &&
                androidClientProtocol.protocolContent != null &&
                androidClientProtocol.protocolContent.docConfig != null &&
                androidClientProtocol.protocolContent.docConfig.getColl() != null &&
                "NFC".equals(androidClientProtocol.protocolContent.docConfig.getColl().opType)) {
            return true;
        }
        return false;
    }

    public ToygerConfig setVerifyKind(String verifyKind) {
        this.verifyKind = verifyKind;
        return this;
    }

    /**
     * Case-sensitive; only "EKYC" enables the token refresh in updateToken.
     */
    public boolean isEkyc() {
        return "EKYC".equals(this.verifyKind);
    }

    /**
     * 释放静态持有
     */
    public void release() {
        // Only the references reset here are cleared; the protocol, context, device tokens, zim
        // id, timeouts and OSS settings stay on the shared instance.
        flowCheck = null;
        ocrResultCallback = null;
        ocrBitmaps = null;
        // 结果回调
        resultCallBack = null;

        // 元素配置
        uiCustomListener = null;
        customUIConfig = null;

        // 语言环境
        customerLan = MobileUtil.getSystemLanguageWithoutRegion();
        // 指引自定义配置
        jsonCustomGuideConfig = null;

        // UI实例
        uiCustomLoadingFragment = null;
        uiCustomFragment = null;

        // wish
        wishConfig = null;
        // Reset together with the wish config, matching what setWishConfig does when switching
        // configs.
        CustomConfigUtil.reset();

        retCodeMessageMap.clear();
    }

    public int getTimeoutFoInit() {
        return timeoutFoInit;
    }

    public void setTimeoutFoInit(int timeoutFoInit) {
        // Zero or negative values are ignored, for example 0 keeps the current 20.
        if (timeoutFoInit > 0) {
            this.timeoutFoInit = timeoutFoInit;
        }
    }

    public int getTimeoutForVerify() {
        return timeoutForVerify;
    }

    public void setTimeoutForVerify(int timeoutForVerify) {
        if (timeoutForVerify > 0) {
            this.timeoutForVerify = timeoutForVerify;
        }
    }

    public boolean isNeedEncryption() {
        return needEncryption;
    }

    public void setNeedEncryption(boolean needEncryption) {
        this.needEncryption = needEncryption;
    }

    public List<byte[]> getOcrBitmaps() {
        return ocrBitmaps;
    }

    public void setOcrBitmaps(List<byte[]> ocrBitmaps) {
        this.ocrBitmaps = ocrBitmaps;
    }

    public String getRareName() {
        return rareName;
    }

    public void setRareName(String rareName) {
        this.rareName = rareName;
    }

    public String getRareIdNumber() {
        return rareIdNumber;
    }

    public void setRareIdNumber(String rareIdNumber) {
        this.rareIdNumber = rareIdNumber;
    }

    /**
     * Outside EKYC mode returns "" and leaves metaInfo alone. In EKYC mode it fetches a token, and
     * if metaInfo is non-empty it parses it as JSON, sets or overwrites "apdidToken" and stores
     * the re-serialised text; with empty metaInfo the token is only returned.
     */
    public String updateToken() {
        if (!isEkyc()) {
            return "";
        }
        String token = SecurityExt.getToken();
        if (!TextUtils.isEmpty(metaInfo)) {
            JSONObject jsonObject = JSONObject.parseObject(metaInfo);
            jsonObject.put("apdidToken", token);
            metaInfo = jsonObject.toJSONString();
        }
        return token;
    }

    public boolean isLand() {
        return isLand;
    }

    public void setLand(boolean land) {
        isLand = land;
    }

    /**
     * 默认为系统语言
     *
     * @return
     */
    public String getCustomerLan() {
        // A null language, for example after setCustomerLan(null), is replaced by the system
        // language on the next read.
        if (customerLan == null) {
            customerLan = MobileUtil.getSystemLanguageWithoutRegion();
        }
        return customerLan;
    }

    public ToygerConfig setCustomerLan(String customerLan) {
        this.customerLan = customerLan;
        return this;
    }

    public JSONObject getJsonCustomGuideConfig() {
        return jsonCustomGuideConfig;
    }

    /**
     * Merges instead of replacing: keys from earlier calls stay and same-named keys are
     * overwritten. For example, {"a":1} then {"b":2,"a":3} leaves {"a":3,"b":2} until release
     * clears it.
     */
    public void setJsonCustomGuideConfig(JSONObject jsonCustomGuideConfig) {
        if (this.jsonCustomGuideConfig == null) {
            this.jsonCustomGuideConfig = new JSONObject();
        }
        this.jsonCustomGuideConfig.putAll(jsonCustomGuideConfig);
    }

    public void setCustomUIConfig(CustomUIConfig customUIConfig) {
        this.customUIConfig = customUIConfig;
    }

    public CustomUIConfig getCustomUIConfig() {
        return this.customUIConfig;
    }

    /**
     * The colour resource that the custom UI config's "themeColor" names in the app's package, 0 for none.
     */
    public int getDefaultThemeColor() {
        String name = customUIConfig == null || customUIConfig.getConfig() == null ? null : customUIConfig.getConfig().getString("themeColor");
        // Uses the field directly rather than getContext, so a missing context just yields 0 and
        // never triggers the Z1045 exit. getIdentifier also returns 0 when no colour of that name
        // exists.
        if (TextUtils.isEmpty(name) || context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    /**
     * The parsed config replaces customUIConfig only when it is valid; an invalid one leaves the
     * previous config in place. The error message is returned in both cases.
     */
    public String buildCustomUIConfig(int configType, String customConfig) {
        CustomUIConfig config = CustomConfigUtil.setCustomConfig(configType, customConfig);
        if (config.isValid()) {
            customUIConfig = config;
        }
        return config.getErrMsg();
    }

    public Class<? extends IDTLoadingFragment> getUiCustomFaceloadingFragment() {
        return uiCustomLoadingFragment;
    }

    public ToygerConfig setUiCustomFaceloadingFragment(Class<? extends IDTLoadingFragment> uiCustomFaceloadingFragment) {
        this.uiCustomLoadingFragment = uiCustomFaceloadingFragment;
        return this;
    }

    public boolean isClientOpenVideo() {
        return isClientOpenVideo;
    }

    public void setClientOpenVideo(boolean clientOpenVideo) {
        isClientOpenVideo = clientOpenVideo;
    }

    public boolean isServerOpenVideo() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig != null) {
            Coll coll = androidClientConfig.getColl();
            if (coll != null) {
                return coll.isDoVideoCapture();
            }
        }

        return false;
    }

    // 需要录像证据返回true
    public boolean needVideoEvidence() {
        // Logs both switches on every call, and either the server or the client switch is enough
        // to require video.
        boolean serverOpenVideo = isServerOpenVideo();
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "uploadVideoSwitch", "serverSwitch", String.valueOf(serverOpenVideo), "clientSwitch", String.valueOf(isClientOpenVideo));

        return serverOpenVideo || isClientOpenVideo;
    }

    /**
     * Gives 30 when there is no config or collection section or the limit is zero or negative; a
     * positive limit is raised to at least 10. For example, 5 gives 10, 50 gives 50, 0 gives 30.
     */
    public int getCaptureFrameLimit() {
        AndroidClientConfig androidClientConfig = getAndroidClientConfig();
        if (androidClientConfig != null) {
            Coll coll = androidClientConfig.getColl();
            if (coll == null) {
                return 30;
            }
            int limit = coll.getCaptureFrameLimit();
            return limit > 0 ? Math.max(limit, 10) : 30;
        }

        return 30;
    }

    /**
     * Null codes are ignored; a null or empty message is stored but counts as missing in
     * getRetMessageSub, which then falls back to the asset file.
     */
    public void addCodeMessage(String code, String message) {
        if (code != null) {
            retCodeMessageMap.put(code, message);
        }
    }

    public String getServerRetMessageSub(String code) {
        return retCodeMessageMap.get(code);
    }

    /**
     * 优先展示后台配置的文案
     *
     * @param retCode
     * @return
     */
    public String getRetMessageSub(String retCode) {

        String remind = null;

        // Strips the prefix so that, for example, "VerifyError|A1" is looked up as "A1".
        if (retCode.startsWith("VerifyError|")) {
            retCode = retCode.replace("VerifyError|", "");
        }

        // Server messages win; the bundled asset is read only when none is stored for this code.
        remind = ToygerConfig.getInstance().getServerRetMessageSub(retCode);
        if (TextUtils.isEmpty(remind)) {
            try {
                // The asset is opened and parsed again on every miss. Any failure, including a
                // null context, a missing asset or bad JSON, is swallowed and leaves the result
                // null.
                InputStream is = context.getResources().getAssets().open("dtf_code_config.json");
                JSONObject config = JSONObject.parseObject(InputStreamUtils.input2String(is));
                // The plain code is tried before the "-Android" key, and the code is appended to
                // the text. For example, a value "Timeout" for "A1" gives "Timeout（A1)".
                if (config.containsKey(retCode)) {
                    remind = config.getString(retCode) + "（" + retCode + ")";
                } else if (config.containsKey(retCode + "-Android")) {
                    remind = config.getString(retCode + "-Android") + "（" + retCode + ")";
                } else {
                    // With neither key present the result stays null and the missing entry is
                    // logged as an error.
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "errConfigParseError", "msg", retCode + "'s reason is not exist.");
                }
            } catch (Throwable e) {
            }
        }

        return remind;
    }
}
