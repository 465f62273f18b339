package com.veldavan.face.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import baseverify.VerifySteps;
import baseverify.ZimInitCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.api.IDTLoadingFragment;
import com.veldavan.face.baseverify.R;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.AndroidDocConfig;
import com.veldavan.face.config.NavigatePage;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.config.ProtocolContent;
import com.veldavan.face.config.Upload;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.ui.toyger.FaceLoadingFragment;
import com.veldavan.face.ui.widget.ToygerWebView;
import com.veldavan.face.utils.ClientConfigUtil;
import com.veldavan.face.utils.EnvCheck;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MobileUtil;
import com.veldavan.face.utils.ModelDownloadUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ProguardCheckUtil;
import com.veldavan.face.utils.ResourceUtil;
import com.veldavan.face.verify.IFlowCheck;
import com.veldavan.face.verify.IOcrResultCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 人脸识别loading环节Activity，负责：加载UI，网络预初始化，本地权重校验，解析导航流程，权限校验等和进入人脸识别检测前置工作。支持自定义UI
 * Face recognition loading Activity, responsible for: loading UI, network preinitialization, local weight verification, parsing navigation process, permission verification, etc. Support custom UI
 * </pre>
 */
public class FaceLoadingActivity extends FaceBaseActivity {

    public static final String TAG = "FaceLoadingActivity";

    /**
     * Guards init so that the network init and the checks run only on the first onResume of this
     * instance, not each time the activity returns to the foreground.
     */
    public boolean hasInit = false;

    /**
     * Root view built in initContainerView; its id, android.R.id.content, is the container id that
     * addFragment places the loading fragment into.
     */
    public FrameLayout mContainerView;
    /**
     * Set by initLoadingFragment. Null means the fragment class could not be added or does not
     * implement IDTLoadingFragment, which onCreate turns into Z7001, so most methods check it
     * before use.
     */
    public IDTLoadingFragment mLoadingFragment;

