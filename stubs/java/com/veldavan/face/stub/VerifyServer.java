/*
 * Stand-in for the verification server (outside this SDK): a JDK HTTP server on 127.0.0.1.
 * It keeps the sessions registered to it and answers POST /zimInit for them, stores the records
 * of POST /log and serves a session's "files" (base64) at GET /files/<name>.
 * A session: {"protocol": <ProtocolContent JSON object>, "extParams": .., "wishConfig": ..,
 * "identity": {"name", "num"}, "files": {name: base64}}.
 */
package com.veldavan.face.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VerifyServer {
    private HttpServer server;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    public VerifyServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/zimInit", handler(this::zimInit));
        server.createContext("/log", handler(this::log));
        server.createContext("/files/", handler(this::file));
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void register(String zimId, JSONObject session) {
        sessions.put(zimId, session);
    }

    public List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    interface Handler {
        byte[] handle(HttpExchange ex, byte[] body) throws IOException;
    }

    private HttpHandler handler(Handler h) {
        return ex -> {
            byte[] out;
            try {
                out = h.handle(ex, read(ex.getRequestBody()));
            } catch (Exception e) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
            ex.close();
        };
    }

    private byte[] zimInit(HttpExchange ex, byte[] body) {
        JSONObject req = JSON.parseObject(new String(body, UTF_8));
        JSONObject session = sessions.get(String.valueOf(req.getString("zimId")));
        JSONObject res = new JSONObject(true);
        if (session == null) {
            res.put("retCode", "Z1001");
            res.put("retMsg", "unknown zimId");
        } else {
            JSONObject protocol = new JSONObject();
            protocol.put("content", asString(session.get("protocol")));
            res.put("retCode", "OK");
            res.put("protocol", protocol.toJSONString());
            res.put("extParams", asString(session.get("extParams")));
            res.put("wishConfig", asString(session.get("wishConfig")));
        }
        return res.toJSONString().getBytes(UTF_8);
    }

    private static String asString(Object o) {
        return o == null || o instanceof String ? (String) o : JSON.toJSONString(o);
    }

    private byte[] log(HttpExchange ex, byte[] body) {
        JSONObject req = JSON.parseObject(new String(body, UTF_8));
        for (Object record : req.getJSONArray("records")) {
            logs.add((JSONObject) record);
        }
        return "{\"retCode\":\"OK\"}".getBytes(UTF_8);
    }

    private byte[] file(HttpExchange ex, byte[] body) {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        for (JSONObject session : sessions.values()) {
            JSONObject files = session.getJSONObject("files");
            if (files != null && files.containsKey(name)) {
                return Base64.getDecoder().decode(files.getString(name));
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
