package com.veldavan.face.ocr;

public class OCRConst {
    /** Where a card picture came from; the required-photo overlay words its message by it. */
    public static final String SOURCE_PHOTO = "photo";
    public static final String SOURCE_ALBUM = "album";

    /** The document step: front side, back side, then the hand-over to the next step. */
    public enum OCRStage {
        DTFOCRVerifyFront, DTFOCRVerifyBack, DTFOCRVerifyTransition
    }
}
