/*
 * Draws a single black path over the whole view with a rounded rectangle cut out of it. The
 * setters only store their values and do not ask for a redraw, so a change appears the next time
 * the view is drawn.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the camera page except a rounded hole where the card goes. The hole is in this view's
 * pixels; rectRoundCx is its corner radius in dp. The darkness is the view's alpha.
 */
public class RectMaskView extends View {
    private float rectLeft;
    private float rectTop;
    private float rectWidth;
    private float rectHeight;
    private float rectRoundCx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RectMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Converts dp to pixels, so at density 3 a radius of 8 dp becomes 24 px.
        float radius = rectRoundCx * getResources().getDisplayMetrics().density;
        // The path is reused on every draw and has to be cleared first; otherwise the shapes from
        // earlier frames would pile up.
        path.reset();
        // With even-odd filling, the outer rectangle covers every pixel once and the rounded
        // rectangle covers the hole a second time. The doubly covered hole stays unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRoundRect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }

    public float getRectLeft() {
        return rectLeft;
    }

    public void setRectLeft(float rectLeft) {
        this.rectLeft = rectLeft;
    }

    public float getRectTop() {
        return rectTop;
    }

    public void setRectTop(float rectTop) {
        this.rectTop = rectTop;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public void setRectWidth(float rectWidth) {
        this.rectWidth = rectWidth;
    }

    public float getRectHeigth() {
        return rectHeight;
    }

    public void setRectHeight(float rectHeight) {
        this.rectHeight = rectHeight;
    }

    public void setRectRoundCx(float rectRoundCx) {
        this.rectRoundCx = rectRoundCx;
    }
}
