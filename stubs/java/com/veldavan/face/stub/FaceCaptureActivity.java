// Stand-in for the face capture step (it runs the native face algorithm, which is not part of this
// source). d.b starts it by name; it captures nothing and ends the step as a passed capture does.
package com.veldavan.face.stub;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.ToygerConfig;

import java.util.HashMap;
import java.util.Map;

public class FaceCaptureActivity extends Activity {

    /** The code of a passed verification. */
    public static final String SUCCESS_CODE = "Z0000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> params = new HashMap<>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                params.put(key, extras.get(key));
            }
        }
        // The next protocol's step when there is one, else the end of the whole flow.
        ToygerConfig config = ToygerConfig.getInstance();
        if (!config.gotoNextFlow(this, config.getZimId(), FaceDataFrameInfo.info_cache, params)) {
            config.exitFlowVerify(SUCCESS_CODE, null);
        }
        finish();
    }
}
