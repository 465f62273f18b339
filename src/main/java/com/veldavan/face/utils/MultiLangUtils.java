package com.veldavan.face.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.thread.ThreadControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Texts in the customer language. A key's text comes from the host's guide config (guide texts
 * only), then the downloaded language pack, then the string resource (none for resId -1: "").
 * Language pack (a server file named by the client config's LANGUAGE_PACK, version
 * LANGUAGE_VERSION): {"<lan>": {key: text}}, kept in the files dir as dtf_lang_pack.json.
 */
public class MultiLangUtils {
    public static final String PACK_FILE = "dtf_lang_pack.json";
    private static volatile JSONObject sPack;

    public static String getGuideLanguageValue(int resId, String key) {
        JSONObject guide = ToygerConfig.getInstance().getJsonCustomGuideConfig();
        String value = guide == null ? null : guide.getString(key);
        return TextUtils.isEmpty(value) ? getLanguageValue(resId, key) : value;
    }

    public static String getLanguageValue(int resId, String key) {
        return getDocLanguageValue(ToygerConfig.getInstance().context, resId, key);
    }

    public static String getDocLanguageValue(Context context, int resId, String key) {
        JSONObject pack = sPack;
        JSONObject texts = pack == null ? null : pack.getJSONObject(ToygerConfig.getInstance().getCustomerLan());
        String value = texts == null ? null : texts.getString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        if (resId == -1 || context == null) {
            return "";
        }
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(Locale.forLanguageTag(getUrlLan().replace('_', '-')));
        return context.createConfigurationContext(conf).getString(resId);
    }

    /**
     * Uses the stored pack when it is as new as the client config's version; else downloads it
     * from the server's /files in the background.
     */
    public static void versionCheckAndDownload(Context context) {
        JSONObject ext = ClientConfigUtil.getExtParams(ToygerConfig.getInstance().getAndroidClientConfig());
        final String name = ext.getString("LANGUAGE_PACK");
        final int version = ext.getIntValue("LANGUAGE_VERSION");
        if (TextUtils.isEmpty(name) || context == null) {
            return;
        }
        final File file = new File(context.getFilesDir(), PACK_FILE);
        try {
            JSONObject local = file.exists() ? JSON.parseObject(InputStreamUtils.input2String(new FileInputStream(file))) : null;
            if (local != null && local.getIntValue("version") >= version) {
                sPack = local;
                return;
            }
        } catch (Throwable e) {
            RecordService.getInstance().recordException(e);
        }
        ThreadControl.runOnMultiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject pack = JSON.parseObject(new String(BizRequestProxy.getInstance().get("/files/" + name), "UTF-8"));
                    pack.put("version", version);
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(pack.toJSONString().getBytes("UTF-8"));
                    out.close();
                    sPack = pack;
                } catch (Throwable e) {
                    RecordService.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * The customer language, as the guide page's "lan" query takes it.
     */
    public static String getUrlLan() {
        return ToygerConfig.getInstance().getCustomerLan();
    }
}
