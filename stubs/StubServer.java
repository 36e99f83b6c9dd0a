// Stand-in for the two outside servers the worker talks to: Auth0's token endpoint
// (client-credentials grant) and the API that takes the XML. Not part of the worker.
// Start: java stubs/StubServer.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.equals("POST /oauth/token")) {
                token(ex, new String(body, StandardCharsets.UTF_8));
            } else if (route.equals("POST /xml")) {
                xml(ex, body, dir);
            } else {
                reply(ex, 404, "", "text/plain");
            }
        });
        server.start();
        System.out.println("Stub server on http://localhost:" + args[0] + ", writing to " + dir);
    }

    private static void token(HttpExchange ex, String json) throws IOException {
        // Any non-empty client_id, client_secret and audience pass here, unlike Auth0, which
        // checks them against a registered application and API.
        if (!"client_credentials".equals(field(json, "grant_type")) || field(json, "client_id").isEmpty()
                || field(json, "client_secret").isEmpty() || field(json, "audience").isEmpty()) {
            reply(ex, 401, "{\"error\":\"access_denied\"}", "application/json");
            return;
        }
        // The token is a random UUID where Auth0 issues a signed JWT, and it stays valid until
        // restart despite expires_in.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":86400}",
                "application/json");
    }

    private static void xml(HttpExchange ex, byte[] body, Path dir) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(ex, 401, "invalid token", "text/plain");
            return;
        }
        Path file = Files.write(Files.createTempFile(dir, "received-", ".xml"), body);
        reply(ex, 200, "stored as " + file.getFileName(), "text/plain");
    }

    /** The string value of a top-level JSON field, or "" when it is absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void reply(HttpExchange ex, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
    }
}
