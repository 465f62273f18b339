package com.veldavan.face.ocr.api;

import android.graphics.Bitmap;

import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.ocr.ITakePhotoPresenter;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.entify.ErrorModel;

/** What the OCR content screen asks of the program. */
public interface IOCRCallback {
    /** True when the camera may be used now; else permission is asked and granted later. */
    boolean checkPermission();

    void choosePhoto();

    OCRConst.OCRStage getCurrentStage();

    /** Sends the picture to the server; answers onIdentityResult on the main thread. */
    void startOCRIdentify(Bitmap bitmap, String source);

    /** "" when the edited name and number are valid, else the code of the first fault. */
    String updateOcrInfo(OCRInfo ocrInfo);

    /** Moves to the next stage and returns it; sets errorModel.errCode when it cannot. */
    OCRConst.OCRStage nextStage(ErrorModel errorModel);

    void onExit();

    ITakePhotoPresenter getOCRTakePhotoPresenter();
}
