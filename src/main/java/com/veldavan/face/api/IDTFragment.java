/*
 * A verification screen's contract: begin and end notices, back-press and message-box handling,
 * and close or back callbacks.
 */
package com.veldavan.face.api;

public interface IDTFragment {
    interface ICloseCallBack {
        void onClose();

        void onBack();
    }

    void onVerifyBegin();

    void onVerifyEnd();

    boolean onBackPressed();

    boolean onMessageBoxShow(String title, String msg, String positive, String negative, String code, IDTUICallBack.MessageBoxCallBack cb);
}
