/*
 * Stand-in for the engagement SDK's backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 (the engagement_base_url setting) answering the endpoints the SDK calls. It keeps every
 * request it receives and answers from what it was given: the remote config a run or test sets,
 * the users it was asked to forget, the events of the batches it was sent, and the in-app
 * campaigns (meta, live and test payloads) a run or test gives it, keeping the stats and test
 * events it receives.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EngagementBackend {
    /** One request as the backend received it. */
    public static final class Received {
        public String path;
        public String query;
        public JsonObject body;
    }

    private static EngagementBackend running;

    public final List<Received> received = new ArrayList<>();
    /** What the config endpoint answers. */
    public JsonObject config = new JsonObject();
    /** The users forgotten, as app id / unique id. */
    public final List<String> forgottenUsers = new ArrayList<>();
    /** The events of every batch received, in order. */
    public final List<JsonObject> events = new ArrayList<>();
    /** What the in-app meta sync answers: the live campaigns, sync_interval, min_delay_btw_inapps. */
    public JsonObject inAppMeta = noCampaigns();
    /** The payloads of the live and the test campaigns, by campaign id. */
    public final Map<String, JsonObject> campaignPayloads = new HashMap<>();
    public final Map<String, JsonObject> testCampaigns = new HashMap<>();
    /** What the in-app templates call answers. */
    public JsonObject inAppTemplates = new JsonObject();
    /** The in-app stats and test in-app event batches received, in order. */
    public final List<JsonObject> inAppStats = new ArrayList<>();
    public final List<JsonObject> testInAppEvents = new ArrayList<>();
    private int failNextStatus;

    private EngagementBackend(int port) throws IOException {
        // One HTTP server per process: each Robolectric sandbox has its own copy of this class,
        // and the latest one answers.
        String key = "engagementbackend.http." + port;
        HttpServer server = (HttpServer) System.getProperties().get(key);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.start();
            System.getProperties().put(key, server);
        } else {
            server.removeContext("/");
        }
        server.createContext("/", this::handle);
    }

    /** Starts the backend on the port of the given base URL, and clears what it kept. */
    public static synchronized EngagementBackend start(String baseUrl) throws IOException {
        if (running == null) {
            running = new EngagementBackend(URI.create(baseUrl).getPort());
        }
        synchronized (running) {
            running.received.clear();
            running.forgottenUsers.clear();
            running.events.clear();
            running.inAppMeta = noCampaigns();
            running.campaignPayloads.clear();
            running.testCampaigns.clear();
            running.inAppTemplates = new JsonObject();
            running.inAppStats.clear();
            running.testInAppEvents.clear();
            running.config = new JsonObject();
            running.failNextStatus = 0;
        }
        return running;
    }

    /** Answers the next request with this HTTP status. */
    public synchronized void failNext(int status) {
        failNextStatus = status;
    }

    /** The requests received on a path. */
    public synchronized List<Received> on(String path) {
        List<Received> found = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received request = new Received();
        request.path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        request.query = exchange.getRequestURI().getQuery();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            try {
                request.body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                received.add(request);
                if (failNextStatus != 0) {
                    status = failNextStatus;
                    failNextStatus = 0;
                    answer = "{\"error\":\"failed\"}";
                } else {
                    answer = answer(request);
                    if (answer == null) {
                        status = 404;
                        answer = "{\"error\":\"no such endpoint\",\"description\":\"Not found: " + request.path + "\"}";
                    }
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = "{\"error\":\"bad request\"}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String answer(Received request) {
        if (request.path.startsWith("config/")) {
            return config.toString();
        }
        if (request.path.equals("user/delete")) {
            forgottenUsers.add(request.body.get("app_id").getAsString() + "/"
                    + (request.body.get("unique_id").isJsonNull() ? "" : request.body.get("unique_id").getAsString()));
            return "{\"status\":\"success\"}";
        }
        if (request.path.startsWith("v3/campaigns/inapp/")) {
            return inApp(request.path.substring("v3/campaigns/inapp/".length()), request.body);
        }
        if (request.path.equals("data")) {
            request.body.getAsJsonArray("events").forEach(event -> events.add(event.getAsJsonObject()));
            return "{\"status\":\"success\"}";
        }
        return null;
    }

    private static JsonObject noCampaigns() {
        return JsonParser.parseString("{\"campaigns\": [], \"min_delay_btw_inapps\": 0}").getAsJsonObject();
    }

    private String inApp(String path, JsonObject body) {
        switch (path) {
            case "live":
                return inAppMeta.toString();
            case "live/templates":
                return inAppTemplates.toString();
            case "live/stats":
                inAppStats.add(body);
                return "{\"status\":\"success\"}";
            case "test/events":
                testInAppEvents.add(body);
                return "{\"status\":\"success\"}";
            default:
                JsonObject payload = path.startsWith("live/") ? campaignPayloads.get(path.substring(5))
                        : path.startsWith("test/") ? testCampaigns.get(path.substring(5)) : null;
                return payload == null ? null : payload.toString();
        }
    }
}
