/*
 * Drains an input stream into bytes or UTF-8 text, and closes the stream even when reading fails.
 */
package com.veldavan.face.utils;

import com.veldavan.face.log.RecordService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {
    /**
     * Reads the stream to its end as UTF-8 and closes it; null when it cannot be read.
     */
    public static String input2String(InputStream is) {
        try {
            return new String(input2Bytes(is), "UTF-8");
        } catch (IOException e) {
            // Covers errors from both reading and closing the stream.
            RecordService.getInstance().recordException(e);
            return null;
        }
    }

    public static byte[] input2Bytes(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in chunks of up to 8192 bytes, so a 20000-byte stream takes at least three
            // reads before read returns -1.
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }
}
