/*
 * Contract the activity and the take-photo presenter use to feed the content screen: permission
 * results, a taken or chosen picture, identify results, loading state and closing the take-photo
 * page. The nested interfaces are the views the screen wires up.
 */
package com.veldavan.face.ocr.api;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.View;

import com.veldavan.face.api.IDTFragment;
import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.entify.ErrorModel;

/** The OCR content screen, and the views its layout must provide. */
public interface IDTOCRContentFragment extends IDTFragment {
    /**
     * OCRActivity sets this before committing the fragment.
     */
    void setOCRCallback(IOCRCallback callback);

    void onPermissionGranted();

    /**
     * The shown callers pass a null cardRectPercent with OCRConst.SOURCE_ALBUM for album pictures,
     * and the mask hole with OCRConst.SOURCE_PHOTO for camera shots.
     */
    void onPhotoTakenCompleted(Bitmap bitmap, RectF cardRectPercent, String photoSource);

    /** A null or "1000" errorModel is success. */
    void onIdentityResult(OCRInfo ocrInfo, ErrorModel errorModel);

    void showLoading();

    void hideLoading();

    /**
     * The take-photo presenter calls this on close, after it has released the camera.
     */
    void finishTakePhotoPage();

    interface ITitleView {
        void setOnClickListener(View.OnClickListener listener);
    }

    interface IGuideStageView {
        void setStage(OCRConst.OCRStage stage);
    }

    interface ICardPhotoView {
        void setOnClickListener(IClickListener listener);

        /** A null bitmap shows the empty placeholder of that side. */
        void setCardPhoto(boolean isFront, Bitmap bitmap);

        /**
         * The card view calls onRequireClick from its explanation link and onCardClick from the
         * card.
         */
        interface IClickListener {
            void onRequireClick();

            void onCardClick();
        }
    }

    interface IInfoView {
        void setInfo(String name, String num);

        OCRInfo getInfo();
    }

    interface IBottomBtnView {
        void setOnClickListener(View.OnClickListener listener);

        void setTxtAndEnable(String text, boolean enable);
    }

    interface IPhotoSourceChooseView {
        void setPhotoSourceChooseClickListener(PhotoSourceChooseClickListener listener);

        interface PhotoSourceChooseClickListener {
            void onTakePhotoClick();

            void onChoosePhotoFromAlbum();
        }
    }
}
