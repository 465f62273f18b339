package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/** The page title with a back arrow; the content screen treats a tap as back. */
public class OcrTitleView extends TextView implements IDTOCRContentFragment.ITitleView {
    public OcrTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("\u2039  " + OCRUIUtil.text(context, R.string.dtf_ocr_title, "titleTxt"));
    }
}
