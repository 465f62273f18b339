package com.veldavan.face.ocr.entify;

import com.veldavan.face.api.IDTUICallBack;

/**
 * A failed OCR step. errCode stays empty on success; title, texts and callback feed the message
 * box, source names the picture source that failed.
 */
public class ErrorModel {
    public String errCode;
    public String title;
    public String message;
    public String passTip;
    public String cancelTip;
    public String source;
    public IDTUICallBack.MessageBoxCallBack messageBoxCallBack;
}
