/*
 * Stand-in for the optional fingerprint library's callback interface (SgomInfoManager proxies it).
 */
package com.mpaas.mfp.api;

public interface MFPCallback {
    void onReceive(String token);
}
