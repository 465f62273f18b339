package com.veldavan.face.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载中转圈 / The spinning indicator shown while the loading screen waits.
 */
public class iOSLoadingView extends ProgressBar {

    public iOSLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
