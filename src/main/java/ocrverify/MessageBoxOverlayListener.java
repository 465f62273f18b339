/*
 * Bridges an OCR overlay's confirm and cancel buttons to a message box callback, hiding the
 * overlay first.
 */
package ocrverify;

import android.view.View;

import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.ocr.ui.overlay.OcrCommonOverlay;

/** Listener of an OCR overlay: hides it, then hands the choice to the message box callback. */
public class MessageBoxOverlayListener implements OcrCommonOverlay.CommAlertOverlayListener {
    private final OcrCommonOverlay overlay;
    private final IDTUICallBack.MessageBoxCallBack callBack;

    public MessageBoxOverlayListener(OcrCommonOverlay overlay, IDTUICallBack.MessageBoxCallBack callBack) {
        this.overlay = overlay;
        this.callBack = callBack;
    }

    @Override
    public void onConfirm() {
        // INVISIBLE hides the overlay but keeps its layout space; it is hidden before the callback
        // runs, so the callback already sees it hidden.
        overlay.setVisibility(View.INVISIBLE);
        // With no callback, the button only hides the overlay.
        if (callBack != null) {
            callBack.onOK();
        }
    }

    @Override
    public void onCancel() {
        overlay.setVisibility(View.INVISIBLE);
        if (callBack != null) {
            callBack.onCancel();
        }
    }
}
