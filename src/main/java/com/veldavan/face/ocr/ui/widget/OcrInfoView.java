/*
 * Builds two labelled single-line edit rows, name first and number second, and moves values in and
 * out of them. setInfo fills both boxes, and getInfo reads whatever the user has left there into a
 * new OCRInfo.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veldavan.face.network.model.OCRInfo;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/** The recognised name and number, editable before they are confirmed. */
public class OcrInfoView extends LinearLayout implements IDTOCRContentFragment.IInfoView {
    private final EditText name;
    private final EditText num;

    public OcrInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        name = row(R.string.dtf_ocr_name, "nameTxt");
        num = row(R.string.dtf_ocr_cert_no, "certNoTxt");
    }

    /**
     * Each row is its own horizontal layout. The edit box has zero width and weight 2, so it
     * shares the row's width by weight with the label added before it.
     */
    private EditText row(int resId, String key) {
        LinearLayout row = new LinearLayout(getContext());
        OCRUIUtil.addText(row, OCRUIUtil.text(getContext(), resId, key), 15, OCRUIUtil.COLOR_TEXT, 1);
        EditText edit = new EditText(getContext());
        edit.setSingleLine();
        row.addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(row);
        return edit;
    }

    @Override
    public void setInfo(String name, String num) {
        this.name.setText(name);
        this.num.setText(num);
    }

    @Override
    public OCRInfo getInfo() {
        // A fresh object is built on each call, so edits made after this read do not change it.
        OCRInfo info = new OCRInfo();
        info.name = name.getText().toString();
        info.num = num.getText().toString();
        return info;
    }
}
