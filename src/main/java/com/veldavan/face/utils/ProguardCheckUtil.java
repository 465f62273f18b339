package com.veldavan.face.utils;

import baseverify.VerifySteps;

/**
 * Each check names the classes of one step that the program reaches by name (or fills by
 * reflection) and that cannot be loaded, for example after shrinking renamed them; "" when all load.
 */
public class ProguardCheckUtil {

    public static String checkOcrClass() {
        return missing(VerifySteps.OCR_FACADE);
    }

    public static String checkWishClass() {
        return missing("com.veldavan.face.config.WishConfig", "com.veldavan.face.config.WishConfig$WishContent");
    }

    public static String checkJinlianClass() {
        return missing(VerifySteps.NFC_READ);
    }

    public static String checkFaceClass() {
        return missing(VerifySteps.FACE_CAPTURE);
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
