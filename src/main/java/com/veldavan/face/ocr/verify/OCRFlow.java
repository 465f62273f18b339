/*
 * Drives document capture one side at a time for the content screen. startOCRIdentify encodes the
 * photo and posts it for the current side. answer brings the server's verdict back to the main
 * thread and hands it to the screen. nextStage moves from front to back and then to transition,
 * but only after a successful answer. The steps share the stage and the identified flag, and every
 * ending goes through exit or the hand-over, both of which finish the activity.
 */
package com.veldavan.face.ocr.verify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.api.IDTUICallBack;
import baseverify.VerifySteps;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.ocr.ITakePhotoPresenter;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.OCRTakePhotoPresenter;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.api.IOCRCallback;
import com.veldavan.face.ocr.entify.ErrorModel;
import com.veldavan.face.ocr.ui.OCRActivity;
import com.veldavan.face.ocr.ui.OCRUIUtil;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The program's side of the OCR screens: the stages, the server's recognition and the hand-over.
 * Each side must be recognised before next moves on; after the back side the flow goes on to the
 * next protocol step (ToygerConfig.gotoNextFlow) or else to the face step.
 */
public class OCRFlow implements IOCRCallback {
    /** A letter, then letters, middle dots, dots, spaces, apostrophes or hyphens. */
    private static final Pattern NAME = Pattern.compile("\\p{L}[\\p{L}\u00B7. '-]*");
    private final OCRActivity activity;
    private final IDTOCRContentFragment content;
    private final Map<String, Object> params;
    private final ITakePhotoPresenter presenter;
    /**
     * Network answers and the hand-over are posted here, so they touch the views and the activity
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at the front side. Only nextStage changes it, and always forward.
     */
    private OCRConst.OCRStage stage = OCRConst.OCRStage.DTFOCRVerifyFront;
    /** The current side was recognised. */
    private boolean identified;

    public OCRFlow(OCRActivity activity, IDTOCRContentFragment content, Map<String, Object> params) {
        this.activity = activity;
        this.content = content;
        this.params = params;
        this.presenter = new OCRTakePhotoPresenter(content);
    }

    @Override
    public boolean checkPermission() {
        return activity.checkAndRequestPermissions();
    }

