/*
 * Tests where MultiLangUtils takes its text from, in this order: the customer's guide config, then
 * a downloaded language pack, then the app's string resource. The test first checks the resource
 * fallback and the guide-config override. It then serves a pack from a local VerifyServer, names
 * it in the client protocol and waits for versionCheckAndDownload to load it. After that, guide
 * text still comes from the guide config, while plain and doc text come from the pack.
 */
package com.veldavan.face.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.stub.VerifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MultiLangUtilsTest {
    @Test
    public void textComesFromGuideConfigThenPackThenResource() throws Exception {
        ToygerConfig.sConfig = null;
        Application app = RuntimeEnvironment.getApplication();
        ToygerConfig config = ToygerConfig.getInstance().setContext(app).setCustomerLan("en");
        // With no guide config and no pack, the resource's own text is returned.
        assertEquals("OK", MultiLangUtils.getGuideLanguageValue(android.R.string.ok, "probeOk"));
        // Id -1 with no other source gives an empty string, which the polling loop below relies
        // on.
        assertEquals("", MultiLangUtils.getGuideLanguageValue(-1, "probeOk"));
        config.setJsonCustomGuideConfig(new JSONObject().fluentPut("probeOk", "Fine"));
        assertEquals("Fine", MultiLangUtils.getGuideLanguageValue(android.R.string.ok, "probeOk"));

        VerifyServer server = new VerifyServer().start();
        try {
            String pack = "{\"en\":{\"probeOk\":\"Go\",\"probeNo\":\"Stop\"}}";
            server.register("z", new JSONObject().fluentPut("files", new JSONObject()
                    .fluentPut("lang.json", Base64.getEncoder().encodeToString(pack.getBytes(StandardCharsets.UTF_8)))));
            config.setNetworkEnv(new NetworkEnv(server.url()));
            config.setAndroidClientProtocol(JSON.parseObject("{\"protocolContent\":{\"androidClientConfig\":{\"clientExtParamStr\":"
                    + "\"{\\\"LANGUAGE_PACK\\\":\\\"lang.json\\\",\\\"LANGUAGE_VERSION\\\":2}\"}}}", com.veldavan.face.config.Protocol.class));
            MultiLangUtils.versionCheckAndDownload(app);
            // Up to 100 rounds of 20 ms (about two seconds) for the pack to load; probeNo exists
            // only in the pack, so an empty result means it has not arrived yet.
            for (int i = 0; i < 100 && MultiLangUtils.getLanguageValue(-1, "probeNo").isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals("Stop", MultiLangUtils.getLanguageValue(android.R.string.cancel, "probeNo"));
            // The guide config still takes precedence over the pack for guide text.
            assertEquals("Fine", MultiLangUtils.getGuideLanguageValue(android.R.string.ok, "probeOk"));
            // Doc text has no guide-config step, so the pack's value is returned.
            assertEquals("Go", MultiLangUtils.getDocLanguageValue(app, android.R.string.ok, "probeOk"));
        } finally {
            server.stop();
        }
    }
}
