/*
 * Stand-in for the licence server, which is outside code: it is not part of the app and answers
 * every request (activate, check, deactivate) with a refusal, status 403, in the form that
 * app.calc.ApiClient and LicenseManager.fromReply read: {"error": ..., "message": {"ar", "en"}}.
 * It grants nothing. Run on this machine with `java stubs/server/LicenceServer.java`; it listens
 * on 127.0.0.1:8571, where the manifest's com.vellevo.licensing.URL points.
 */
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    public static final String REFUSAL = "{\"error\":\"refused\",\"message\":{"
            + "\"ar\":\"خادم التراخيص رفض الطلب.\",\"en\":\"The licence server refused the request.\"}}";

    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8571);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + http.getAddress().getPort()
                + ", refusing every request");
    }
}
