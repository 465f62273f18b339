/*
 * Stand-in for the verification server (outside this SDK): a JDK HTTP server on 127.0.0.1.
 * It keeps the sessions registered to it and answers POST /zimInit for them, stores the records
 * of POST /log and serves a session's "files" (base64) at GET /files/<name>. POST /ocr reads
 * the card in a posted image: the session's identity (front side) and the card's box.
 * A session: {"protocol": <ProtocolContent JSON object>, "extParams": .., "wishConfig": ..,
 * "identity": {"name", "num"}, "files": {name: base64}}.
 */
package com.veldavan.face.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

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
        server.createContext("/ocr", handler(this::ocr));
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
                out = h.handle(ex, ex.getRequestBody().readAllBytes());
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

    /**
     * {"zimId","side","image": base64} -> {"retCode":"OK","ocrInfo":{name,num (front),cardLeft,
     * cardTop,cardWidth,cardHeight}}; Z6001 for an unknown session, Z6002 when no card is seen.
     */
    private byte[] ocr(HttpExchange ex, byte[] body) throws IOException {
        JSONObject req = JSON.parseObject(new String(body, UTF_8));
        JSONObject session = sessions.get(String.valueOf(req.getString("zimId")));
        JSONObject res = new JSONObject(true);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(req.getString("image"))));
        Rectangle box = image == null ? null : cardBox(image);
        if (session == null) {
            res.put("retCode", "Z6001");
            res.put("retMsg", "unknown session");
        } else if (box == null) {
            res.put("retCode", "Z6002");
            res.put("retMsg", "no card in the image");
        } else {
            JSONObject info = new JSONObject(true);
            JSONObject identity = session.getJSONObject("identity");
            if (identity != null && "front".equals(req.getString("side"))) {
                info.putAll(identity);
            }
            info.put("cardLeft", String.valueOf(box.x));
            info.put("cardTop", String.valueOf(box.y));
            info.put("cardWidth", String.valueOf(box.width));
            info.put("cardHeight", String.valueOf(box.height));
            res.put("retCode", "OK");
            res.put("ocrInfo", info);
        }
        return res.toJSONString().getBytes(UTF_8);
    }

    /**
     * The bounding box of the pixels that differ from the top-left (border) colour by more than 48
     * in a channel, JPEG noise being less; null when there are none.
     */
    static Rectangle cardBox(BufferedImage image) {
        int border = image.getRGB(0, 0), left = Integer.MAX_VALUE, top = left, right = -1, bottom = -1;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                for (int shift = 0; shift <= 16; shift += 8) {
                    if (Math.abs((p >> shift & 0xFF) - (border >> shift & 0xFF)) > 48) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        return right < 0 ? null : new Rectangle(left, top, right - left + 1, bottom - top + 1);
    }
}
