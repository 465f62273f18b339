package com.veldavan.face.ocr.ui.overlay;

import android.content.Context;
import android.util.AttributeSet;

import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.ui.OCRUIUtil;

import ocrverify.MessageBoxOverlayListener;

/** Tells why a card photo is needed, or that the last one could not be read; OK retakes. */
public class OcrPhotoRequiredOverlay extends OcrCommonOverlay {
    public OcrPhotoRequiredOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(IDTUICallBack.MessageBoxCallBack callBack) {
        setCommAlertOverlayListener(new MessageBoxOverlayListener(this, callBack));
    }

    /** isError: the picture from source could not be read; else the plain explanation. */
    public void setTexts(boolean isError, String source) {
        Context c = getContext();
        setTitleText(null, false);
        if (!isError) {
            setMessageText(OCRUIUtil.text(c, R.string.dtf_ocr_photo_required, "photoRequiredMsg"), false);
        } else if (OCRConst.SOURCE_ALBUM.equals(source)) {
            setMessageText(OCRUIUtil.text(c, R.string.dtf_ocr_album_failed, "albumFailedMsg"), false);
        } else {
            setMessageText(OCRUIUtil.text(c, R.string.dtf_ocr_photo_failed, "photoFailedMsg"), false);
        }
        setButtonType(isError);
        setCancelText(OCRUIUtil.text(c, R.string.dtf_ocr_cancel, "cancelTxt"), false);
        setConfirmText(OCRUIUtil.text(c, isError ? R.string.dtf_ocr_retake : R.string.dtf_ocr_ok, isError ? "retakeTxt" : "okTxt"), false);
    }
}
