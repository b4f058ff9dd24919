/*
 * Stand-in for the update server, which is outside code and not part of the app. POST /check
 * answers from its own data: a release one version code above the caller's, with the size and
 * SHA-256 of its release file, in claims signed with an Ed25519 key that the stand-in makes at
 * start (keysSetting() gives the com.vellevo.update.KEYS value that trusts it). GET /release.apk
 * serves the file and honours "Range: bytes=N-" with 206, so a download can resume. POST /report
 * is accepted. Run on this machine with
 * `java stubs/server/UpdateServer.java [release-file]`; it listens on 127.0.0.1:8572, where the
 * manifest's com.vellevo.update.URL points, and prints the KEYS value.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    public final HttpServer http;
    public final KeyPair keys;
    /** The release described by /check; served stays equal to it unless changed. */
    public volatile byte[] release;
    public volatile byte[] served;

    public UpdateServer(int port, byte[] release) throws IOException, GeneralSecurityException {
        this.release = release;
        this.served = release;
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/check", this::check);
        http.createContext("/report", exchange -> {
            exchange.getRequestBody().readAllBytes();
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        });
        http.createContext("/release.apk", this::download);
        http.start();
    }

    /** The meta-data value com.vellevo.update.KEYS that trusts this stand-in's key. */
    public String keysSetting() {
        byte[] encoded = keys.getPublic().getEncoded();
        return "stub:" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
    }

    void check(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            byte[] file = release;
            String claims = "{\"kid\":\"stub\",\"v\":1,\"typ\":\"update\",\"line\":" + field(request, "line")
                    + ",\"install\":" + field(request, "install_id") + ",\"n\":" + field(request, "nonce")
                    + ",\"status\":\"available\",\"release\":{\"code\":"
                    + (Long.parseLong(field(request, "version_code").replace("\"", "")) + 1) + ",\"size\":" + file.length
                    + ",\"sha256\":\"" + hex(MessageDigest.getInstance("SHA-256").digest(file)) + "\"}}";
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String body = b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(keys.getPrivate());
            signer.update(body.getBytes(StandardCharsets.US_ASCII));
            String answer = body + "." + b64.encodeToString(signer.sign());
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/release.apk";
            send(exchange, 200, ("{\"answer\":\"" + answer + "\",\"download_url\":\"" + url + "\"}")
                    .getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    void download(HttpExchange exchange) throws IOException {
        byte[] file = served;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.matches() && Integer.parseInt(m.group(1)) < file.length) {
            int from = Integer.parseInt(m.group(1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
            send(exchange, 206, Arrays.copyOfRange(file, from, file.length), "application/octet-stream");
        } else {
            send(exchange, 200, file, "application/octet-stream");
        }
    }

    /** The raw JSON value of a top-level string or number field of the request. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"(?:[^\"\\\\]|\\\\.)*\"|-?\\d+)").matcher(json);
        if (!m.find()) throw new IllegalArgumentException(name);
        return m.group(1);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] release = args.length > 0 ? Files.readAllBytes(Paths.get(args[0]))
                : "release from the update server stand-in\n".repeat(4096).getBytes(StandardCharsets.UTF_8);
        UpdateServer server = new UpdateServer(8572, release);
        System.out.println("Update server stand-in on http://127.0.0.1:8572; com.vellevo.update.KEYS=" + server.keysSetting());
    }
}
