/*
 * Single switch under the protocol's dtOSSConfig; false when not set.
 */
package com.veldavan.face.config;

public class OSSConfig {
    public boolean useOSSAsPossible;
}
