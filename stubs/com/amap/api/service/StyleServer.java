// Stand-in for the style service: a small HTTP server on 127.0.0.1 answering /v3/mapstyle/abroad with
// the style <styleId>.json from its folder, as md5 and base64 of its GZIP.
package com.amap.api.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class StyleServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;

    public StyleServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v3/mapstyle/abroad", this::answer);
        server.start();
    }

    /** Scheme, host and port, for the requests' setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String styleId = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("styleId")) {
                styleId = URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        JSONObject answer = new JSONObject();
        try {
            File style = styleId == null ? null : new File(folder, styleId + ".json");
            if (style != null && style.isFile()) {
                byte[] json = Files.readAllBytes(style.toPath());
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(json);
                }
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(json)) {
                    md5.append(String.format("%02x", b));
                }
                answer.put("infocode", "10000").put("info", "OK").put("status", "1")
                        .put("md5", md5.toString()).put("content", Base64.getEncoder().encodeToString(zipped.toByteArray()));
            } else {
                answer.put("infocode", "20800").put("info", "STYLE_NOT_FOUND").put("status", "0");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
