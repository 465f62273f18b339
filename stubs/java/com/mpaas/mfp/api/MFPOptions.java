/*
 * Stand-in for the optional fingerprint library's options class that SgomInfoManager fills by name.
 */
package com.mpaas.mfp.api;

public class MFPOptions {
    String channel, appId, workspaceId, gwUrl;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public void setGwUrl(String gwUrl) {
        this.gwUrl = gwUrl;
    }
}
