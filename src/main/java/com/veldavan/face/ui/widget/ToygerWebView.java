/*
 * Hosts the guide page and turns its activity into Handler messages: the constructor enables
 * JavaScript, registers a GuideBridge under BRIDGE_NAME, and installs clients that report history
 * updates as 920 and load progress as 921. Each bridge call likewise posts one fixed code, with
 * log text carried in obj. Messages go only to the handler given through setHandler; until one is
 * set, or after it is set to null, every event is dropped.
 */
package com.veldavan.face.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The guide page's WebView. The page talks to the SDK through the "dtfGuide" JavaScript bridge;
 * every call becomes a message to the handler (see FaceLoadingActivity.uiHandler).
 */
public class ToygerWebView extends WebView {

    /**
     * Name of the window object that the page's script calls the bridge through.
     */
    public static final String BRIDGE_NAME = "dtfGuide";

    private Handler handler;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public ToygerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new GuideBridge(), BRIDGE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Sent on each history update, reloads included, with no arguments.
                send(920, 0, null);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // arg1 carries the load progress, from 0 to 100.
                send(921, newProgress, null);
            }
        });
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, int arg1, Object obj) {
        // The field is read once, so the null check and the send use the same handler even if
        // setHandler runs meanwhile.
        Handler h = handler;
        if (h != null) {
            // Posting moves the event onto the handler's thread, away from the bridge's background
            // thread.
            h.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    /** Called by the page's script on a background thread. */
    public class GuideBridge {
        @JavascriptInterface
        public void accept() {
            send(905, 0, null);
        }

        @JavascriptInterface
        public void acceptAccessible() {
            send(915, 0, null);
        }

        @JavascriptInterface
        public void close() {
            send(906, 0, null);
        }

        @JavascriptInterface
        public void log(String msg) {
            send(907, 0, msg);
        }

        @JavascriptInterface
        public void loadLocalGuide() {
            send(908, 0, null);
        }
    }
}
