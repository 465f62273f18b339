package com.veldavan.face.log;

/**
 * Levels of RecordService events; the OCR code also passes the plain values 2, 3 and 4.
 */
public class RecordLevel {
    public static final int LOG_INFO = 2, LOG_ERROR = 4;
}
