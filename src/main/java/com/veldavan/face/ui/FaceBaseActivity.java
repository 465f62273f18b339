package com.veldavan.face.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the SDK's activities: runtime permissions, the customer language and the extras.
 */
public class FaceBaseActivity extends Activity {
    public static final int PERMISSION_REQUEST_CODE = 1001;
    private List<String> requested = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so this activity is reported as created too.
        ZimActivityLifeCircle.getInstance().register(getApplication());
        super.onCreate(savedInstanceState);
    }

    public boolean needCameraPermission() {
        return true;
    }

    public boolean needAudioPermission() {
        return false;
    }

    public List<String> genUnGrantedToygerPermissions() {
        List<String> list = new ArrayList<String>();
        if (needCameraPermission() && !isGranted(Manifest.permission.CAMERA)) {
            list.add(Manifest.permission.CAMERA);
        }
        if (needAudioPermission() && !isGranted(Manifest.permission.RECORD_AUDIO)) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        return list;
    }

    private boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when nothing is left to ask; else asks the system, and onRequestPermissionsEnd follows.
     */
    public boolean checkAndRequestPermissions() {
        List<String> ungranted = genUnGrantedToygerPermissions();
        if (ungranted.isEmpty()) {
            return true;
        }
        requested = ungranted;
        requestPermissions(ungranted.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        List<String> refused = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        // An interrupted request answers with empty arrays: everything asked counts as refused.
        if (permissions.length == 0) {
            refused.addAll(requested);
        }
        onRequestPermissionsEnd(refused);
    }

    /**
     * Subclasses go on from here; refused is empty when everything was granted.
     */
    public void onRequestPermissionsEnd(List<String> refused) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "androidPermission", "refused", String.valueOf(refused));
    }

    /**
     * Applies ToygerConfig's customer language ("en", "zh-CN", "zh_HK") to this activity's
     * resources; without force only when it differs from the current one.
     */
    @SuppressWarnings("deprecation")
    public void resetLanguage(boolean force) {
        String lan = ToygerConfig.getInstance().getCustomerLan();
        if (TextUtils.isEmpty(lan)) {
            return;
        }
        Locale locale = Locale.forLanguageTag(lan.replace('_', '-'));
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        if (force || !locale.equals(conf.locale)) {
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    public Bundle getBizExtras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? new Bundle() : new Bundle(extras);
    }
}