    /**
     * Guide web view, created by initAuthWebView only when a navigate page is to be shown; it
     * stays null otherwise, so every use is null-checked.
     */
    public ToygerWebView mAuthWebView;
    /**
     * Created during field initialisation on the main thread, so it uses the main looper.
     * Returning false from handleMessage leaves the default Handler path to run as well, and that
     * path adds nothing here.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        // These flags live inside this callback and are only ever set, never cleared, so the model
        // result (916) and the permission result (909) can arrive in any order.
        public boolean hasCheckFaceModel = false;
        public boolean hasCheckPermission = false;
        // Taken from arg1 of message 916: 0 means the face model is usable, and any other value
        // (checkLocalModel sends 1 when the download fails) leads to Z1040.
        public boolean faceModelValid = false;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 903: // 显示错误码
                    // The error code travels in msg.obj as a String; onErrorCode maps null or
                    // empty to Z1000.
                    String error = (String) msg.obj;
                    onErrorCode(error);
                    break;
                // Guide accepted: a suitable type of 2 is lowered to 0 here, while 915 below
                // forces type 1. Both then hide the guide if permissions are pending and request
                // them, which ends in 909 once everything is granted.
                case 905:
                    if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "2")) {
                        ToygerConfig.getInstance().setSuitableType("0");
                    }
                    // guideAuthAccept runs before the permission request, so the guide is already
                    // hidden when a request is needed.
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                case 906:
                    // Exit type 0 makes a confirmed exit report Z1009 instead of Z1008.
                    closeActivity(0);
                    break;
                case 915:
                    ToygerConfig.getInstance().setSuitableType("1");
                    guideAuthAccept();
                    checkAndRequestPermissions();
                    break;
                case 907: // 记录引导页log
                    String log = (String) msg.obj;
                    onGuidLog(log);
                    break;
                case 908:
                    // Switches the guide web view to the bundled guide page; see showLocalGuide
                    // for the cases where this does nothing.
                    showLocalGuide();
                    break;

                case 916:
                    // checkLocalModel sends this once per init, either at once or from the
                    // download callback.
                    hasCheckFaceModel = true;
                    faceModelValid = msg.arg1 == 0;
                    triggerVerifyFlow();
                    break;

                case 909:
                    // Sent by checkAndRequestPermissions when everything is already granted, or by
                    // onRequestPermissionsEnd when nothing was refused.
                    hasCheckPermission = true;
                    triggerVerifyFlow();
                    break;
                case 921:
                    // arg1 is a percentage. 100 hides the bar; any other value, e.g. 40, makes the
                    // bar visible again if it was gone and sets it to 40.
                    int progress = msg.arg1;
                    ProgressBar progressBar = findViewById(R.id.web_progress_bar);
                    if (progressBar != null) {
                        if (progress == 100) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            if (progressBar.getVisibility() == View.GONE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(progress);
                        }
                    }
                    break;
                case 920:
                    // The title back button and title show only while the guide web view has
                    // history to return to, which is also when onAuthViewBack consumes the back
                    // press.
                    if (mAuthWebView != null) {
                        if (mAuthWebView.canGoBack()) {
                            DisplayUtil.setVisibility(View.VISIBLE, findViewById(R.id.title_back), findViewById(R.id.bar_title));
                        } else {
                            DisplayUtil.setVisibility(View.INVISIBLE, findViewById(R.id.title_back), findViewById(R.id.bar_title));
                        }
                    }
                    break;

                default:
                    break;
            }
            return false;
        }

        // Waits for both checks. If only the permission result is in, the guide is hidden and the
        // loading view shown while the model check finishes; if only the model result is in,
        // nothing happens yet. With both in, a valid model starts the next step and an invalid one
        // reports Z1040.
        private void triggerVerifyFlow() {
            if (hasCheckFaceModel && hasCheckPermission) {
                if (faceModelValid) {
                    onInitDeviceSuccess();
                } else {
                    sendErrorCode("Z1040");
                }
            } else if (hasCheckPermission) {
                if (mAuthWebView != null) {
                    mAuthWebView.setVisibility(View.GONE);
                }
                if (mLoadingFragment != null) {
                    mLoadingFragment.showLoadingView();
                }
            }
        }
    });

    /**
     * Installs the flow check that later steps use to chain protocols, then starts the first step.
     * Multi-protocol content is dispatched by checkMultiProtocol. Otherwise NFC mode needs the NFC
     * hardware feature (Z3003 if absent), and the face or OCR path needs the native libraries
     * (Z5115_4 if they fail to load).
     */
    private void onInitDeviceSuccess() {
        ToygerConfig.getInstance().setFlowCheck(new IFlowCheck() {
            @Override
            public boolean gotoNextFlow(Context context, String verifyId, String tokenId, Map<String, Object> params) {
                // Picks the step after the current one: a document config goes to NFC or OCR
                // depending on the mode, and a client config goes to face. An unknown protocol
                // type, or hasNextProtocol being true while no next protocol object exists, exits
                // with Z1025 and returns true. False means there is no further step, including
                // when no content is stored.
                ProtocolContent content = ToygerConfig.getInstance().getClientProtocolContent();
                if (content != null) {
                    boolean supportMerge = content.hasNextProtocol();
                    Object nextProtocol = content.getNextProtocol();
                    String curName = content.getCurrentProtocolName();
                    if (nextProtocol != null) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "nextFlowRight", "name", curName, "code", verifyId);
                        if (nextProtocol instanceof AndroidDocConfig) {
                            return ToygerConfig.getInstance().isNFCMode() ? VerifySteps.startNfc(context, params) : VerifySteps.startOcr(context, params);
                        } else if (nextProtocol instanceof AndroidClientConfig) {
                            return VerifySteps.startFace(context, params);
                        } else {
                            // 其它协议目前不支持
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "nextFlowError", "name", curName, "code", verifyId);
                            ToygerConfig.getInstance().exitFlowVerify("Z1025", verifyId);
                            return true;
                        }
                    } else if (supportMerge) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "nextFlowError", "name", curName, "code", verifyId);
                        ToygerConfig.getInstance().exitFlowVerify("Z1025", verifyId);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String getCurrentFlow() {
                // Returns null when no protocol content has been stored yet.
                String curName = null;
                ProtocolContent content = ToygerConfig.getInstance().getClientProtocolContent();
                if (content != null) {
                    curName = content.getCurrentProtocolName();
                }
                return curName;
            }
        });

        // For multi-protocol content, checkMultiProtocol starts the step itself (or reports Z1025)
        // and returns true; only single-protocol content continues below.
        if (!checkMultiProtocol(this)) {
            // 校验jinlian是否可用。验证本机运行环境是否支持（是否支持NFC）
            if (ToygerConfig.getInstance().isNFCMode()) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                    sendErrorCode("Z3003");
                    return;
                }
                VerifySteps.startNfc(this, generateRequestParams());
            } else {
                if (!facadeLibCheck()) {
                    sendErrorCode("Z5115_4");
                    // Unlike the NFC branch, this failure also finishes the activity directly,
                    // besides posting the error.
                    finish();
                    return;
                }

                // Records whether the OCR facade was started by reflection; if OCR is disabled or
                // any reflective call throws, the face step is started instead.
                boolean hasStartOCRVerify = false;
                // 启动OCR
                if (ToygerConfig.getInstance().isOcrEnabled()) {
                    Map<String, Object> params = generateRequestParams();
                    try {
                        // The OCR facade is looked up by class name, and both of its methods are
                        // static, so they are invoked with a null target. updateOcrCallback runs
                        // before startOcr, so the configured IOcrResultCallback is in place when
                        // OCR begins.
                        Class<?> classOCR = Class.forName(VerifySteps.OCR_FACADE);
                        Method method = classOCR.getDeclaredMethod("updateOcrCallback", IOcrResultCallback.class);
                        method.setAccessible(true);
                        method.invoke(null, ToygerConfig.getInstance().getOcrResultCallback());
                        Method startOcrVerify = classOCR.getDeclaredMethod("startOcr", Context.class, Map.class);
                        startOcrVerify.setAccessible(true);
                        startOcrVerify.invoke(null, this, params);
                        hasStartOCRVerify = true;
                    } catch (Throwable t) {
                        // A reflection failure is only logged, and the face step below is then
                        // started instead.
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "ocrError", "status", Log.getStackTraceString(t));
                    }
                }

                // 启动activity
                if (!hasStartOCRVerify) {
                    // Face is the default step whenever OCR was not started.
                    VerifySteps.startFace(this, generateRequestParams());
                }
            }
            // Finishes once a step has been started on either path; the missing-NFC case returns
            // before reaching this.
            finish();
        }
    }

    /**
     * Turns file logging on or off from the client config, then initialises the log environment.
     * Any failure is only recorded, so it cannot stop the init flow.
     */
    private void initNeedFileLog() {
        try {
            RecordService.NEED_FILE_LOG = ClientConfigUtil.enableFileLog(ToygerConfig.getInstance().getAndroidClientConfig());
            RecordService.getInstance().initLogEnv();
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetLanguage(true);

        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCycle", TAG, "onCreate");
        SgomInfoManager.updateSgomInfo(-940345500, null);

        // 沉浸式状态栏
        DisplayUtil.immersiveStatusBar(getWindow());

        initContainerView();
        setContentView(mContainerView);

        // A null fragment leaves no UI to show a dialog in, so the flow ends with Z7001 at once
        // instead of going through the message box.
        mLoadingFragment = initLoadingFragment();
        if (mLoadingFragment != null) {
            mLoadingFragment.onUILoadSuccess();
        } else {
            sendResponseAndFinish("Z7001");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCircle", TAG, "onStart");
    }

    @Override
    public void onDestroy() {
        // The guide web view is cleared and destroyed before the base class tears down.
        onAuthWebDestroy();
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "lifeCycle", TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Web view timers are resumed only when rendering is switched on, which checkAuthShow does
        // for rare-character guides.
        if (UICustomParams.OPEN_WEBVIEW_RENDER && mAuthWebView != null) {
            mAuthWebView.resumeTimers();
        }
        if (!hasInit) {
            hasInit = true;
            init();
        }
    }

    @Override
    public boolean checkAndRequestPermissions() {
        // The base class checks and requests permissions. When it reports that all are already
        // granted, 909 is posted here; otherwise the result arrives later in
        // onRequestPermissionsEnd.
        boolean grantedAll = super.checkAndRequestPermissions();
        if (grantedAll) { // 获得权限则进入识别环节
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermssion", "status", "permissions already granted, enter sdk", "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
            uiHandler.sendEmptyMessage(909);
        }
        return grantedAll;
    }


    @Override
    public void onRequestPermissionsEnd(List<String> refusedPermission) {
        // A null or empty list means nothing was refused, which counts as success.
        if (refusedPermission == null || refusedPermission.size() <= 0) { // 同意所有权限，进入识别环节
            // 权限已由客户端申请，或者无需申请，进入sdkZOLOZ
            uiHandler.sendEmptyMessage(909);
        } else {
            // Only the first refused permission picks the code: audio gives Z1030, anything else
            // Z1019. For example, [CAMERA, RECORD_AUDIO] yields Z1019.
            String permission = refusedPermission.get(0);
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                sendErrorCode("Z1030");
            } else {
                sendErrorCode("Z1019");
            }
        }
    }

    @Override
    public boolean needCameraPermission() {
        // NFC mode needs no camera; otherwise the camera is asked for only when the OCR facade is
        // not available.
        if (ToygerConfig.getInstance().isNFCMode()) {
            return false;
        }
        return !isOCREnvReady();
    }

    @Override
    public boolean needAudioPermission() {
        // Audio is requested only when a wish config was parsed from the init response.
        WishConfig wishConfig = ToygerConfig.getInstance().getWishConfig();
        return wishConfig != null;
    }

    /**
     * True only when OCR is enabled and the OCR facade class loads; a load failure counts as not
     * ready.
     */
    private boolean isOCREnvReady() {
        if (ToygerConfig.getInstance().isOcrEnabled()) {
            Class<?> classOCR = null;
            try {
                classOCR = Class.forName(VerifySteps.OCR_FACADE);
            } catch (Throwable t) {
                return false;
            }
            if (classOCR != null) {
                return true;
            }
        }

        return false;
    }


    /**
     * The code is posted rather than handled here, so callers on any thread reach onErrorCode on
     * the main thread, after messages already queued.
     */
    public void sendErrorCode(String verifyCode) {
        Message msg = Message.obtain();
        msg.what = 903;
        msg.obj = verifyCode;
        uiHandler.sendMessage(msg);
    }

    /**
     * Maps a code, compared case-insensitively, to one of several localized dialogs and returns
     * true if one was shown. It returns false when there is no fragment or the code is in no
     * group, and the caller then ends the flow without a dialog. Z1004 gets the wish system text
     * only when a wish config exists; otherwise it shares the unsupported-device text.
     */
    public boolean showErrorMsgBox(String code, IDTLoadingFragment.IMessageBoxCB listener) {
        if (mLoadingFragment == null) {
            return false;
        }
        if (code.equalsIgnoreCase("Z1025") || code.equalsIgnoreCase("Z1011") || code.equalsIgnoreCase("Z1012")
                || code.equalsIgnoreCase("Z1028") || code.equalsIgnoreCase("Z1040")) {
            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_title_network, "dialogNetworkFailedTitle"),
                    MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_message_network, "dialogNetworkFailedMsg"),
                    MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_btn_ok_tip, "dialogNetworkFailedConfirm"),
                    null, code, listener);
        } else if (code.equalsIgnoreCase("Z1002") || code.equalsIgnoreCase("Z1021") || code.equalsIgnoreCase("Z1018")
                || code.equalsIgnoreCase("Z1004") || code.equalsIgnoreCase("Z1003")
        ) {
            if (ToygerConfig.getInstance().getWishConfig() != null && code.equalsIgnoreCase("Z1004")) {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_title_sys_not_support, "wishSysFailedTitle"),
                        MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_message_system_not_support, "wishSysFailedMsg"),
                        MultiLangUtils.getLanguageValue(R.string.dtf_message_box_btn_ok_tip, "oKTip"),
                        null, code, listener);
            } else {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_title_not_support, "dialogSupportFailedTitle"),
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_message_not_support, "dialogSupportFailedMsg"),
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_btn_ok_tip, "dialogSupportFailedConfirm"),
                        null, code, listener);
            }
        } else if (code.equalsIgnoreCase("Z1029")) {
            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_title_sys_not_support, "wishSysNotSupport"),
                    MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_message_screen_not_support, "wishSysVersionNotSupport"),
                    MultiLangUtils.getLanguageValue(R.string.dtf_message_box_btn_ok_tip, "oKTip"),
                    null, code, listener);
        } else if (code.equalsIgnoreCase("Z1019") || code.equalsIgnoreCase("Z1030")) {
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_title_failed, "wishFailedTitle"),
                        MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_message_permission_not_granted, "wishPermFailedMsg"),
                        MultiLangUtils.getLanguageValue(R.string.dtf_message_box_btn_ok_tip, "oKTip"),
                        null, code, listener);
            } else {
                mLoadingFragment.showMessageBox(
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_face_message_box_title_failed, "dialogPermissionFailedTitle"),
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_wish_message_box_message_permission_not_granted, "dialogPermissionFailedMsg"),
                        MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_btn_ok_tip, "dialogPermissionFailedConfirm"),
                        null, code, listener);
            }
        } else if (code.equalsIgnoreCase("Z1034")) {
            mLoadingFragment.showMessageBox(
                    MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_title_failed, "wishFailedTitle"),
                    MultiLangUtils.getLanguageValue(R.string.dtf_wish_message_box_message_space_not_enough, "wishMemFailedMsg"),
                    MultiLangUtils.getLanguageValue(R.string.dtf_message_box_btn_exit, "msgBoxExit"),
                    null, code, listener);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Null or empty codes become Z1000. With message boxes enabled, the flow ends only when the
     * user presses OK, and cancel leaves the activity open. Codes with no dialog, or any code when
     * message boxes are off, end the flow at once.
     */
    private void onErrorCode(String verifyCode) {
        if (TextUtils.isEmpty(verifyCode)) {
            verifyCode = "Z1000";
        }

        if (ToygerConfig.getInstance().isUseMsgBox()) {
            final String finalVerifyCode = verifyCode;
            if (!showErrorMsgBox(verifyCode, new IDTLoadingFragment.IMessageBoxCB() {
                @Override
                public void onOK() {
                    sendResponseAndFinish(finalVerifyCode);
                }

                @Override
                public void onCancel() {
                }
            })) {
                sendResponseAndFinish(verifyCode);
            }
        } else {
            sendResponseAndFinish(verifyCode);
        }
    }

    /**
     * The activity is asked to finish first; then the code goes to exitFlowVerify with no verify
     * id.
     */
    private void sendResponseAndFinish(String verifyCode) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "LoadingActivityFinish", "status", "exit");
        finish();
        ToygerConfig.getInstance().exitFlowVerify(verifyCode, null);
    }

    @Override
    public void onBackPressed() {
        // Activity finish前，check 返回按钮的点击
        if (onAuthViewBack()) {
            return;
        }

        // Exit type 2 asks for confirmation and reports Z1008 as a home back.
        closeActivity(2);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the view keeps its layout space; nothing happens
     * if the layout has no such view.
     */
    private void showiOSLoading(boolean show) {
        View loadingView = findViewById(R.id.iOSLoadingView);
        if (loadingView != null) {
            if (show) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs the whole pre-check once. It cleans verify resources, wires the fragment's close and
     * back buttons, checks the environment and zimId, and then sends the init request whose
     * callback carries the flow on. Nothing happens if the loading fragment is missing.
     */
    private void init() {

        // 清理验证资源
        ResourceUtil.cleanVerifyResource(ResourceUtil.CLEAN_ACTION_INIT);

        if (mLoadingFragment != null) {
            // Close goes to the exit dialog with type 1; back only moves the guide web view back.
            mLoadingFragment.setCloseCallBack(new IDTFragment.ICloseCallBack() {
                @Override
                public void onClose() {
                    closeActivity(1);
                }

                @Override
                public void onBack() {
                    if (mAuthWebView != null) {
                        mAuthWebView.goBack();  // web view goBack
                    }
                }
            });

            mLoadingFragment.showLoadingView();
            // 环境监测
            EnvCheck.EnvErrorType type = EnvCheck.check();
            // A low OS gives Z1004 and a missing front camera gives Z1018. Any other failure type
            // is only logged, and in every failure case the flow stops here with the loading view
            // still shown.
            if (EnvCheck.EnvErrorType.ENV_SUCCESS != type) {
                // 环境监测失败
                if (EnvCheck.EnvErrorType.ENV_ERROR_LOW_OS == type) {
                    sendErrorCode("Z1004");
                } else if (EnvCheck.EnvErrorType.ENV_ERROR_NO_FRONT_CAMERA == type) {
                    sendErrorCode("Z1018");
                }
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "enviromentCheck", "result", "false");
                return;
            }

            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "enviromentCheck", "result", "success");

            // zimId检测
            String zimId = ToygerConfig.getInstance().getZimId();
            // Without a zimId there is nothing to initialise, so the activity just finishes and
            // reports no code.
            if (zimId == null) {
                finish();
                return;
            }

            Intent intent  = getIntent();
            String meta = "";
            // hasExtra is checked first, so a missing extra leaves meta as the empty default.
            if (intent != null && intent.hasExtra("toyger_meta_info")) {
                meta = intent.getStringExtra("toyger_meta_info");
            }

            // 网络初始化
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "startNetInit", "zimId", zimId, "meta", meta);
            // zimInitParams builds the request map and stores this callback under the key
            // callback, which is read back for zimInit below.
            final Map<String, Object> params = VerifySteps.zimInitParams(zimId, meta, new ZimInitCallback() {
                // Parses and validates the protocol and wish config and stores them. It then runs
                // the proguard, model and storage checks and decides whether to show the guide.
                // Each validation failure reports Z1025 and returns.
                @Override
                public void onSuccess(String protocolJson, String extParams, String wishJson) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", "netSuccess", "true");
                    try {
                        // Any parse exception lands in the catch below and reports Z1025.
                        Protocol response = JSON.parseObject(protocolJson, Protocol.class);
                        // The protocol is filled from its own content field, and the ext params
                        // string is applied before validity is checked.
                        response.parse(response.content);
                        response.parseExtParams(extParams);
                        if (!response.isValid()) {
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", "parseResult", "false", "protocol", protocolJson);
                            sendErrorCode("Z1025");
                            return;
                        }

                        ProtocolContent content = response.protocolContent;
                        // The response must carry a client config or a document config; otherwise
                        // it is Z1025.
                        if (content != null && (content.androidClientConfig != null || content.docConfig != null)) {
                            WishConfig config = null;
                            config = JSONObject.parseObject(wishJson, WishConfig.class);
                            // When the wish JSON yields a config, every item must be non-null with
                            // non-empty content. Each recognizeType must be readMode, qaMode,
                            // codeMode or registerMode, and the voice config must be present. A
                            // null config skips these checks and clears any stored wish config.
                            if (config != null) {
                                List<WishConfig.WishContent> wishContents = config.wishContent;
                                // A wish config with no items is rejected.
                                if (wishContents == null || wishContents.size() == 0) {
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", "protocolContent", "wishContent null", "protocol", protocolJson);
                                    sendErrorCode("Z1025");
                                    return;
                                } else {
                                    for (int i = 0; i < wishContents.size(); i++) {
                                        if (wishContents.get(i) == null || wishContents.get(i).content.size() == 0) {
                                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", "protocolContent", "wishContent item null", "protocol", protocolJson);
                                            sendErrorCode("Z1025");
                                            return;
                                        } else {
                                            WishConfig.WishContent subCfg = wishContents.get(i);
                                            if ("readMode".equals(subCfg.recognizeType)
                                                    || "qaMode".equals(subCfg.recognizeType)
                                                    || "codeMode".equals(subCfg.recognizeType)
                                                    || "registerMode".equals(subCfg.recognizeType)) {
                                                // do nothing
                                            } else {
                                                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", "protocolContent", "wishContent invalid type", "protocol", protocolJson);
                                                sendErrorCode("Z1025");
                                                return;
                                            }
                                        }
                                    }

                                    if (response.protocolContent.androidvoicecfg == null) {
                                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", "protocolContent", "wishContent voice null", "protocol", protocolJson);
                                        sendErrorCode("Z1025");
                                        return;
                                    }
                                }
                            }
                            // Both are stored before checkProguard and checkLocalModel, which read
                            // them back through ToygerConfig.
                            ToygerConfig.getInstance().setWishConfig(config);
                            ToygerConfig.getInstance().setAndroidClientProtocol(response);

                            // A proguard failure has already ended the flow with Z1038, so nothing
                            // else runs.
                            if (checkProguard()) {
                                return;
                            }

                            // The model check only posts 916, at once or after a download, and
                            // does not hold up the steps below.
                            checkLocalModel();

                            AndroidClientConfig clientConfig = ToygerConfig.getInstance().getAndroidClientConfig();
                            ClientConfigUtil.setNeedBackupUrl(clientConfig);
                            if (clientConfig != null && clientConfig.getColl() != null) {
                                // An uploadProtocol of 1 records the full protocol JSON.
                                if (clientConfig.getColl().uploadProtocol != null && clientConfig.getColl().uploadProtocol == 1) {
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", "protocol", protocolJson);
                                }
                                Upload photinusCfg = clientConfig.getPhotinusCfg();
                                if (photinusCfg != null) {
                                    // Encryption stays on unless the upload config marks it
                                    // degraded; the chameleon frame flag is stored and logged as 1
                                    // or 0.
                                    ToygerConfig.getInstance().setNeedEncryption(!photinusCfg.encryptionDegrade);
                                    boolean chameleoneEnable = photinusCfg.chameleonFrameEnable;
                                    ToygerConfig.getInstance().setChameleonFrameEnable(chameleoneEnable);
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "Chameleon", "whiteBalance", chameleoneEnable ? "1" : "0");
                                }
                                // File logging is configured only when the client config has a
                                // coll section.
                                initNeedFileLog();
                            }

                            // 下载多语言包
                            MultiLangUtils.versionCheckAndDownload(FaceLoadingActivity.this);
                            SgomInfoManager.updateSgomInfo(2030369949, null);
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", "parseResult", "true");
                            // Wish flows need a newer system. Below KITKAT gives Z1004, KITKAT up
                            // to LOLLIPOP gives Z1029, and LOLLIPOP or later goes on to the
                            // storage check. Without a wish config, the guide check runs at once.
                            if (config != null) {
                                // 如果是语音活体，需要确认系统和屏幕的兼容性
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    sendErrorCode("Z1004");
                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    sendErrorCode("Z1029");
                                } else {
                                    checkPhoneStorageFree();
                                }
                            } else {
                                checkAuthShow();
                            }
                        } else {
                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "protocolContent", "protocolContent", "null", "protocol", protocolJson);
                            sendErrorCode("Z1025");
                        }
                    } catch (Exception e) {
                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "netInitRes", "parseSuccess", "false"
                                , "protocol", protocolJson
                                , "msg", Log.getStackTraceString(e)
                        );
                        sendErrorCode("Z1025");
                    }
                }

                @Override
                public void onServerError(String code, String msg) {
                    // Server errors pass the server's own code straight to sendErrorCode.
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netInitRes", "status", code, "msg", msg);
                    sendErrorCode(code);
                }

                // Network failures also forward the given code; a null or empty code becomes Z1000
                // in onErrorCode.
                @Override
                public void onError(String code, String msg) {
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "netInitRes",
                            "netSuccess", "false",
                            "code", String.valueOf(code),
                            "msg", msg
                    );
                    sendErrorCode(code);
                }
            });

            // A device token is added only when one is available.
            String token = ToygerConfig.getInstance().getYunDeviceToken();
            if (!TextUtils.isEmpty(token)) {
                params.put("deviceToken", token);
            }

            // The callback passed here is the one that zimInitParams stored in params.
            BizRequestProxy.getInstance().zimInit(params, (APICallback) params.get("callback"));
        }
    }

    private boolean checkProguard() {
        // step1： check proguard
        String unknownClasses = "";
        // OCR SDK 检测
        if (ToygerConfig.getInstance().isOcrEnabled()) {
            unknownClasses += ProguardCheckUtil.checkOcrClass();
        }

        if (TextUtils.isEmpty(unknownClasses)) {
            if (ToygerConfig.getInstance().getWishConfig() != null) {
                unknownClasses += ProguardCheckUtil.checkWishClass();
            }
        }

        if (ToygerConfig.getInstance().isNFCMode()) {
            // 检测金莲混淆是否正常
            unknownClasses += ProguardCheckUtil.checkJinlianClass();
        } else {
            // 检测人脸混淆是否正常
            unknownClasses += ProguardCheckUtil.checkFaceClass();
        }

        if (!TextUtils.isEmpty(unknownClasses)) { // check proguard
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "proguardCheck", "classNotFoundException", unknownClasses);
            sendResponseAndFinish("Z1038");
            return true;
        }

        return false;
    }

    /**
     * Posts 916 once: arg1 is 0 when the model is usable and 1 when the download fails. NFC mode
     * and a model bundled in assets skip the check. A forced download wipes the local model first,
     * so it is fetched again.
     */
    private void checkLocalModel() {
        final Message msg = Message.obtain();
        // arg1 starts as success, and only the download error callback changes it.
        msg.arg1 = 0;
        msg.what = 916;

        if (!ToygerConfig.getInstance().isNFCMode() && !ModelDownloadUtil.hasAssetFaceModel(this)) { // 金莲不需要校验本地模型
            if (ClientConfigUtil.forceModelDownload(ToygerConfig.getInstance().getAndroidClientConfig())) {
                ModelDownloadUtil.cleanLocalModel(this);
            }

            if (!ModelDownloadUtil.hasLocalFaceModel(this)) {
                // Downloads the model files listed in the client config asynchronously; the
                // callback posts the prepared message, so 916 may arrive before or after 909.
                ModelDownloadUtil.downloadFaceModelAsync(this,
                        ClientConfigUtil.getModelFiles(ToygerConfig.getInstance().getAndroidClientConfig()), false, new APICallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        uiHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(String requestId, String errorCode, String errorMsg) {
                        msg.arg1 = 1;
                        uiHandler.sendMessage(msg);
                    }
                });
            } else {
                uiHandler.sendMessage(msg);
            }
        } else {
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Creates the guide web view once, adds it to the fragment's authorization container and
     * switches the fragment from the loading view to the authorization view. If construction
     * throws, the flow either ends with Z1039 or, with env priority enabled, skips the guide and
     * requests permissions; both cases return false, which tells checkAuthShow to stop. If the
     * view already exists, the fragment goes back to the loading view and true is returned.
     */
    private boolean initAuthWebView() {
        if (mLoadingFragment != null && mAuthWebView == null) {
            final FrameLayout authorizationViewContainer = mLoadingFragment.getAuthorizationViewContainer();
            try {
                mAuthWebView = new ToygerWebView(this, null);
                if (authorizationViewContainer != null) {
                    authorizationViewContainer.addView(mAuthWebView);
                    if (UICustomParams.OPEN_WEBVIEW_RENDER && mAuthWebView != null) {
                        mAuthWebView.resumeTimers();
                    }
                }
            } catch (Exception e) {
                AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
                boolean enableEnvPriority = ClientConfigUtil.enableEnvPriority(config);
                // The client ext param string is logged next to the stack trace, and is empty when
                // the config or the string is null.
                RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "initAuthWebviewError",
                        "errMsg", Log.getStackTraceString(e),
                        "ENABLE_ENV_PRIORITY", config == null || config.clientExtParamStr == null ? "" : config.clientExtParamStr
                );
                if (!enableEnvPriority) {
                    sendResponseAndFinish("Z1039");
                } else {
                    guideAuthAccept();
                    if (mLoadingFragment != null) {
                        mLoadingFragment.hideLoadingView();
                    }
                    checkAndRequestPermissions();
                }
                return false;
            }

            mLoadingFragment.showAuthorizationView();
            mLoadingFragment.hideLoadingView();
        } else {
            mLoadingFragment.hideAuthorizationView();
            mLoadingFragment.showLoadingView();
        }

        return true;
    }

    /**
     * Called from onDestroy; does nothing when no guide was ever created.
     */
    private void onAuthWebDestroy() {
        if (mAuthWebView != null) {
            mAuthWebView.clearHistory();
            mAuthWebView.destroy();
        }
    }

    private void onGuidLog(String log) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPageLog", "guid_log", log);
    }

    /**
     * Creates a full-size white FrameLayout with the id android.R.id.content, which
     * initLoadingFragment then passes to addFragment as the container id.
     */
    private void initContainerView() {
        mContainerView = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mContainerView.setLayoutParams(params);
        mContainerView.setId(android.R.id.content);
        mContainerView.setBackgroundColor(Color.WHITE);
        setContentView(mContainerView);
    }

    /**
     * Uses the custom loading fragment class from the config, or FaceLoadingFragment when none is
     * set. Returns null when the container is missing, the fragment could not be created, or it
     * does not implement IDTLoadingFragment.
     */
    private IDTLoadingFragment initLoadingFragment() {
        IDTLoadingFragment resultfragment = null;
        if (mContainerView != null) {
            Class<?> fragmentClz = ToygerConfig.getInstance().getUiCustomFaceloadingFragment();
            fragmentClz = fragmentClz == null ? FaceLoadingFragment.class : fragmentClz;
            Fragment fragment = addFragment(mContainerView.getId(), fragmentClz);
            if (fragment instanceof IDTLoadingFragment) {
                resultfragment = (IDTLoadingFragment) fragment;
            } else {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ToygerLoadingInit", "msg", "Invalid Clz");
            }
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ToygerLoadingInit", "msg", "Container Null");
        }

        return resultfragment;
    }

    /**
     * The tag is the activity's simple class name, a colon and the container id, so an existing
     * fragment with that tag is reused and attached again with the intent's biz extras merged into
     * its arguments. A new fragment needs a public no-argument constructor, since it is created
     * with newInstance. commitAllowingStateLoss lets the commit go ahead even after state has been
     * saved, and exceptions are only recorded.
     */
    private Fragment addFragment(int containerId, Class<?> clz) {
        Fragment fragment = null;
        try {
            String fragmentTag = this.getClass().getSimpleName() + ":" + containerId;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment == null) {
                fragment = (Fragment) clz.newInstance();
                fragment.setArguments(getBizExtras(getIntent()));
                transaction.replace(containerId, fragment, fragmentTag);
            } else {
                if (fragment.getArguments() != null) {
                    fragment.getArguments().putAll(getBizExtras(getIntent()));
                } else {
                    try {
                        fragment.setArguments(getBizExtras(getIntent()));
                    } catch (Exception e) {
                        RecordService.getInstance().recordException(e);
                    }
                }

                transaction.attach(fragment);
            }
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }

        return fragment;
    }

    /**
     * Copies only the screen orientation and comeFrom extras from the intent, and only when they
     * are non-empty; otherwise the map is empty.
     */
    private Map<String, Object> generateRequestParams() {
        final Intent intent = getIntent();
        Map<String, Object> params = new HashMap<>();
        if (intent != null) {
            String intentStringExtra = intent.getStringExtra("ext_params_key_screen_orientation");
            if (!TextUtils.isEmpty(intentStringExtra)) {
                params.put("ext_params_key_screen_orientation", intentStringExtra);
            }

            intentStringExtra = intent.getStringExtra("comeFrom");
            if (!TextUtils.isEmpty(intentStringExtra)) {
                params.put("comeFrom", intentStringExtra);
            }
        }

        return params;
    }

    /**
     * Loads the bundled guide page only when the web view has a non-empty URL that differs from
     * it. A web view that never loaded a page, or already shows the local guide, is left as it is.
     */
    public void showLocalGuide() {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPage", "action", "load local page");
        if (mAuthWebView != null) {
            String url = mAuthWebView.getUrl();
            if (!TextUtils.isEmpty(url) && !url.equals(getString(R.string.face_guide_url))) {
                mAuthWebView.setVisibility(View.VISIBLE);
                mAuthWebView.loadUrl(getString(R.string.face_guide_url));
            }
        }
    }

    /**
     * Measures free space on the data partition in MiB by dividing available bytes by 1024 twice;
     * for example, 157286400 bytes becomes 150 and passes. A result below 100 gives Z1034. Before
     * JELLY_BEAN_MR2, or if StatFs throws, the value stays 100, which passes because the test is
     * strictly less than.
     */
    public void checkPhoneStorageFree() {
        long leftSpace = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File file = Environment.getDataDirectory();
                StatFs statFs = new StatFs(file.getPath());
                leftSpace = statFs.getAvailableBytes() / 1024 / 1024;
            } catch (Throwable t) {
                leftSpace = 100;
            }
        }

        if (leftSpace < 100) {
            sendErrorCode("Z1034");
        } else {
            checkAuthShow();
        }
    }

    /**
     * Consumes the back press by moving the guide web view back when it has history; otherwise the
     * caller shows the exit dialog.
     */
    public boolean onAuthViewBack() {
        if (mAuthWebView != null && mAuthWebView.canGoBack()) {
            mAuthWebView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Reposts itself to the main looper when called from another thread, since it changes views.
     */
    public void checkAuthShow() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkAuthShow();
                }
            });
            return;
        }

        boolean showed = false;
        AndroidClientConfig config = ToygerConfig.getInstance().getAndroidClientConfig();
        // suitableType defaults to 0. The configured value is used only when TalkBack is off, and
        // the chosen value is stored even when it is 0.
        String suitableType = "0";
        if (config != null && config.suitable != null) {
            // 是否开启talk back => suitableType
            if (config.suitable.containsKey("suitableType") && !MobileUtil.isTalkBackOn(this)) {
                suitableType = config.suitable.get("suitableType");
            }
            ToygerConfig.getInstance().setSuitableType(suitableType);

            // For a non-zero type, the suitable map goes through JSON text with voiceUrl renamed
            // to dtf and voiceSig renamed to sigdtf. The replace acts on the whole text, so values
            // containing those words change too.
            if (!TextUtils.equals(suitableType, "0")) {
                config.suitable = JSONObject.parseObject(JSON.toJSON(config.suitable).toString().replace("voiceUrl", "dtf")
                        .replace("voiceSig", "sigdtf"), HashMap.class);
            }
        }

        // The guide is shown only when a navigate page exists, is enabled or needs the
        // rare-character UI, and has a non-empty URL, which the same test captures into url.
        NavigatePage guide = config != null ? ToygerConfig.getInstance().getClientNavigatePage() : null;
        String url = null;
        if (guide != null && (guide.isEnable() || guide.isNeedRareCharUi()) && !TextUtils.isEmpty(url = guide.getUrl())) {
            showed = true;
            // False means the web view could not be built, and initAuthWebView has already ended
            // the flow or moved on to permissions.
            if (!initAuthWebView()) {
                return;
            }

            if (mLoadingFragment != null) {
                FrameLayout authorizationViewContainer = mLoadingFragment.getAuthorizationViewContainer();
                if (authorizationViewContainer != null && mAuthWebView != null) {
                    // Everything else is removed before the web view is added again, so the
                    // container holds only the guide.
                    authorizationViewContainer.removeAllViews();
                    authorizationViewContainer.addView(mAuthWebView);
                    mLoadingFragment.showAuthorizationView();
                    mLoadingFragment.hideLoadingView();
                } else {
                    // If the container is missing, the fragment stays on the loading view while
                    // the web view still loads below.
                    mLoadingFragment.hideAuthorizationView();
                    mLoadingFragment.showLoadingView();
                }
            }

            if (mAuthWebView != null) {
                if (guide.isNeedRareCharUi()) {
                    // Rare-character guides turn rendering on, which also makes onResume resume
                    // the web view timers.
                    UICustomParams.OPEN_WEBVIEW_RENDER = true;
                }
                // Giving the web view uiHandler lets it post messages into the switch above.
                mAuthWebView.setHandler(uiHandler);

                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                // The query parameters describe the client. For example, enable false with rare
                // characters gives rareCharacter=YES and hideAgreement=YES, while enable true
                // without them gives NO and NO.
                uriBuilder.appendQueryParameter("deviceType", "android").appendQueryParameter("suitableType", suitableType);
                uriBuilder.appendQueryParameter("lan", MultiLangUtils.getUrlLan());
                uriBuilder.appendQueryParameter("version", "2.3.16.1")
                        .appendQueryParameter("rareCharacter", guide.isNeedRareCharUi() ? "YES" : "NO")
                        .appendQueryParameter("hideAgreement", guide.isEnable() ? "NO" : "YES");
                url = uriBuilder.toString();

                mAuthWebView.loadUrl(url);
                mAuthWebView.setVisibility(View.VISIBLE);

                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "initToygerUI", "startGuid", String.valueOf(guide.isEnable()), "url", url);
            } else {
                showed = false;
            }
        }

        // With no guide shown, permissions are requested straight away, and a suitable type of 2
        // is then reset to 0, as message 905 does after a guide.
        if (!showed) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "initToygerUI", "startGuid", "false");
            checkAndRequestPermissions();

            if (TextUtils.equals("2", suitableType)) {
                ToygerConfig.getInstance().setSuitableType("0");
            }
        }
    }

    /**
     * Hides the guide only when some permissions still need granting; the log entry notes whether
     * the suitable type is 1.
     */
    public void guideAuthAccept() {
        if (mAuthWebView != null) {
            if (genUnGrantedToygerPermissions().size() > 0) { // 有权限需要申请的话，则隐藏
                mAuthWebView.setVisibility(View.GONE);
            }
        }

        if (TextUtils.equals(ToygerConfig.getInstance().getSuitableType(), "1")) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPage", "action", "click auth", "suitable", "true");
        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "guidPage", "action", "click auth");
        }
    }

    /**
     * Asks the user to confirm leaving. exitType 0 (message 906) reports Z1009, 2 (back press)
     * reports Z1008 as homeBack, and any other value, such as 1 from the fragment's close button,
     * reports Z1008 as uiBack. Cancel dismisses the dialog and keeps the flow going.
     */
    public void closeActivity(final int exitType) {
        boolean hasWish = ToygerConfig.getInstance().getWishConfig() != null;
        boolean ekyc = ToygerConfig.getInstance().isEkyc();
        if (mLoadingFragment == null) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "homeBack", "msg", "mLoadingFragment is null");
            // With no fragment there is no dialog to show, so leaving is reported at once.
            sendErrorCode("Z1008");
        } else {
            String title = "";
            String message = "";
            String okButtonTitle = "";
            String cancelButtonTitle = "";
            // The dialog text comes from the wish strings when a wish config exists and from the
            // guide strings otherwise; eKYC uses its own title and message pair.
            if (hasWish) {
                title = MultiLangUtils.getLanguageValue(R.string.dtf_wish_dlg_exit_title, "wishExitAsk");
                message = MultiLangUtils.getLanguageValue(R.string.dtf_wish_dlg_exit_msg, "wishExitMsgAsk");
            } else {
                if (ekyc) {
                    title = MultiLangUtils.getGuideLanguageValue(-1, "dialogExitTitle");
                    message = MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_title_exit_tip, "dialogExitMsg");
                } else {
                    title = MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_title_exit_tip, "dialogExitTitle");
                    message = MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_message_exit_tip, "dialogExitMsg");
                }
            }

            okButtonTitle = hasWish ? MultiLangUtils.getLanguageValue(R.string.dtf_wish_dlg_exit, "msgBoxExit")
                    : MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_btn_ok_tip, "dialogExitConfirm");
            cancelButtonTitle = hasWish ? MultiLangUtils.getLanguageValue(R.string.dtf_wish_dlg_exit_cancel, "wishExitAsk")
                    : MultiLangUtils.getGuideLanguageValue(R.string.dtf_message_box_btn_cancel_tip, "dialogExitCancel");

            // The dialog is always given Z1008, whatever the exit type.
            mLoadingFragment.showMessageBox(title, message, okButtonTitle, cancelButtonTitle,
                    "Z1008", new IDTLoadingFragment.IMessageBoxCB() {
                        @Override
                        public void onOK() {
                            switch (exitType) {
                                case 0:
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "guidPageClose");
                                    sendErrorCode("Z1009");
                                    return;

                                case 2:
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "homeBack");
                                    sendErrorCode("Z1008");
                                    return;
                                default:
                                    break;
                            }

                            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "userBack", "type", "uiBack");
                            sendErrorCode("Z1008");
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * For multi-protocol content, starts NFC, OCR or face depending on the type of the current
     * protocol, then finishes and returns true. An unknown type reports Z1025 and returns true
     * without finishing. For single-protocol or missing content it still calls finish and returns
     * false, leaving the caller to start the step.
     */
    public boolean checkMultiProtocol(Context context) {
        boolean multiProtocol = false;
        ProtocolContent content = ToygerConfig.getInstance().getClientProtocolContent();
        if (content != null) {
            multiProtocol = content.hasMultiProtocol();
        }

        if (multiProtocol) {
            // content is non-null here, because multiProtocol can only be true after content was
            // read.
            Object currentProtocol = content.getCurrentProtocol();
            if (currentProtocol instanceof AndroidDocConfig && ToygerConfig.getInstance().isNFCMode()) {
                VerifySteps.startNfc(context, generateRequestParams());
            } else if (currentProtocol instanceof AndroidDocConfig) {
                VerifySteps.startOcr(context, generateRequestParams());
            } else if (currentProtocol instanceof AndroidClientConfig) {
                VerifySteps.startFace(context, generateRequestParams());
            } else {
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "checkMultiProtocol", "protocol", MiscUtil.object2Json(content));
                sendErrorCode("Z1025");
                return true;
            }
        }

        finish();
        return multiProtocol;
    }

    /**
     * Loads the C++ shared runtime before the toyger library so that it is present when toyger
     * loads. Any Throwable, such as an UnsatisfiedLinkError, is recorded and reported as false.
     */
    public static boolean facadeLibCheck()  {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("toyger");
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
            return false;
        }

        return true;
    }
}
