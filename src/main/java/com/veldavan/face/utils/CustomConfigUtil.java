package com.veldavan.face.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.CustomUIConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.ui.overlay.OcrCommonOverlay;

public class CustomConfigUtil {
    /**
     * Drops the host's UI customisation.
     */
    public static void reset() {
        ToygerConfig.getInstance().setCustomUIConfig(null);
    }

    /**
     * Parses the host's JSON; an empty or invalid one gives an invalid config with the reason.
     */
    public static CustomUIConfig setCustomConfig(int configType, String json) {
        CustomUIConfig config;
        if (TextUtils.isEmpty(json)) {
            config = new CustomUIConfig(null, "empty custom config");
        } else {
            try {
                Object parsed = JSON.parse(json);
                config = parsed instanceof JSONObject ? new CustomUIConfig((JSONObject) parsed, "")
                        : new CustomUIConfig(null, "custom config is not a JSON object");
            } catch (Throwable e) {
                config = new CustomUIConfig(null, "invalid custom config: " + e.getMessage());
            }
        }
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "customUIConfig", "type", String.valueOf(configType), "errMsg", config.getErrMsg());
        return config;
    }

    /**
     * Gives the OCR message box the host's dialog config for its code (OCRCustomConfigUtil
     * .getDocDialogConfig); null restores the defaults. A null overlay is skipped.
     */
    public static void applyDialogConfig(OcrCommonOverlay overlay, JSONObject dialogConfig) {
        if (overlay != null) {
            overlay.setDialogConfig(dialogConfig);
        }
    }
}