    @Override
    public void choosePhoto() {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), OCRActivity.REQUEST_ALBUM);
    }

    @Override
    public OCRConst.OCRStage getCurrentStage() {
        return stage;
    }

    /** POST /ocr {zimId, side, image (base64 JPEG)} -> {retCode, retMsg, ocrInfo}. */
    @Override
    public void startOCRIdentify(Bitmap bitmap, final String source) {
        // Cleared before the request, so a failed retake of a side blocks nextStage even when an
        // earlier photo of that side passed.
        identified = false;
        content.showLoading();
        // The side is captured now so answer can drop replies that arrive after the stage has
        // moved on.
        final OCRConst.OCRStage side = stage;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image is encoded as JPEG at quality 90, then as Base64 without line breaks, so the
        // string sits in the JSON body unchanged.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JSONObject body = new JSONObject();
        body.put("zimId", ToygerConfig.getInstance().getZimId());
        body.put("side", side == OCRConst.OCRStage.DTFOCRVerifyBack ? "back" : "front");
        body.put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        BizRequestProxy.getInstance().post("/ocr", body, new APICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null response becomes an empty object whose missing fields read as null, which
                // answer treats as a failure.
                response = response == null ? new JSONObject() : response;
                answer(side, response.getString("retCode"), response.getString("retMsg"), response.getObject("ocrInfo", OCRInfo.class), source);
            }

            @Override
            public void onError(String requestId, String errorCode, String errorMsg) {
                answer(side, errorCode, errorMsg, null, source);
            }
        });
    }

    private void answer(final OCRConst.OCRStage side, final String code, final String msg, final OCRInfo info, final String source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                content.hideLoading();
                // The loading indicator is hidden for every reply, but a stale reply goes no
                // further, so an old front result cannot mark the back side as identified.
                if (side != stage) {
                    return;
                }
                RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "ocrIdentify", "side", side.name(), "code", code);
                // Success needs both the code OK and an ocrInfo; an OK without an ocrInfo is
                // handled as an error.
                if ("OK".equals(code) && info != null) {
                    identified = true;
                    content.onIdentityResult(info, null);
                    return;
                }
                final ErrorModel errorModel = new ErrorModel();
                errorModel.errCode = code;
                errorModel.source = source;
                if ("Z6001".equals(code)) {
                    // The server gives the document up: the box's only button ends the flow.
                    String text = ToygerConfig.getInstance().getRetMessageSub(code);
                    errorModel.title = OCRUIUtil.text(activity, R.string.dtf_ocr_error_title, "errorTitle");
                    // The configured sub-message for the code takes precedence; the server's
                    // retMsg is used only when that is empty.
                    errorModel.message = TextUtils.isEmpty(text) ? msg : text;
                    errorModel.passTip = OCRUIUtil.text(activity, R.string.dtf_ocr_ok, "okTxt");
                    errorModel.messageBoxCallBack = new IDTUICallBack.MessageBoxCallBack() {
                        @Override
                        public void onOK() {
                            exit("Z6001");
                        }

                        @Override
                        public void onCancel() {
                            exit("Z6001");
                        }
                    };
                }
                content.onIdentityResult(null, errorModel);
            }
        });
    }

    @Override
    public String updateOcrInfo(OCRInfo ocrInfo) {
        String num = ocrInfo.num == null ? "" : ocrInfo.num.trim();
        String name = ocrInfo.name == null ? "" : ocrInfo.name.trim();
        // Both values are trimmed, and null counts as empty. The number is checked before the
        // name, and checking stops at the first failure; an empty string means both passed.
        if (num.isEmpty()) {
            return "ocr_cert_no_invalid_empty";
        }
        if (!isCertNo(num)) {
            return "ocr_cert_no_invalid";
        }
        if (name.isEmpty()) {
            return "ocr_cert_name_empty";
        }
        // For example, Anne-Marie O'Neil passes, -Ann fails because the first character must be a
        // letter, and a name of 65 letters fails on length.
        return name.length() <= 64 && NAME.matcher(name).matches() ? "" : "ocr_cert_name_invalid";
    }

    /** 17 digits and a check character (ISO 7064 MOD 11-2, weights 2^(17-i) mod 11). */
    static boolean isCertNo(String num) {
        // Checks the shape first: exactly 18 characters, all digits except a final X or x, so the
        // loop below reads only digits.
        if (!num.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The weights run 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2; for i = 0 the
            // weight is 2^17 = 131072, and 131072 mod 11 = 7.
            sum += (num.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        // The sum mod 11 picks the expected last character from the table. The given character is
        // upper-cased first, so x and X both match.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(num.charAt(17));
    }

    @Override
    public OCRConst.OCRStage nextStage(ErrorModel errorModel) {
        if (stage == OCRConst.OCRStage.DTFOCRVerifyTransition) {
            errorModel.errCode = "ocr_stage_end";
            return stage;
        }
        // When the current side has no successful recognition, the caller gets the same stage back
        // with an error code.
        if (!identified) {
            errorModel.errCode = "ocr_photo_required";
            return stage;
        }
        identified = false;
        if (stage == OCRConst.OCRStage.DTFOCRVerifyFront) {
            stage = OCRConst.OCRStage.DTFOCRVerifyBack;
        } else {
            stage = OCRConst.OCRStage.DTFOCRVerifyTransition;
            // After the screen shows the liveness guide.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToygerConfig config = ToygerConfig.getInstance();
                    // When gotoNextFlow returns false, no further protocol step took over, so the
                    // face step starts with the same params.
                    if (!config.gotoNextFlow(activity, config.getZimId(), FaceDataFrameInfo.info_cache, params)) {
                        VerifySteps.startFace(activity, params);
                    }
                    activity.finish();
                }
            });
        }
        return stage;
    }

    @Override
    public void onExit() {
        // Leaving the screens ends the whole flow with code Z1008, the same route a document the
        // server gave up on takes with Z6001.
        exit("Z1008");
    }

    private void exit(String code) {
        activity.finish();
        ToygerConfig.getInstance().exitFlowVerify(code, null);
    }

    @Override
    public ITakePhotoPresenter getOCRTakePhotoPresenter() {
        return presenter;
    }
}
