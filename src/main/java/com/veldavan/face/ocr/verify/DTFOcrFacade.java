package com.veldavan.face.ocr.verify;

import android.content.Context;

import com.veldavan.face.ocr.ui.OCRActivity;
import baseverify.VerifySteps;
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
        return VerifySteps.start(context, OCRActivity.class.getName(), params);
    }
}
