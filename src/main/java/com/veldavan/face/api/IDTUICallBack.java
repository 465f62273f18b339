/*
 * Container for MessageBoxCallBack, the OK or cancel answer of a message box.
 */
package com.veldavan.face.api;

public interface IDTUICallBack {
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
