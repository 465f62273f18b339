/*
 * Every lookup re-reads the docConfig object from the config that ToygerConfig holds at that
 * moment, so nothing is cached. A missing or invalid config acts as an empty object, and each
 * getter then returns its default: null, 0.8 or the given colour resource. Colours go through
 * Color.parseColor, icons through ResourceUtil and the ToygerConfig context, and a failure is
 * logged with RecordService before falling back the same way.
 */
package com.veldavan.face.ocr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.CustomUIConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.utils.ResourceUtil;

/**
 * Reads the document step's part of the host's custom UI config, the "docConfig" object:
 * takePhotoCoverAlpha, the colours takePhotoTipColor/infoPageBgColor/infoDividerColor (#RRGGBB),
 * takePhotoFragment (a class name), drawable names for the six camera page icons, and "dialogs"
 * (return code -> dialog config, see OcrCommonOverlay.setDialogConfig). Unset means default.
 */
public class OCRCustomConfigUtil {
    /**
     * Only getOcrTakePhotoFragment needs the instance; the other getters are static.
     */
    private static final OCRCustomConfigUtil INSTANCE = new OCRCustomConfigUtil();

    public static OCRCustomConfigUtil getInstance() {
        return INSTANCE;
    }

    private static JSONObject docJson() {
        CustomUIConfig config = ToygerConfig.getInstance().getCustomUIConfig();
        JSONObject doc = config != null && config.isValid() && config.getConfig() != null ? config.getConfig().getJSONObject("docConfig") : null;
        // Returning an empty object lets every getter read keys without null checks.
        return doc == null ? new JSONObject() : doc;
    }

    /** Never null. */
    public static DocConfig getDocConfig() {
        return new DocConfig(docJson());
    }

    public static JSONObject getDocDialogConfig(Context context, String code) {
        JSONObject dialogs = docJson().getJSONObject("dialogs");
        // Null when no code is given, when no "dialogs" object is set, or when it has no entry for
        // the code.
        return dialogs == null || code == null ? null : dialogs.getJSONObject(code);
    }

    /** The configured take-photo fragment class, null when unset or not loadable. */
    public Class getOcrTakePhotoFragment() {
        String name = docJson().getString("takePhotoFragment");
        try {
            // An unset name gives null quietly; a name that can't be loaded is logged and also
            // gives null.
            return TextUtils.isEmpty(name) ? null : Class.forName(name);
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
            return null;
        }
    }

    private static Drawable icon(String key) {
        String name = docJson().getString(key);
        // An unset name or an id of 0 means no icon, and the caller gets null.
        int id = TextUtils.isEmpty(name) ? 0 : ResourceUtil.getResourceID(name, 0);
        // Loading a named icon relies on ToygerConfig holding a context.
        return id == 0 ? null : ToygerConfig.getInstance().getContext().getDrawable(id);
    }

    public static Drawable getOCRTakePhotoIcon() {
        return icon("takePhotoIcon");
    }

    public static Drawable getOCRConfirmIcon() {
        return icon("confirmIcon");
    }

    public static Drawable getOCRRetakeTakeIcon() {
        return icon("retakeIcon");
    }

    public static Drawable getOCRTakePhotoExitIcon() {
        return icon("exitIcon");
    }

    public static Drawable getOCRFlashOnIcon() {
        return icon("flashOnIcon");
    }

    public static Drawable getOCRFlashOffIcon() {
        return icon("flashOffIcon");
    }

    public static class DocConfig {
        private final JSONObject json;

        DocConfig(JSONObject json) {
            this.json = json;
        }

        /** Mask opacity over the live preview, 0.8 by default. */
        public double getTakePhotoCoverAlpha() {
            Double alpha = json.getDouble("takePhotoCoverAlpha");
            // An absent key gives 0.8; e.g. 0.5 in the JSON gives 0.5.
            return alpha == null ? 0.8 : alpha;
        }

        public int getTakePhotoTipColor(Context context, int defaultColorRes) {
            return color(context, "takePhotoTipColor", defaultColorRes);
        }

        public int getInfoPageBgColor(Context context, int defaultColorRes) {
            return color(context, "infoPageBgColor", defaultColorRes);
        }

        public int getInfoDividerColor(Context context, int defaultColorRes) {
            return color(context, "infoDividerColor", defaultColorRes);
        }

        private int color(Context context, String key, int defaultColorRes) {
            String value = json.getString(key);
            try {
                if (value != null) {
                    // parseColor takes forms such as #RRGGBB or #AARRGGBB; a bad value like "#12"
                    // throws IllegalArgumentException, is logged and falls through to the default.
                    return Color.parseColor(value);
                }
            } catch (IllegalArgumentException e) {
                RecordService.getInstance().recordException(e);
            }
            // Used both when the key is unset and when its value could not be parsed.
            return context.getResources().getColor(defaultColorRes);
        }
    }
}
