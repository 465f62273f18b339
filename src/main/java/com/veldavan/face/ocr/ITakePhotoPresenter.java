package com.veldavan.face.ocr;

import com.veldavan.face.ocr.api.IDTOCRTakePhotoFragment;
import com.veldavan.face.ocr.api.IOCRCallback;
import com.veldavan.face.ocr.ui.OCRActivity;

/** The camera side of the take-photo page. */
public interface ITakePhotoPresenter {
    /** Binds a newly shown take-photo fragment; the presenter becomes its callback. */
    void newFragment(OCRActivity activity, IDTOCRTakePhotoFragment fragment);

    void setOCRCallBack(IOCRCallback callback);
}
