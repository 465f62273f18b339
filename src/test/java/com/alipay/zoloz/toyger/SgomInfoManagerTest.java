/*
 * Robolectric tests of SgomInfoManager against library classes on the test class path whose
 * answers are name-based UUIDs of their inputs, so hash rebuilds each expected value. One test
 * walks through the token, risk-info, channel, version and device-fingerprint calls, including
 * recovery after release. The other test checks that risk info waits for simple-flags detection.
 * setUp clears static state and installs a reporter that records events as strings.
 */
package com.alipay.zoloz.toyger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * With the stand-ins of stubs/ on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class SgomInfoManagerTest {
    private Application app;
    private final List<String> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // Static state survives between tests, so release runs before the reporter is installed.
        SgomInfoManager.release();
        app = RuntimeEnvironment.getApplication();
        SgomInfoManager.setContext(app, new SgomInfoManager.IReport() {
            @Override
            public void onReport(String event, String errorDesc, Throwable e, String... params) {
                // Each report is stored as the event followed by its comma-joined params, for
                // example "updateSgomInfo isSupportFaceShield,true".
                reports.add(event + " " + String.join(",", params));
            }

            @Override
            public void onException(Throwable e) {
                reports.add(String.valueOf(e));
            }
        });
    }

    static String hash(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void libraryResultsReachCallers() {
        // initEnv gives "2" with the libraries loaded; without them it gives "0".
        assertEquals("2", SgomInfoManager.initEnv());
        String token = hash("zorro|YOUR_APP_KEY|" + app.getPackageName());
        final List<Message> updates = new ArrayList<>();
        SgomInfoManager.initToken(app, new SgomInfoManager.ITokenUpdate() {
            @Override
            public void onUpdate(Message msg) {
                // A copy is kept because the message passed in may be recycled after onUpdate
                // returns.
                updates.add(Message.obtain(msg));
            }
        });
        // The update arrives synchronously inside initToken, exactly once, with what 0 and the
        // token as obj.
        assertEquals(1, updates.size());
        assertEquals(token, updates.get(0).obj);
        assertEquals(0, updates.get(0).what);
        assertEquals(token, SgomInfoManager.getTokenResult(app));
        assertTrue(reports.contains("updateSgomInfo isSupportFaceShield,true"));

        SgomInfoManager.release();
        SgomInfoManager.setContext(app, null);
        SgomInfoManager.initEnv();
        // After release and a fresh initEnv, no token is cached until updateToken runs.
        assertNull(SgomInfoManager.getTokenResult(app));
        SgomInfoManager.updateToken();
        assertEquals(token, SgomInfoManager.getTokenResult(app));

        Map<String, String> params = Collections.singletonMap("k", "v");
        // The params map enters the hash through its toString, here "{k=v}".
        assertEquals(hash(app.getPackageName() + "|7|{k=v}"), SgomInfoManager.updateSgomInfo(7, params));
        assertEquals("mpaas", SgomInfoManager.getSecChannel());
        assertEquals("stand-in-1.0", SgomInfoManager.getDeepSecVersion());

        SgomInfoManager.initMFP(app);
        assertEquals(hash("YOUR_MPAAS_APP_ID|default|自定义|https://mgw.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm|"
                + app.getPackageName()), SgomInfoManager.getMfpToken());
        assertEquals("stand-in-1.0", SgomInfoManager.getMfpVersion());
    }

    @Test
    public void riskInfoWaitsForSimpleFlagsDetect() {
        SgomInfoManager.initEnv();
        SgomInfoManager.setSimpleFlagsDetect(false);
        // Until simple-flags detection is enabled, risk info is the empty string; null params then
        // hash as "null".
        assertEquals("", SgomInfoManager.updateSgomInfo(7, null));
        SgomInfoManager.setSimpleFlagsDetect(true);
        assertEquals(hash(app.getPackageName() + "|7|null"), SgomInfoManager.updateSgomInfo(7, null));
    }
}
