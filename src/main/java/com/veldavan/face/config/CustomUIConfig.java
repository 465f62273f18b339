package com.veldavan.face.config;

import com.alibaba.fastjson.JSONObject;

/**
 * The host's UI customisation (parsed JSON); invalid when it could not be parsed, with the reason.
 */
public class CustomUIConfig {
    private final JSONObject config;
    private final String errMsg;

    public CustomUIConfig(JSONObject config, String errMsg) {
        this.config = config;
        this.errMsg = errMsg;
    }

    public boolean isValid() {
        return config != null;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public JSONObject getConfig() {
        return config;
    }
}
