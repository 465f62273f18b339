package com.veldavan.face.verify;

/**
 * Implemented by the host: receives the flow's result code; always called on the main thread.
 */
public interface IVerifyResultCallBack {
    void sendResAndExit(String code, String message);
}
