package com.veldavan.face.config;

/**
 * The document step's config; coll.opType "NFC" means the card is read over NFC.
 */
public class AndroidDocConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }
}
