package com.veldavan.face.ocr.api;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.SurfaceView;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.camera.ICamCallback;
import com.veldavan.face.ocr.OCRConst;

/** The take-photo page; the camera presenter drives it through these calls. */
public interface IDTOCRTakePhotoFragment extends IDTFragment {
    /** The preview size as shown on screen, once the camera runs. */
    void onSurfaceChanged(double previewWidth, double previewHeight);

    void setOCRCallback(ITakePhotoCallback callback);

    /** The shot picture, upright; the page shows it frozen under the mask. */
    void setTakenPicture(Bitmap takenPicture);

    interface ITakePhotoCallback {
        OCRConst.OCRStage getStage();

        SurfaceView getSurfaceView();

        void onClickTakePhoto();

        /** cardRectPercent: the mask's hole as fractions of the picture. */
        void onClickConfirmPhoto(Bitmap bitmap, RectF cardRectPercent);

        void onClickClose();

        void reTakePhoto();

        /** Answers the flash state the camera reports, null when it could not say. */
        void switchFlash(boolean open, ICamCallback<Boolean> callback);
    }
}
