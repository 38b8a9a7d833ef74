/*
 * Stand-in for the school portal (BuildConfig.API_BASE), which commands the students' devices and
 * cannot be had here. A plain JDK-only server that keeps its state in memory and works out each
 * answer from what it was sent, as CmApiClient reads it.
 *
 * Run: java stubs/PortalStub.java PORT [HEARTBEAT_INTERVAL_SECONDS]   (interval 15 by default)
 * Teacher: GET /console lists the clients; POST /console/stop with client_id queues stop_presence.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub {
    static final class Client {
        String name = "";
        String status = "new";
        String lastSeen = "never";
        boolean goingOffline;
        String unlockCode;
        final Queue<String> commands = new ArrayDeque<>();
    }

    static final Map<String, Client> clients = new LinkedHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int interval = 15;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) interval = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PortalStub::handle);
        server.start();
        System.out.println("Stand-in portal on http://127.0.0.1:" + port + "/console");
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> in = post && body.trim().startsWith("{") ? json(body) : form(body);
        Client c = clients.get(in.getOrDefault("client_id", ""));
        if (post && path.equals("/api/authenticate-client")) {
            String id = in.getOrDefault("client_id", "");
            if (id.isEmpty()) {
                reply(ex, 400, "{\"success\":false,\"message\":\"client_id is required\"}");
                return;
            }
            c = clients.computeIfAbsent(id, k -> new Client());
            if (c.unlockCode == null) c.unlockCode = String.format("%06d", random.nextInt(1_000_000));
            c.name = in.getOrDefault("device_name", c.name);
            c.status = "authenticated";
            c.lastSeen = Instant.now().toString();
            reply(ex, 200, "{\"success\":true,\"client_id\":" + quote(id) + ",\"unlock_code\":"
                    + quote(c.unlockCode) + ",\"config\":{\"heartbeat_interval\":" + interval + "}}");
        } else if (post && path.equals("/api/heartbeat")) {
            if (c == null) {
                reply(ex, 404, "{\"success\":false,\"message\":\"Unknown client, authenticate first\"}");
                return;
            }
            c.status = in.getOrDefault("status", "online");
            c.goingOffline = "true".equals(in.get("going_offline"));
            c.lastSeen = Instant.now().toString();
            StringBuilder commands = new StringBuilder();
            for (String cmd; (cmd = c.commands.poll()) != null; ) {
                commands.append(commands.length() == 0 ? "" : ",")
                        .append("{\"command\":").append(quote(cmd)).append('}');
            }
            reply(ex, 200, "{\"success\":true,\"unlock_code\":" + quote(c.unlockCode)
                    + ",\"commands\":[" + commands + "]}");
        } else if (post && path.equals("/api/android/validate-unlock")) {
            if (c == null || !c.unlockCode.equals(in.getOrDefault("code", ""))) {
                reply(ex, 403, "{\"success\":false,\"message\":\"Wrong unlock code\"}");
                return;
            }
            reply(ex, 200, "{\"success\":true}");
        } else if (post && path.equals("/console/stop")) {
            if (c == null) {
                reply(ex, 404, "Unknown client\n");
                return;
            }
            c.commands.add("stop_presence");
            reply(ex, 200, "stop_presence queued for " + in.get("client_id") + "\n");
        } else if (!post && path.equals("/console")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Console</h1><table border=1>"
                    + "<tr><th>Client</th><th>Name</th><th>Status</th><th>Last seen</th><th>Unlock code</th></tr>\n");
            for (Map.Entry<String, Client> e : clients.entrySet()) {
                Client k = e.getValue();
                page.append("<tr><td>").append(e.getKey()).append("</td><td>").append(k.name)
                        .append("</td><td>").append(k.status).append(k.goingOffline ? " (going offline)" : "")
                        .append("</td><td>").append(k.lastSeen).append("</td><td>").append(k.unlockCode)
                        .append("</td></tr>\n");
            }
            reply(ex, 200, page.append("</table></body></html>\n").toString());
        } else {
            reply(ex, 404, "{\"success\":false,\"message\":\"Not found\"}");
        }
    }

    /** The top-level string, number and boolean fields of a JSON object. */
    static Map<String, String> json(String body) {
        Map<String, String> out = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)")
                .matcher(body);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            out.put(m.group(1), value);
        }
        return out;
    }

    static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
            }
        }
        return out;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{")
                ? "application/json" : body.startsWith("<") ? "text/html" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
