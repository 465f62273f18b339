/*
 * Drives BizRequestProxy.zimInit against a local VerifyServer. It checks the three ways the
 * callback can answer, the switch to a backup URL when the main URL fails, and that
 * RecordService.flush delivers records to the server's log. Callback answers land in a blocking
 * queue so the test thread can wait for the proxy's asynchronous reply. Each answer is a string
 * array whose first entry names the path taken: ok, server or error.
 */
package com.veldavan.face.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.AndroidClientConfig;
import com.veldavan.face.config.Protocol;
import com.veldavan.face.log.RecordLevel;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.network.model.NetworkEnv;
import com.veldavan.face.stub.VerifyServer;
import com.veldavan.face.utils.ClientConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import baseverify.VerifySteps;
import baseverify.ZimInitCallback;

@RunWith(RobolectricTestRunner.class)
public class BizRequestProxyTest {
    private VerifyServer server;
    /**
     * Each zimInit call takes its one answer off the queue before the next call is made, so a
     * small capacity is enough.
     */
    private final BlockingQueue<String[]> answers = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() {
        // The static config is cleared first so settings made by an earlier test, such as its
        // network environment, are not reused.
        ToygerConfig.sConfig = null;
        server = new VerifyServer().start();
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv(server.url()));
        // Only zim-1 gets an answer: the protocol goes back as a nested object and extParams as a
        // JSON string.
        server.register("zim-1", new JSONObject().fluentPut("protocol",
                new JSONObject().fluentPut("token", "t1").fluentPut("androidClientConfig", new JSONObject())).fluentPut("extParams", "{\"a\":1}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String[] zimInit(String zimId) throws InterruptedException {
        // zimInitParams puts the callback into the map under "callback", from where it is handed
        // to the proxy as an APICallback.
        Map<String, Object> params = VerifySteps.zimInitParams(zimId, "{}", new ZimInitCallback() {
            @Override
            public void onSuccess(String protocolJson, String extParams, String wishJson) {
                answers.add(new String[]{"ok", protocolJson, extParams, wishJson});
            }

            @Override
            public void onServerError(String code, String msg) {
                answers.add(new String[]{"server", code});
            }

            @Override
            public void onError(String code, String msg) {
                answers.add(new String[]{"error", code});
            }
        });
        BizRequestProxy.getInstance().zimInit(params, (APICallback) params.get("callback"));
        // Waits up to ten seconds; a null result means no callback method fired in time, and the
        // caller's indexing or join then throws.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void zimInitAnswersEachWay() throws Exception {
        String[] ok = zimInit("zim-1");
        assertEquals("ok", ok[0]);
        // The protocol JSON carries the raw content text, which must be parsed again to fill
        // protocolContent before the token can be read.
        Protocol protocol = JSON.parseObject(ok[1], Protocol.class);
        protocol.parse(protocol.content);
        assertEquals("t1", protocol.protocolContent.token);
        assertEquals("{\"a\":1}", ok[2]);
        assertEquals(null, ok[3]);

        // zim-2 was never registered, and the test expects the server-error path with code Z1001.
        assertEquals("server Z1001", String.join(" ", zimInit("zim-2")));
        // With the server stopped the request itself fails, which must come back on the onError
        // path as Z1011.
        server.stop();
        assertEquals("error Z1011", String.join(" ", zimInit("zim-1")));
    }

    @Test
    public void failedRequestFallsBackToBackupUrl() throws Exception {
        // Port 1 on localhost gives a main URL that fails. The backup URL in the client ext params
        // points at the running server, so an ok answer shows the request went there.
        ToygerConfig.getInstance().setNetworkEnv(new NetworkEnv("http://127.0.0.1:1"));
        AndroidClientConfig config = new AndroidClientConfig();
        config.clientExtParamStr = "{\"NEED_BACKUP_URL\":true,\"BACKUP_URL\":\"" + server.url() + "\"}";
        ClientConfigUtil.setNeedBackupUrl(config);
        assertEquals("ok", zimInit("zim-1")[0]);
    }

    @Test
    public void flushSendsRecordsToLog() throws Exception {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "flushProbe", "k", "v");
        RecordService.getInstance().flush();
        // Polls up to 100 times at 20 ms, about two seconds, for the flush to reach the server.
        for (int i = 0; i < 100 && server.logs().isEmpty(); i++) {
            Thread.sleep(20);
        }
        boolean found = false;
        for (JSONObject record : server.logs()) {
            // Other records may arrive as well, so one record with the probe event and k = v is
            // enough.
            found |= "flushProbe".equals(record.getString("event")) && "v".equals(record.getString("k"));
        }
        assertTrue(found);
    }
}
