package ocrverify;

import android.view.View;

import com.veldavan.face.api.IDTUICallBack;
import com.veldavan.face.ocr.ui.overlay.OcrCommonOverlay;

/** Listener of an OCR overlay: hides it, then hands the choice to the message box callback. */
public class j implements OcrCommonOverlay.CommAlertOverlayListener {
    private final OcrCommonOverlay a;
    private final IDTUICallBack.MessageBoxCallBack b;

    public j(OcrCommonOverlay overlay, IDTUICallBack.MessageBoxCallBack callBack) {
        a = overlay;
        b = callBack;
    }

    @Override
    public void onConfirm() {
        a.setVisibility(View.INVISIBLE);
        if (b != null) {
            b.onOK();
        }
    }

    @Override
    public void onCancel() {
        a.setVisibility(View.INVISIBLE);
        if (b != null) {
            b.onCancel();
        }
    }
}
