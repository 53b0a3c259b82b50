// Stand-in for the host map SDK: its HTTP request base. It POSTs getParams() to getURL() and hands the
// body to loadData. The system property SERVICE (a scheme and host, e.g. http://127.0.0.1:8080) takes
// the place of the URL's scheme and host; while it is unset no request leaves the machine.
package com.amap.api.mapcore.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public abstract class fu<T, V> {
    public static final String SERVICE = "amap.service.url";
    protected Context mContext;
    protected String url;

    public fu(Context context, String url) {
        this.mContext = context;
        this.url = url;
    }

    public abstract Map<String, String> getParams();

    public abstract String getURL();

    protected abstract V loadData(byte[] data) throws ft;

    public V getData() throws ft {
        String service = System.getProperty(SERVICE);
        if (service == null || service.isEmpty()) {
            throw new ft("http或socket连接失败 - ConnectionException");
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : getParams().entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(service + new URL(getURL()).getFile()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, n);
                }
            }
            return loadData(data.toByteArray());
        } catch (java.io.IOException e) {
            throw new ft("IO 操作异常 - IOException");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
