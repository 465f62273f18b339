package com.veldavan.face.ui;

/**
 * UI switches set while the flow runs.
 */
public class UICustomParams {
    /** On for rare-character guide pages: WebView timers are resumed with the activity. */
    public static boolean OPEN_WEBVIEW_RENDER = false;
}
