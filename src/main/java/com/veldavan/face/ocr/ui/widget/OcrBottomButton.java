/*
 * A plain Button that sets its label and enabled state in one call.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldavan.face.ocr.api.IDTOCRContentFragment;

/** The next/confirm button of the content screen. */
public class OcrBottomButton extends Button implements IDTOCRContentFragment.IBottomBtnView {
    public OcrBottomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTxtAndEnable(String text, boolean enable) {
        // A disabled button ignores taps, so the screen can show a step as not ready yet.
        setText(text);
        setEnabled(enable);
    }
}
