/*
 * Manages the face model files: it checks whether the assets or the files dir hold a model,
 * deletes the local copy, and downloads a new one. downloadFaceModelAsync fetches each named file
 * on a ThreadControl worker and accepts it only when its MD5 matches. Each accepted file is
 * written into the local folder, and after the first failure the whole folder is wiped, so a
 * failed download leaves no files behind. The caller gets one answer, either on the main thread or
 * on the worker.
 */
package com.veldavan.face.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.APICallback;
import com.veldavan.face.network.BizRequestProxy;
import com.veldavan.face.thread.ThreadControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

/**
 * The face model: bundled in the assets' "face_model" folder, or downloaded into the same folder
 * under the app's files dir. A local folder holds only a complete, checked model.
 */
public class ModelDownloadUtil {

    public static final String MODEL_DIR = "face_model";

    public static boolean hasAssetFaceModel(Context context) {
        try {
            String[] files = context.getAssets().list(MODEL_DIR);
            // An empty or absent asset folder counts as no model.
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasLocalFaceModel(Context context) {
        // list returns null when the folder does not exist, which counts as no model; any file at
        // all counts as a model.
        String[] files = modelDir(context).list();
        return files != null && files.length > 0;
    }

    public static void cleanLocalModel(Context context) {
        File dir = modelDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Downloads every file (name -> md5 hex) from the server's "/files/" on a worker thread and
     * checks it. Any failure removes what was written and answers onError with Z1040. The callback
     * runs on the main thread when callbackOnMainThread is set, else on the worker thread.
     */
    public static void downloadFaceModelAsync(final Context context, final Map<String, String> files,
                                              final boolean callbackOnMainThread, final APICallback<String> callback) {
        ThreadControl.runOnMultiThread(new Runnable() {
            @Override
            public void run() {
                final File dir = modelDir(context);
                // A null or empty map fails before any folder is created or any request is sent.
                String failure = files == null || files.isEmpty() ? "no model files" : null;
                if (failure == null) {
                    dir.mkdirs();
                    for (Map.Entry<String, String> e : files.entrySet()) {
                        String name = e.getKey();
                        try {
                            // A name with a path part, such as "a/model.bin" whose getName is
                            // "model.bin", is rejected, so each file lands directly in the model
                            // folder.
                            if (!new File(name).getName().equals(name)) {
                                throw new IOException("bad file name " + name);
                            }
                            byte[] data = BizRequestProxy.getInstance().get("/files/" + name);
                            // The comparison ignores case, so upper-case or lower-case hex in the
                            // config both match.
                            if (!md5(data).equalsIgnoreCase(e.getValue())) {
                                throw new IOException("md5 mismatch " + name);
                            }
                            // A file is written only after its checksum has passed.
                            FileOutputStream out = new FileOutputStream(new File(dir, name));
                            try {
                                out.write(data);
                            } finally {
                                out.close();
                            }
                        } catch (Exception ex) {
                            failure = ex.toString();
                            // The first failure stops the loop; files already written are removed
                            // by the cleanup below.
                            break;
                        }
                    }
                }
                if (failure != null) {
                    // Cleanup deletes the folder's files, including any model that was present
                    // before this download.
                    cleanLocalModel(context);
                    RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "modelDownload", "status", "fail", "msg", failure);
                }
                final String error = failure;
                Runnable answer = new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            // Success hands over the folder's absolute path, not the path of a
                            // file.
                            callback.onSuccess(dir.getAbsolutePath());
                        } else {
                            callback.onError(null, "Z1040", error);
                        }
                    }
                };
                if (callbackOnMainThread) {
                    // Queues the answer on the main thread instead of running it here.
                    new Handler(Looper.getMainLooper()).post(answer);
                } else {
                    answer.run();
                }
            }
        });
    }

    private static File modelDir(Context context) {
        return new File(context.getFilesDir(), MODEL_DIR);
    }

    private static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with zeros, so a
        // digest whose first byte is 0x0f still gives 32 hex digits starting with "0f".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
