/*
 * A dimmed overlay whose panel receives a camera choice and an album choice once the layout is
 * inflated. The overlay and both choices send their clicks to the one onClick, which hides the
 * overlay and then tells the listener which choice was made. The listener may be set at any time,
 * and it may stay null.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/**
 * The camera-or-album chooser: its layout child R.id.ll_container is the panel that slides up and
 * gets the two choices. A choice or a tap beside the panel hides the chooser.
 */
public class PhotoSourceChooseOverlay extends FrameLayout implements IDTOCRContentFragment.IPhotoSourceChooseView, View.OnClickListener {
    private PhotoSourceChooseClickListener listener;
    private TextView camera;
    private TextView album;

    public PhotoSourceChooseOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(OCRUIUtil.COLOR_DIM);
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The panel comes from the inflated children, so this runs in onFinishInflate; in the
        // constructor those children do not exist yet.
        LinearLayout panel = findViewById(R.id.ll_container);
        Context c = getContext();
        camera = OCRUIUtil.addText(panel, OCRUIUtil.text(c, R.string.dtf_ocr_source_camera, "takePhotoTxt"), 16, OCRUIUtil.COLOR_TEXT, 0);
        album = OCRUIUtil.addText(panel, OCRUIUtil.text(c, R.string.dtf_ocr_source_album, "albumTxt"), 16, OCRUIUtil.COLOR_TEXT, 0);
        camera.setOnClickListener(this);
        album.setOnClickListener(this);
    }

    @Override
    public void setPhotoSourceChooseClickListener(PhotoSourceChooseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Hiding comes first and happens for every click, so a tap on the dim area beside the
        // panel closes the chooser without any callback.
        setVisibility(GONE);
        if (listener != null && v == camera) {
            listener.onTakePhotoClick();
        } else if (listener != null && v == album) {
            listener.onChoosePhotoFromAlbum();
        }
    }
}
