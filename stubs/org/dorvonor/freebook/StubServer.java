/*
 * Serves a system-chosen loopback port: hosts in down get 404, the tracker path stores its decoded
 * query in feedback and answers c 1 only for empty or missing content, and other paths read the
 * file under stubs/www or get 404.
 */
package org.dorvonor.freebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for every server of the app, which can't be had here. On a free loopback port, GET
 * /<host>/<path> serves stubs/www/<host>/<path>; the feedback tracker keeps what it is sent.
 */
public class StubServer {

    private static final String TRACKER = "/tracker.example/tracker/index.php/mail";

    private final HttpServer server;
    /** The tracker's messages, decoded. */
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<Map<String, String>>();
    /** Hosts that answer 404 to every request, as if down. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File("stubs/www" + path);
        int status = 200;
        byte[] body;
        if (down.contains(path.split("/")[1])) {
            status = 404;
            body = "down".getBytes();
        } else if (path.equals(TRACKER)) {
            Map<String, String> message = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                message.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            feedback.add(message);
            String content = message.get("content");
            body = ("{\"c\":" + (content == null || content.isEmpty() ? 1 : 0) + "}").getBytes();
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = "not found".getBytes();
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
