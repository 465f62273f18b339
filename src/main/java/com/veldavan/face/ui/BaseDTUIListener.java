package com.veldavan.face.ui;

import com.veldavan.face.api.IDTUIListener;

/**
 * No customisation: the close image stays right and every text stays the SDK's own (null).
 */
public class BaseDTUIListener implements IDTUIListener {
    @Override
    public boolean onIsPageScanCloseImageLeft() {
        return false;
    }

    @Override
    public String onAlertTitle(String title) {
        return null;
    }

    @Override
    public String onAlertMessage(String message) {
        return null;
    }

    @Override
    public String onAlertCancelButton(String cancel) {
        return null;
    }

    @Override
    public String onAlertOKButton(String ok) {
        return null;
    }
}
