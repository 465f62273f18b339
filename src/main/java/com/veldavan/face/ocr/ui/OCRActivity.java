/*
 * Hosts the content fragment in a FrameLayout built in code. onCreate turns the intent extras into
 * a map and gives the fragment an OCRFlow as its callback before adding it. Later the activity
 * forwards the back key, permission results and album picks to the same fragment. Camera refusal
 * ends the flow with an exit code, as does an unusable take-photo page.
 */
package com.veldavan.face.ocr.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.entify.ErrorModel;
import com.veldavan.face.ocr.ui.Fragment.OCRContentFragment;
import com.veldavan.face.ocr.verify.OCRFlow;
import com.veldavan.face.ui.FaceBaseActivity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hosts the OCR content screen and hands it the system's answers. */
public class OCRActivity extends FaceBaseActivity {
    /**
     * The only request code onActivityResult accepts; results for any other code are ignored.
     */
    public static final int REQUEST_ALBUM = 1;
    private OCRContentFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "OCRActivityInit", "status", "create");
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction finds the container by id, so it needs a generated one.
        container.setId(View.generateViewId());
        setContentView(container);

        // Every extra is copied into a plain map; an intent without extras gives an empty map.
        Map<String, Object> params = new HashMap<String, Object>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                params.put(key, extras.get(key));
            }
        }
        contentFragment = new OCRContentFragment();
        // The callback is set before the commit, so the fragment has its flow once its views are
        // built.
        contentFragment.setOCRCallback(new OCRFlow(this, contentFragment, params));
        getFragmentManager().beginTransaction().replace(container.getId(), contentFragment).commit();
    }

    /** fitStatusBar: the page starts below a white status bar, else it is drawn under a clear one. */
    public void fixStatusBar(boolean fitStatusBar, boolean darkText) {
        // Flags of 0 clear any fullscreen layout flags set earlier; fullscreen plus stable lets
        // the page draw under the status bar.
        int flags = fitStatusBar ? 0 : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The light status bar flag exists only from API 23, so older systems keep light text.
        if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().setStatusBarColor(fitStatusBar ? Color.WHITE : Color.TRANSPARENT);
    }

    /** The configured take-photo page is unusable: the flow ends. */
    public void invalidFragmentExit() {
        finish();
        // Finishes first, then reports the exit code to the flow.
        ToygerConfig.getInstance().exitFlowVerify("Z7001", null);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it handled the back key itself; otherwise, or with no
        // fragment, the activity closes as usual.
        if (contentFragment == null || !contentFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsEnd(List<String> refusedPermission) {
        // A null or empty refused list means every permission was granted.
        if (refusedPermission == null || refusedPermission.isEmpty()) {
            contentFragment.onPermissionGranted();
        } else if (refusedPermission.contains(Manifest.permission.CAMERA)) {
            finish();
            ToygerConfig.getInstance().exitFlowVerify("Z1019", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick, or a result without a URI are ignored.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // Returns null when the content is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                // An album picture has no mask hole, so the rectangle is null.
                contentFragment.onPhotoTakenCompleted(bitmap, null, OCRConst.SOURCE_ALBUM);
            } else {
                // Not a picture: the same overlay as a card the server could not read.
                ErrorModel errorModel = new ErrorModel();
                errorModel.errCode = "ocr_album_unreadable";
                errorModel.source = OCRConst.SOURCE_ALBUM;
                contentFragment.onIdentityResult(null, errorModel);
            }
        } catch (Throwable t) {
            // Failures are only logged; the screen gets no result.
            RecordService.getInstance().recordException(t);
        }
    }
}
