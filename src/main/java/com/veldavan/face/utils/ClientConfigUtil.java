/*
 * Reads feature switches out of the client config's extension JSON string. Every accessor reparses
 * that string through getExtParams, so a switch always follows the current string. A missing or
 * unparseable switch reads as false, null or empty rather than failing. setNeedBackupUrl is the
 * one method with a side effect: it writes the backup URL into the shared network env.
 */
package com.veldavan.face.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.NetworkEnv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Switches from AndroidClientConfig.clientExtParamStr, a JSON object: ENABLE_FILE_LOG,
 * NEED_BACKUP_URL with BACKUP_URL, FORCE_MODEL_DOWNLOAD, MODEL_FILES {name: md5 hex},
 * ENABLE_ENV_PRIORITY, OCR_SOURCE_ALBUM_ENABLE, LANGUAGE_PACK with LANGUAGE_VERSION.
 */
public class ClientConfigUtil {
    /**
     * Never null: missing or unreadable switches read as an empty object.
     */
    public static JSONObject getExtParams(AndroidClientConfig config) {
        if (config != null && !TextUtils.isEmpty(config.clientExtParamStr)) {
            try {
                // A parse error is recorded and falls through to the empty object below.
                JSONObject ext = JSON.parseObject(config.clientExtParamStr);
                if (ext != null) {
                    return ext;
                }
            } catch (Throwable e) {
                RecordService.getInstance().recordException(e);
            }
        }
        return new JSONObject();
    }

    public static boolean enableFileLog(AndroidClientConfig config) {
        return getExtParams(config).getBooleanValue("ENABLE_FILE_LOG");
    }

    /**
     * Gives the network env the backup URL that requests fall back to, or takes it away.
     */
    public static void setNeedBackupUrl(AndroidClientConfig config) {
        NetworkEnv env = ToygerConfig.getInstance().getNetworkEnv();
        if (env != null) {
            JSONObject ext = getExtParams(config);
            // If NEED_BACKUP_URL is true but BACKUP_URL is absent, the URL still becomes null.
            env.backupUrl = ext.getBooleanValue("NEED_BACKUP_URL") ? ext.getString("BACKUP_URL") : null;
        }
    }

    public static boolean forceModelDownload(AndroidClientConfig config) {
        return getExtParams(config).getBooleanValue("FORCE_MODEL_DOWNLOAD");
    }

    public static Map<String, String> getModelFiles(AndroidClientConfig config) {
        // LinkedHashMap keeps the files in the order the parsed object yields its keys.
        Map<String, String> files = new LinkedHashMap<String, String>();
        JSONObject models = getExtParams(config).getJSONObject("MODEL_FILES");
        if (models != null) {
            for (String name : models.keySet()) {
                // getString turns a non-string value into its text.
                files.put(name, models.getString(name));
            }
        }
        return files;
    }

    public static boolean enableEnvPriority(AndroidClientConfig config) {
        return getExtParams(config).getBooleanValue("ENABLE_ENV_PRIORITY");
    }

    public static boolean isOCRSourceAlbumEnable() {
        // Takes the config from the shared ToygerConfig instead of a parameter.
        return getExtParams(ToygerConfig.getInstance().getAndroidClientConfig()).getBooleanValue("OCR_SOURCE_ALBUM_ENABLE");
    }
}
