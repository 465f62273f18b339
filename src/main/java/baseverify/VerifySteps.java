/*
 * Builds the zimInit request and starts the steps of other modules by class name, with no
 * compile-time reference to their classes. Each start method returns false and records a LOG_ERROR
 * "startStep" event with the class name and stack trace when loading or starting fails.
 */
package baseverify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The zimInit request and the starts of the steps that live outside this module, by class name.
 */
public class VerifySteps {
    public static final String OCR_FACADE = "com.veldavan.face.ocr.verify.DTFOcrFacade";
    public static final String FACE_CAPTURE = "com.veldavan.face.stub.FaceCaptureActivity";
    public static final String NFC_READ = "com.veldavan.face.stub.NfcReadActivity";

    /**
     * The request map (zimId, metaInfo) with the callback under "callback", which turns the
     * server's answer ({"retCode":"OK","protocol","extParams","wishConfig"} or a refusal code
     * with "retMsg") into cb's calls.
     */
    public static Map<String, Object> zimInitParams(String zimId, String meta, final ZimInitCallback cb) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("zimId", zimId);
        params.put("metaInfo", meta);
        // The callback travels in the same map as the data; BizRequestProxy.zimInit skips
        // APICallback values when it builds the JSON body.
        params.put("callback", new APICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                // A null answer is reported like a network failure, with the same Z1011 code that
                // BizRequestProxy uses for transport errors.
                if (res == null) {
                    cb.onError("Z1011", "empty answer");
                } else if ("OK".equals(res.getString("retCode"))) {
                    cb.onSuccess(res.getString("protocol"), res.getString("extParams"), res.getString("wishConfig"));
                } else {
                    // Any other retCode, including a missing one, goes to onServerError with that
                    // code and retMsg.
                    cb.onServerError(res.getString("retCode"), res.getString("retMsg"));
                }
            }

            @Override
            public void onError(String requestId, String errorCode, String errorMsg) {
                // The request id is dropped; cb gets only the code and message.
                cb.onError(errorCode, errorMsg);
            }
        });
        return params;
    }

    /**
     * Starts the document step: the OCR module's DTFOcrFacade.startOcr(Context, Map).
     */
    public static boolean startOcr(Context context, Map<String, Object> params) {
        try {
            // getDeclaredMethod plus setAccessible reach the method even when it isn't public, and
            // the null target passed to invoke only works for a static method.
            Method start = Class.forName(OCR_FACADE).getDeclaredMethod("startOcr", Context.class, Map.class);
            start.setAccessible(true);
            Object started = start.invoke(null, context, params);
            // Only a Boolean false counts as failure; a void method makes invoke return null, so
            // it counts as started.
            return !(started instanceof Boolean) || (Boolean) started;
        } catch (Throwable e) {
            // Throwable also covers a missing class or method and an exception thrown inside
            // startOcr, which arrives wrapped in InvocationTargetException.
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "startStep", "class", OCR_FACADE, "msg", RecordService.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Starts the face capture step.
     */
    public static boolean startFace(Context context, Map<String, Object> params) {
        return start(context, FACE_CAPTURE, params);
    }

    /**
     * Starts the NFC reading step.
     */
    public static boolean startNfc(Context context, Map<String, Object> params) {
        return start(context, NFC_READ, params);
    }

    /**
     * Starts the activity class clz with the params' String values as extras.
     */
    public static boolean start(Context context, String clz, Map<String, Object> params) {
        try {
            Intent intent = new Intent(context, Class.forName(clz));
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Only String values become extras, so the "callback" entry, other objects and
                    // null values are left out.
                    if (entry.getValue() instanceof String) {
                        intent.putExtra(entry.getKey(), (String) entry.getValue());
                    }
                }
            }
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that isn't an Activity needs NEW_TASK, or
                // Android refuses the start.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // True only means startActivity returned without throwing.
            return true;
        } catch (Throwable e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "startStep", "class", clz, "msg", RecordService.getStackTraceString(e));
            return false;
        }
    }
}
