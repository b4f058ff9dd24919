/*
 * Client of the licence server: post sends a JSON body to the base URL plus the endpoint name and
 * returns the HTTP status in pos and the parsed reply object in text. A failed connection gives
 * status 0, and a reply that is not a JSON object gives an empty map.
 */
package app.calc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiClient {

    public final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public JsonCodec post(String endpoint, Map<String, Object> body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/" + endpoint).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JsonCodec.toJson(new LinkedHashMap<>(body)).getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
            }
            Object reply;
            try {
                reply = JsonCodec.fromJson(buf.toString("UTF-8"));
            } catch (RuntimeException e) {
                reply = null;
            }
            return new JsonCodec(status, reply instanceof Map ? reply : new LinkedHashMap<String, Object>());
        } catch (IOException e) {
            return new JsonCodec(0, new LinkedHashMap<String, Object>());
        }
    }
}
