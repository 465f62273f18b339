package com.veldavan.face.network.model;

/**
 * Where the verification server is, e.g. "http://127.0.0.1:8080"; set by the host through
 * ToygerConfig.setNetworkEnv. backupUrl is set by ClientConfigUtil.setNeedBackupUrl.
 */
public class NetworkEnv {
    public String url;
    public String backupUrl;

    public NetworkEnv(String url) {
        this.url = url;
    }
}
