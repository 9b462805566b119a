// Stand-in for the tracker's server, an attribution service that is not rebuilt here. It listens on
// loopback, records and prints each payload, and answers attribution requests from what it received.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each /track body must be a JSON array of objects, added in order to the shared received list;
 * /attribution collects the action of every received payload whose kochava_app_id and
 * kochava_device_id both match the request's, labelling "organic" if any matched, else "unknown".
 * Unparsable bodies or a missing id give status 400 with the exception text.
 */
public class AttributionServer {
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final HttpServer server;

    /** Listens on the given loopback port, 0 for any free one. */
    public AttributionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/track", this::track);
        server.createContext("/attribution", this::attribution);
        server.start();
    }

    /** The base URL that the tracker's host setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void track(HttpExchange exchange) throws IOException {
        try {
            JSONArray payloads = new JSONArray(read(exchange));
            for (int i = 0; i < payloads.length(); i++) {
                System.out.println("server received: " + payloads.get(i));
                received.add(payloads.getJSONObject(i));
            }
            answer(exchange, 200, "{}");
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e));
        }
    }

    /** Attribution for an app and device: what the server has received from them. */
    private void attribution(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange));
            String app = request.getString("kochava_app_id");
            String device = request.getString("kochava_device_id");
            JSONArray actions = new JSONArray();
            synchronized (received) {
                for (JSONObject payload : received) {
                    if (app.equals(payload.optString("kochava_app_id")) && device.equals(payload.optString("kochava_device_id"))) {
                        actions.put(payload.optString("action"));
                    }
                }
            }
            JSONObject data = new JSONObject().put("kochava_app_id", app).put("kochava_device_id", device)
                .put("attribution", actions.length() > 0 ? "organic" : "unknown").put("actions", actions);
            answer(exchange, 200, data.toString());
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e));
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
