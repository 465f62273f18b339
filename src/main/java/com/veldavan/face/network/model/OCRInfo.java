package com.veldavan.face.network.model;

/**
 * What the server read on an ID card: name, number and the card box in the posted image.
 */
public class OCRInfo {
    public String name;
    public String num;
    public String cardLeft;
    public String cardTop;
    public String cardWidth;
    public String cardHeight;
}
