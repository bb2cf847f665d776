package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the motion-share server, which can't be had. Runs set the JVM's http.proxyHost and
 * http.proxyPort to it, so every plain-http request the app makes to another host arrives here
 * with its whole URL: POST .../api.php?api=create_motion stores a motion, GET .../motion_raw/N
 * serves it, and everything else gets 404, so no request leaves the machine.
 */
public class ShareServerStub {
    private static final Pattern RAW = Pattern.compile(".*/motion_raw/(\\d+)$");

    private final HttpServer server;
    public final Map<Integer, String> motions = new ConcurrentHashMap<>();
    private int nextMid = 1;

    public ShareServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's plain-http proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int code = 200;
        String answer;
        Matcher raw = RAW.matcher(path);
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/api.php")
                && "api=create_motion".equals(query)) {
            answer = create(read(exchange.getRequestBody()));
        } else if ("GET".equals(exchange.getRequestMethod()) && raw.matches()
                && motions.containsKey(Integer.parseInt(raw.group(1)))) {
            answer = motions.get(Integer.parseInt(raw.group(1)));
        } else {
            code = 404;
            answer = "not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A motion needs at least one frame; anything else is refused. */
    private synchronized String create(String body) {
        try {
            JSONObject motion = new JSONObject(body);
            if (motion.getJSONArray("motion").length() > 0) {
                int mid = nextMid++;
                motions.put(mid, body);
                return new JSONObject().put("create_motion", "success").put("mid", mid).toString();
            }
        } catch (Exception ex) {
            // not a motion
        }
        return "{\"create_motion\":\"fail\"}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
