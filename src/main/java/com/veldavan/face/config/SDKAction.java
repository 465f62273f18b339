package com.veldavan.face.config;

/**
 * A step the client config asks for; actionName "ocr" puts the OCR step before the face step.
 */
public class SDKAction {
    public String actionName;
}
