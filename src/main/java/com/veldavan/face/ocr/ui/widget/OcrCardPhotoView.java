/*
 * Builds a 180dp gray card that holds the photo, with a centred hint over it and an explanation
 * link below. Card and link report to one listener, and setCardPhoto both fills the photo and
 * chooses whether the hint shows.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRUIUtil;

/** The card photo of the current side, or its placeholder; a link below explains why it is needed. */
public class OcrCardPhotoView extends LinearLayout implements IDTOCRContentFragment.ICardPhotoView, View.OnClickListener {
    private final FrameLayout card;
    private final ImageView photo;
    private final TextView hint;
    private final TextView why;
    private IClickListener listener;

    public OcrCardPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        card = new FrameLayout(context);
        // Gray shows through while there is no photo.
        card.setBackgroundResource(R.color.dtf_ocr_background_gray);
        photo = new ImageView(context);
        card.addView(photo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hint = OCRUIUtil.addText(card, null, 15, OCRUIUtil.COLOR_BLUE, 0);
        // The hint fills the card's height, so its centred text sits in the middle of the card.
        hint.getLayoutParams().height = LayoutParams.MATCH_PARENT;
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, OCRUIUtil.dp(context, 180)));
        why = OCRUIUtil.addText(this, OCRUIUtil.text(context, R.string.dtf_ocr_photo_why, "photoWhyTxt"), 13, OCRUIUtil.COLOR_BLUE, 0);
        card.setOnClickListener(this);
        why.setOnClickListener(this);
    }

    @Override
    public void setOnClickListener(IClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The link calls onRequireClick; the card, or any other view, calls onCardClick; with no
        // listener, clicks do nothing.
        if (listener != null && v == why) {
            listener.onRequireClick();
        } else if (listener != null) {
            listener.onCardClick();
        }
    }

    @Override
    public void setCardPhoto(boolean isFront, Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
        // The side's text is set every time, even when a photo hides it.
        hint.setText(isFront ? OCRUIUtil.text(getContext(), R.string.dtf_ocr_card_front, "cardFrontTxt")
                : OCRUIUtil.text(getContext(), R.string.dtf_ocr_card_back, "cardBackTxt"));
        // The hint shows only as the placeholder, when the bitmap is null.
        hint.setVisibility(bitmap == null ? VISIBLE : GONE);
    }
}
