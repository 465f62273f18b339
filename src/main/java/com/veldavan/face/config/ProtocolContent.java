package com.veldavan.face.config;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The verification steps the server asks for. protocolOrder lists the steps in order by field
 * name ("docConfig", "androidClientConfig"); with two or more entries the flow is multi-protocol
 * and runs them one after another. Without it the single step is the client config, else the
 * doc config.
 */
public class ProtocolContent {
    public static final String CLIENT = "androidClientConfig", DOC = "docConfig";

    public String token;
    public AndroidClientConfig androidClientConfig;
    public AndroidDocConfig docConfig;
    public SolutionConfig solutionConfig;
    public OSSConfig dtOSSConfig;
    public JSONObject androidvoicecfg;
    public List<String> protocolOrder;

    private int current;

    public boolean hasMultiProtocol() {
        return protocolOrder != null && protocolOrder.size() > 1;
    }

    @JSONField(serialize = false)
    public String getCurrentProtocolName() {
        if (protocolOrder != null && current < protocolOrder.size()) {
            return protocolOrder.get(current);
        }
        return androidClientConfig != null ? CLIENT : docConfig != null ? DOC : null;
    }

    /**
     * The config object of the current step; null for a step name this SDK doesn't know.
     */
    @JSONField(serialize = false)
    public Object getCurrentProtocol() {
        String name = getCurrentProtocolName();
        if (CLIENT.equals(name)) {
            return androidClientConfig;
        }
        return DOC.equals(name) ? docConfig : null;
    }

    public boolean hasNextProtocol() {
        return protocolOrder != null && current + 1 < protocolOrder.size();
    }

    /**
     * Moves to the next step and returns its config object; null when there is none or it is unknown.
     */
    @JSONField(serialize = false)
    public Object getNextProtocol() {
        if (!hasNextProtocol()) {
            return null;
        }
        current++;
        return getCurrentProtocol();
    }
}
