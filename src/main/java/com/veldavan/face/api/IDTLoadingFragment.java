/*
 * The activity toggles the loading and authorization views and fills the authorization container;
 * box answers return through IMessageBoxCB and closing through the ICloseCallBack set on it.
 */
package com.veldavan.face.api;

import android.widget.FrameLayout;

/**
 * The loading screen that FaceLoadingActivity shows; the host may replace it.
 */
public interface IDTLoadingFragment {
    interface IMessageBoxCB {
        void onOK();

        void onCancel();
    }

    void onUILoadSuccess();

    void setCloseCallBack(IDTFragment.ICloseCallBack cb);

    void showLoadingView();

    void hideLoadingView();

    void showAuthorizationView();

    void hideAuthorizationView();

    FrameLayout getAuthorizationViewContainer();

    void showMessageBox(String title, String msg, String ok, String cancel, String code, IMessageBoxCB cb);
}
