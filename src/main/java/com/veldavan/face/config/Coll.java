/*
 * Collection settings; uploadProtocol is boxed and stays null when unset, while the primitives
 * default to false and 0.
 */
package com.veldavan.face.config;

public class Coll {
    public String opType;
    public Integer uploadProtocol;
    public boolean doVideoCapture;
    public int captureFrameLimit;

    public boolean isDoVideoCapture() {
        return doVideoCapture;
    }

    public int getCaptureFrameLimit() {
        return captureFrameLimit;
    }
}
