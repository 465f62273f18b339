package com.veldavan.face.utils;

import baseverify.d;

/**
 * Each check names the classes of one step that the program reaches by name (or fills by
 * reflection) and that cannot be loaded, for example after shrinking renamed them; "" when all load.
 */
public class ProguardCheckUtil {

    public static String checkOcrClass() {
        return missing(d.OCR_FACADE);
    }

    public static String checkWishClass() {
        return missing("com.veldavan.face.config.WishConfig", "com.veldavan.face.config.WishConfig$WishContent");
    }

    public static String checkJinlianClass() {
        return missing(d.NFC_READ);
    }

    public static String checkFaceClass() {
        return missing(d.FACE_CAPTURE);
    }

    private static String missing(String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            try {
                Class.forName(name, false, ProguardCheckUtil.class.getClassLoader());
            } catch (Throwable t) {
                sb.append(sb.length() == 0 ? "" : ",").append(name);
            }
        }
        return sb.toString();
    }
}
