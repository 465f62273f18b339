/*
 * One shared instance sends every request. post hands its work to ThreadControl.runOnMultiThread
 * and reports through an APICallback, while get blocks the caller and throws. Both go through
 * request, which reads the server from ToygerConfig on each call and falls back once to the backup
 * URL. request in turn uses send, which treats any non-2xx status as an IOException.
 */
package com.veldavan.face.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.thread.ThreadControl;
import com.veldavan.face.utils.InputStreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * JSON over HTTP(S) to the server that ToygerConfig.getNetworkEnv() names.
 */
public class BizRequestProxy {
    private static final BizRequestProxy sInstance = new BizRequestProxy();

    public static BizRequestProxy getInstance() {
        return sInstance;
    }

    /**
     * Posts every entry of params except the callbacks to "/zimInit".
     */
    @SuppressWarnings("unchecked")
    public void zimInit(Map<String, Object> params, APICallback callback) {
        // A callback stored in the map, such as the one VerifySteps.zimInitParams puts under
        // "callback", is left out of the body; the callback argument is the one that gets the
        // answer.
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!(entry.getValue() instanceof APICallback)) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        post("/zimInit", body, callback);
    }

    /**
     * Answers on the worker thread: the parsed reply, or Z1011 on any IO or HTTP failure.
     */
    public void post(final String path, final JSONObject body, final APICallback<JSONObject> callback) {
        ThreadControl.runOnMultiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject res;
                try {
                    // Request body and reply are both UTF-8; a reply that is not JSON fails here
                    // and is reported like a network error.
                    res = JSON.parseObject(new String(request("POST", path, body.toJSONString().getBytes("UTF-8")), "UTF-8"));
                } catch (Throwable e) {
                    if (callback != null) {
                        // requestId is always null and the message is the exception's text.
                        callback.onError(null, "Z1011", String.valueOf(e));
                    }
                    return;
                }
                // Kept outside the try so that an exception thrown by onSuccess isn't caught and
                // followed by an onError for the same request.
                if (callback != null) {
                    callback.onSuccess(res);
                }
            }
        });
    }

    public byte[] get(String path) throws IOException {
        return request("GET", path, null);
    }

    /**
     * A failed request is tried once more against the backup URL when the client config set one.
     */
    private byte[] request(String method, String path, byte[] body) throws IOException {
        NetworkEnv env = ToygerConfig.getInstance().getNetworkEnv();
        // A missing server throws too, which post turns into Z1011.
        if (env == null || env.url == null) {
            throw new IOException("no network env");
        }
        try {
            return send(env.url + path, method, body);
        } catch (IOException e) {
            // The backup is tried once, only after an IOException from the primary, e.g. a refused
            // connection or an HTTP 500 there.
            if (env.backupUrl == null) {
                throw e;
            }
            return send(env.backupUrl + path, method, body);
        }
    }

    private byte[] send(String url, String method, byte[] body) throws IOException {
        // The setting is in seconds and is used for both the connect and the read timeout, e.g. 10
        // gives 10000 ms each.
        int timeout = ToygerConfig.getInstance().getTimeoutFoInit() * 1000;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Integer division keeps only the status class, so 200 to 299 pass, while 404 gives 4
            // and throws, which can send the request to the backup.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return InputStreamUtils.input2Bytes(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
