/*
 * Two switches from the client config's photinusCfg, false when unset.
 */
package com.veldavan.face.config;

public class Upload {
    public boolean encryptionDegrade;
    public boolean chameleonFrameEnable;
}
