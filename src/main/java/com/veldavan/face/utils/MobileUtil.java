/*
 * Small device queries: the default locale's language code, and whether TalkBack-style touch
 * exploration is on.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

public class MobileUtil {
    public static String getSystemLanguageWithoutRegion() {
        // Only the language part, for example "en" for an en-US default.
        return Locale.getDefault().getLanguage();
    }

    /**
     * TalkBack on = accessibility with touch exploration enabled.
     */
    public static boolean isTalkBackOn(Context context) {
        // A null context, or no manager, counts as off.
        AccessibilityManager am = context == null ? null : (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }
}
