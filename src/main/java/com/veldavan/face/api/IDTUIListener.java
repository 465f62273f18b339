package com.veldavan.face.api;

/**
 * The host's text and layout customisation; a null or empty answer keeps the SDK's own text.
 */
public interface IDTUIListener {
    boolean onIsPageScanCloseImageLeft();

    String onAlertTitle(String title);

    String onAlertMessage(String message);

    String onAlertCancelButton(String cancel);

    String onAlertOKButton(String ok);
}
