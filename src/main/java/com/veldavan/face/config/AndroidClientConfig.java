/*
 * Plain holder for the face step's settings, filled from the protocol JSON. suitable starts as an
 * empty map, every other field stays null until set, and the getters hand back the nested objects
 * as stored.
 */
package com.veldavan.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The face step's config; clientExtParamStr is a JSON string of switches (see ClientConfigUtil).
 */
public class AndroidClientConfig {
    public String token;
    public HashMap<String, String> suitable = new HashMap<String, String>();
    public String clientExtParamStr;
    public NavigatePage navi;
    public JSONObject simpleFlags;
    public ArrayList<SDKAction> sdkActionList;
    public Coll coll;
    public Upload photinusCfg;

    public NavigatePage getNavi() {
        return navi;
    }

    public JSONObject getSimpleFlags() {
        return simpleFlags;
    }

    public ArrayList<SDKAction> getSdkActionList() {
        return sdkActionList;
    }

    public Coll getColl() {
        return coll;
    }

    public Upload getPhotinusCfg() {
        return photinusCfg;
    }
}
