// Stand-in for the SelraLia push server, a small working replacement that keeps everything in
// memory. Run it as `java stubs/server/eu/selralia/server/SelraLiaServer.java PORT`, or create
// one from a test with port 0 and read getPort().
package eu.selralia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SelraLiaServer {
    /** What the server holds for one project token. */
    private static class Project {
        final Map<String, Map<String, String>> devices = new TreeMap<>();
        final Map<String, String> debugDevices = new TreeMap<>();
        final Map<String, TreeSet<String>> received = new TreeMap<>();
        final Map<String, TreeSet<String>> read = new TreeMap<>();
    }

    private final Map<String, Project> projects = new HashMap<>();
    private final HttpServer http;

    public SelraLiaServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One line for each device, debug device and device's received and read message ids. */
    public synchronized String devices(String projectToken) {
        Project p = projects.getOrDefault(projectToken, new Project());
        StringBuilder out = new StringBuilder();
        p.devices.forEach((id, fields) -> out.append("device ").append(id).append(' ').append(fields).append('\n'));
        p.debugDevices.forEach((id, name) -> out.append("debug ").append(id).append(' ').append(name).append('\n'));
        p.received.forEach((id, ids) -> out.append("received ").append(id).append(' ').append(ids).append('\n'));
        p.read.forEach((id, ids) -> out.append("read ").append(id).append(' ').append(ids).append('\n'));
        return out.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        boolean post = exchange.getRequestMethod().equals("POST");
        Map<String, String> fields = parse(post ? new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        String token = fields.remove("projectToken");
        String deviceId = fields.remove("deviceId");
        String messageId = fields.get("messageId");
        int status = 200;
        String body = "OK";
        if (!post && method.equals("devices")) {
            body = devices(token);
        } else if (!post) {
            status = 405;
        } else if (token == null || deviceId == null || (method.startsWith("setMessage") && messageId == null)) {
            status = 400;
        } else {
            Project p = projects.computeIfAbsent(token, t -> new Project());
            switch (method) {
                case "addDeviceProject": p.devices.put(deviceId, new TreeMap<>(fields)); break;
                case "removeDeviceProject": p.devices.remove(deviceId); break;
                case "addDeviceDebug": p.debugDevices.put(deviceId, fields.get("applicationName")); break;
                case "removeDeviceDebug": p.debugDevices.remove(deviceId); break;
                case "setMessageReceived": p.received.computeIfAbsent(deviceId, d -> new TreeSet<>()).add(messageId); break;
                case "setMessageRead": p.read.computeIfAbsent(deviceId, d -> new TreeSet<>()).add(messageId); break;
                default: status = 404;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        SelraLiaServer server = new SelraLiaServer(Integer.parseInt(args[0]));
        System.out.println("SelraLia stand-in server on http://localhost:" + server.getPort() + "/");
    }
}
