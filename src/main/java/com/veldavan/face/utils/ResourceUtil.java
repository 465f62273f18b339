package com.veldavan.face.utils;

import android.content.Context;

import com.veldavan.face.ToygerConfig;

import java.io.File;

public class ResourceUtil {
    public static final int CLEAN_ACTION_INIT = 1;
    /**
     * Folder in the app's cache dir where a verification keeps its files (pictures, video, logs).
     */
    public static final String VERIFY_CACHE_DIR = "dtf_verify";

    /**
     * Removes what an earlier verification left: its cache folder, and on init the OCR pictures.
     */
    public static void cleanVerifyResource(int action) {
        ToygerConfig config = ToygerConfig.getInstance();
        if (action == CLEAN_ACTION_INIT) {
            config.setOcrBitmaps(null);
        }
        if (config.context != null) {
            delete(new File(config.context.getCacheDir(), VERIFY_CACHE_DIR));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * A drawable of the app's own package by name (the host may override SDK icons), else defaultId.
     */
    public static int getResourceID(String name, int defaultId) {
        Context context = ToygerConfig.getInstance().context;
        if (context == null) {
            return defaultId;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : defaultId;
    }
}
