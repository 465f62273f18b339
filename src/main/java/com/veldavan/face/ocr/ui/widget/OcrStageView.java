/*
 * Shows a localised caption for the OCR stage it is given, looking each text up through OCRUIUtil
 * with a resource id and a key.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/** Names the current step. */
public class OcrStageView extends TextView implements IDTOCRContentFragment.IGuideStageView {
    public OcrStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setStage(OCRConst.OCRStage stage) {
        if (OCRConst.OCRStage.DTFOCRVerifyFront == stage) {
            setText(OCRUIUtil.text(getContext(), R.string.dtf_ocr_stage_front, "stageFrontTxt"));
        } else if (OCRConst.OCRStage.DTFOCRVerifyBack == stage) {
            setText(OCRUIUtil.text(getContext(), R.string.dtf_ocr_stage_back, "stageBackTxt"));
        } else {
            // Every stage other than front and back, including null, falls through to the face
            // caption.
            setText(OCRUIUtil.text(getContext(), R.string.dtf_ocr_stage_face, "stageFaceTxt"));
        }
    }
}
