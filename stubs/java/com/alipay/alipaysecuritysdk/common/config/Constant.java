/*
 * Stand-in for the optional security library's constants class that SgomInfoManager reads by name.
 */
package com.alipay.alipaysecuritysdk.common.config;

public class Constant {
    public static final String SDK_VERSION = "stand-in-1.0";
}
