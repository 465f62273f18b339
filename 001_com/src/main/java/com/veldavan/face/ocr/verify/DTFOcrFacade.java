package com.veldavan.face.ocr.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.veldavan.face.ocr.ui.OCRActivity;
import com.veldavan.face.verify.IOcrResultCallback;

import java.util.Map;

/** Entry of the document step; the program reaches it by class name. */
public class DTFOcrFacade {
    /** The host's OCR listener; its UI listener may reword the OCR message boxes. */
    public static IOcrResultCallback ocrListener;

    public static void updateOcrCallback(IOcrResultCallback callback) {
        ocrListener = callback;
    }

    /** Opens the OCR screens; the params' String values travel as extras to the next step. */
    public static boolean startOcr(Context context, Map<String, Object> params) {
        Intent intent = new Intent(context, OCRActivity.class);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    intent.putExtra(entry.getKey(), (String) entry.getValue());
                }
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
