package com.veldavan.face.log;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the session's event records in memory until flush() posts them to the server's /log.
 * With NEED_FILE_LOG, initLogEnv() also appends every later record to a file in the app's files dir.
 */
public class RecordService {
    public static boolean NEED_FILE_LOG = false;
    public static final String LOG_FILE = "dtf_record.log";

    private static RecordService sInstance;
    private final List<JSONObject> records = new ArrayList<JSONObject>();
    private File logFile;

    public static synchronized RecordService getInstance() {
        if (sInstance == null) {
            sInstance = new RecordService();
        }
        return sInstance;
    }

    /**
     * keyValues are pairs: key, value, key, value; a trailing key without a value is dropped.
     */
    public void recordEvent(int level, String event, String... keyValues) {
        JSONObject record = new JSONObject(true);
        record.put("time", System.currentTimeMillis());
        record.put("level", level);
        record.put("event", event);
        if (keyValues != null) {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                record.put(keyValues[i], keyValues[i + 1]);
            }
        }
        synchronized (this) {
            records.add(record);
            if (NEED_FILE_LOG && logFile != null) {
                try {
                    FileOutputStream out = new FileOutputStream(logFile, true);
                    out.write((record.toJSONString() + "\n").getBytes("UTF-8"));
                    out.close();
                } catch (Throwable e) {
                    // the record stays in memory and still goes out with flush()
                }
            }
        }
    }

    public void recordException(Throwable t) {
        recordEvent(RecordLevel.LOG_ERROR, "exception", "msg", getStackTraceString(t));
    }

    public static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Reads NEED_FILE_LOG: on, later records also go to files/dtf_record.log; off, no file.
     */
    public synchronized void initLogEnv() {
        Context context = ToygerConfig.getInstance().context;
        logFile = NEED_FILE_LOG && context != null ? new File(context.getFilesDir(), LOG_FILE) : null;
    }

    /**
     * Posts the buffered records to "/log". Without a server, or when the post fails, they are
     * kept for the next flush.
     */
    public void flush() {
        final List<JSONObject> batch;
        synchronized (this) {
            if (records.isEmpty() || ToygerConfig.getInstance().getNetworkEnv() == null) {
                return;
            }
            batch = new ArrayList<JSONObject>(records);
            records.clear();
        }
        JSONObject body = new JSONObject();
        body.put("zimId", ToygerConfig.getInstance().getZimId());
        body.put("records", new JSONArray(new ArrayList<Object>(batch)));
        BizRequestProxy.getInstance().post("/log", body, new APICallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject res) {
                if (res == null || !"OK".equals(res.getString("retCode"))) {
                    onError(null, null, null);
                }
            }

            @Override
            public void onError(String requestId, String errorCode, String errorMsg) {
                synchronized (RecordService.this) {
                    records.addAll(0, batch);
                }
            }
        });
    }
}
