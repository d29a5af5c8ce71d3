// Stand-in for the app's own validation and analytics services, on loopback.
// On its own: java stubs/server/AppServicesServer.java PORT; tests start it in-process on a free port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServicesServer {
    private final HttpServer server;
    private final Set<String> validatedTokens = new HashSet<>();
    private final List<String> events = new ArrayList<>();

    public AppServicesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/validation", this::validate);
        server.createContext("/analytics", this::analytics);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AppServicesServer server = new AppServicesServer(Integer.parseInt(args[0]));
        System.out.println("validationEndpoint " + server.url("/validation"));
        System.out.println("analyticsEndpoint " + server.url("/analytics"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Each analytics event received, as printed: its eventType, userId and Authorization header. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    /** {transactionId, token, productId}: each token is accepted once. */
    private synchronized void validate(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String token = field(body, "token");
        String answer;
        if (field(body, "transactionId") == null || token == null) {
            answer = "{\"error\":true,\"message\":\"MISSING_TRANSACTION_OR_TOKEN\"}";
        } else if (!validatedTokens.add(token)) {
            answer = "{\"error\":true,\"message\":\"TOKEN_IS_ALREADY_USED\"}";
        } else {
            answer = "{\"error\":false}";
        }
        System.out.println("validation " + body + " -> " + answer);
        respond(exchange, answer);
    }

    private synchronized void analytics(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        String event = "eventType=" + field(body, "eventType") + " userId=" + field(body, "userId")
                + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization");
        events.add(event);
        System.out.println("analytics " + event);
        respond(exchange, "{}");
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object, or null where it is missing or empty. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    private static void respond(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
