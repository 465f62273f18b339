/*
 * Robolectric tests of the ToygerConfig singleton covering result messages, custom UI config, meta
 * info, protocol switches, device tokens, and how results reach the host. setUp replaces the
 * singleton with a fresh instance. It also installs a result callback that records each code and
 * the thread it ran on, which several tests inspect to check thread and count.
 */
package com.veldavan.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.alipay.zoloz.toyger.blob.FaceDataFrameInfo;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.ui.FaceBaseActivity;
import com.veldavan.face.verify.IVerifyResultCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ToygerConfigTest {
    private ToygerConfig config;
    private Application app;
    private final List<String> results = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing sConfig makes getInstance build a new instance, so no state leaks between
        // tests.
        ToygerConfig.sConfig = null;
        SgomInfoManager.release();
        config = ToygerConfig.getInstance();
        app = RuntimeEnvironment.getApplication();
        config.setResultCallBack(new IVerifyResultCallBack() {
            @Override
            public void sendResAndExit(String code, String message) {
                results.add(code);
                threads.add(Thread.currentThread());
            }
        });
    }

    static String hash(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static Protocol protocol(String content) {
        // The content string is wrapped into JSON, parsed by fastjson into a Protocol, and then
        // parse is called with that content.
        Protocol p = JSON.parseObject(JSON.toJSONString(new JSONObject().fluentPut("content", content)), Protocol.class);
        p.parse(p.content);
        return p;
    }

    @Test
    public void retMessagePrefersServerTextThenAsset() {
        config.setContext(app);
        config.addCodeMessage("Z1011", "server text");
        // Server text for the code after the "|" wins; Z1045 has none and falls back to the
        // bundled text, and an unknown code gives null.
        assertEquals("server text", config.getRetMessageSub("VerifyError|Z1011"));
        assertEquals("The app context is missing（Z1045)", config.getRetMessageSub("VerifyError|Z1045"));
        assertNull(config.getRetMessageSub("Z9999"));
    }

    @Test
    public void buildCustomUIConfigKeepsLastValidOne() {
        assertEquals("", config.buildCustomUIConfig(1, "{\"docConfig\":{\"alpha\":0.5}}"));
        assertEquals(0.5, config.getCustomUIConfig().getConfig().getJSONObject("docConfig").getDoubleValue("alpha"), 0);
        // Invalid JSON returns the parse error and leaves the previous valid config in place.
        String err = config.buildCustomUIConfig(1, "{not json");
        assertTrue(err, err.startsWith("invalid custom config"));
        assertTrue(config.getCustomUIConfig().getConfig().containsKey("docConfig"));
        assertEquals(0, config.getDefaultThemeColor());
    }

    @Test
    public void ekycMetaInfoCarriesDeviceToken() {
        config.setContext(app).setMetaInfo("{\"appVersion\":\"1\"}");
        // Before the verify kind is EKYC, the meta info comes back unchanged.
        assertEquals("{\"appVersion\":\"1\"}", config.getMetaInfo());
        config.setVerifyKind("EKYC");
        JSONObject meta = JSON.parseObject(config.getMetaInfo());
        assertEquals("1", meta.getString("appVersion"));
        // For EKYC, the original fields stay and the device token is added as apdidToken.
        assertEquals(hash("zorro|YOUR_APP_KEY|" + app.getPackageName()), meta.getString("apdidToken"));
    }

    @Test
    public void exitFromWorkerReachesHostOnMainThread() throws Exception {
        Thread worker = new Thread(() -> config.exitFlowVerify("Z1008", null));
        worker.start();
        worker.join();
        // Nothing reaches the host on the worker; the callback waits in the main looper until idle
        // runs it.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Z1008]", results.toString());
        // The recorded thread shows that delivery happened on the main thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        // resultCallBack is read when the post runs: a release() in between means no callback
        worker = new Thread(() -> config.exitFlowVerify("Z1000", null));
        worker.start();
        worker.join();
        config.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void missingContextFallsBackToTopActivityAndReportsZ1045Once() {
        // Building an activity lets getContext fall back to the top activity's application
        // context.
        Activity top = Robolectric.buildActivity(FaceBaseActivity.class).setup().get();
        assertSame(top.getApplicationContext(), config.getContext());
        config.context = null;
        config.getContext();
        // With the context cleared, getContext reports Z1045 to the host exactly once.
        assertEquals("[Z1045]", results.toString());
    }

    @Test
    public void protocolSwitches() {
        config.setAndroidClientProtocol(protocol("{\"token\":\"t0\",\"androidClientConfig\":{\"suitable\":{\"suitableType\":\"1\"},"
                + "\"coll\":{\"captureFrameLimit\":5,\"doVideoCapture\":true},\"sdkActionList\":[{\"actionName\":\"OCR\"}]},"
                + "\"docConfig\":{\"coll\":{\"opType\":\"NFC\"}}}"));
        // A suitableType of "1", video capture, an OCR action and an NFC opType each turn their
        // switch on; a frame limit of 5 reads back as 10, and the top-level token reaches
        // info_cache.
        assertEquals("1", config.getSuitableType());
        assertEquals(10, config.getCaptureFrameLimit());
        assertTrue(config.needVideoEvidence());
        assertTrue(config.isOcrEnabled());
        assertTrue(config.isNFCMode());
        assertEquals("t0", FaceDataFrameInfo.info_cache);

        // Here the token sits inside androidClientConfig and still reaches info_cache, and a limit
        // of 50 is kept as it is.
        config.setAndroidClientProtocol(protocol("{\"androidClientConfig\":{\"token\":\"t1\",\"coll\":{\"captureFrameLimit\":50}}}"));
        // A missing suitableType reads as "0", and missing OCR and NFC settings turn both off.
        assertEquals("0", config.getSuitableType());
        assertEquals(50, config.getCaptureFrameLimit());
        assertFalse(config.needVideoEvidence());
        // The client's own video switch turns video evidence on without any server config.
        config.setClientOpenVideo(true);
        assertTrue(config.needVideoEvidence());
        assertFalse(config.isOcrEnabled());
        assertFalse(config.isNFCMode());
        assertEquals("t1", FaceDataFrameInfo.info_cache);

        config.setAndroidClientProtocol(protocol("{\"androidClientConfig\":{\"coll\":{}}}"));
        // A coll without captureFrameLimit gives 30.
        assertEquals(30, config.getCaptureFrameLimit());
    }

    @Test
    public void yunDeviceTokenComesFromFingerprintLibrary() throws Exception {
        config.setContext(app);
        config.asyncYunDeviceToken();
        // The token arrives asynchronously, so the loop polls for up to 100 × 20 ms, about two
        // seconds.
        for (int i = 0; i < 100 && config.getYunDeviceToken() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(hash("YOUR_MPAAS_APP_ID|default|自定义|https://mgw.mpaas.cn-hangzhou.aliyuncs.com/mgw.htm|"
                + app.getPackageName()), config.getYunDeviceToken());
    }
}
