package com.alipay.zoloz.toyger.blob;

/**
 * info_cache: the session token that ToygerConfig.setAndroidClientProtocol keeps for the face step.
 */
public class FaceDataFrameInfo {
    public static String info_cache;
}
