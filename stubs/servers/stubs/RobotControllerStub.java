package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the robot's controller (a device): a small HTTP server on 127.0.0.1 that answers
 * the GETs the app sends and keeps the robot's state: 17 servo angles, the last program number
 * and the EEPROM offsets. The app reaches it through its own setting, the saved robot URL.
 */
public class RobotControllerStub {
    public static final int SERVOS = 17;
    /** The head is driven through GPIO 12. */
    public static final int HEAD_GPIO = 12;

    private final HttpServer server;
    public final int[] servos = new int[SERVOS];
    public final int[] eeprom = new int[18];
    public volatile int lastProgram = -1;
    /** Each request the robot understood, as path?query, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public RobotControllerStub() throws IOException {
        Arrays.fill(servos, 135);
        for (int i = 0; i < eeprom.length; i++) {
            eeprom[i] = (i % 5) - 2;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String eepromText() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < eeprom.length; i++) {
            out.append(i == 0 ? "" : ",").append(eeprom[i]);
        }
        return out.toString();
    }

    private static Map<String, Integer> query(String raw) {
        Map<String, Integer> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    values.put(kv[0], Integer.parseInt(kv[1]));
                }
            }
        }
        return values;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String answer;
        try {
            answer = answer(path, query(rawQuery));
        } catch (NumberFormatException ex) {
            answer = null;
        }
        if (answer != null) {
            requests.add(rawQuery == null ? path : path + "?" + rawQuery);
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, Integer> q) {
        switch (path) {
            case "/eeprom":
                return eepromText();
            case "/save":
                if (!q.containsKey("key") || !q.containsKey("value") || q.get("key") >= eeprom.length) return null;
                eeprom[q.get("key")] = q.get("value");
                return "OK";
            case "/controller":
                if (q.containsKey("pm")) {
                    lastProgram = q.get("pm");
                } else if (q.containsKey("servo") && q.containsKey("value") && q.get("servo") < SERVOS) {
                    servos[q.get("servo")] = q.get("value");
                } else if (q.containsKey("gpid") && q.containsKey("value") && q.get("gpid") == HEAD_GPIO) {
                    servos[SERVOS - 1] = q.get("value");
                } else {
                    return null;
                }
                return "OK";
            case "/online":
                if (!q.containsKey("t1")) return null;
                for (int i = 0; i < SERVOS; i++) {
                    Integer angle = q.get("m" + i);
                    if (angle == null) return null;
                    if (angle != -1) servos[i] = angle;
                }
                return "OK";
            default:
                return null;
        }
    }
}
