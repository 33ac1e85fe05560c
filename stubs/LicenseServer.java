/*
 * Stand-in for the licence server (not the real one): serves POST /verify.php on 127.0.0.1,
 * prints the key it was sent (form field or JSON member "license") and always refuses it with
 * {"status":"invalid"}. It accepts no key, ever.
 *
 * Run: java stubs/LicenseServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServer {
    private static final Pattern JSON_LICENSE = Pattern.compile("\"license\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/verify.php", LicenseServer::verify);
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port + " (refuses every key)");
    }

    private static void verify(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Key received: " + readKey(body) + " -> refused");
        byte[] answer = "{\"status\":\"invalid\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String readKey(String body) {
        Matcher json = JSON_LICENSE.matcher(body);
        if (json.find()) {
            return json.group(1);
        }
        for (String field : body.split("&")) {
            if (field.startsWith("license=")) {
                return URLDecoder.decode(field.substring("license=".length()), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
