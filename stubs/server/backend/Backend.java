/*
 * Stand-in for the appliance backend, its IoT platform and the washing machines it commands
 * (none can be had here): one MockWebServer on 127.0.0.1 that keeps everything in memory.
 *   GET  /api/getPlatformCredentials  "1,appRoute,appGUID,apiKeyMQTT,apiTokenMQTT,hostMQTT,version"
 *   POST /appliances[/]               registers the form's JSON under its userID (201; 409; 400)
 *   GET  /appliances/{userId}         {"docs":[...]}, or "User ID not found." (404)
 *   /mqtt                             the websocket (Basic apiKeyMQTT:apiTokenMQTT): "sub" sends the
 *                                     matching washers' frames, "pub" starts or stops a washer.
 * Run: see the README; tests start it in-process.
 */
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final String appGUID;
    private final String version;
    private final String apiKey = UUID.randomUUID().toString();
    private final String apiToken = UUID.randomUUID().toString();
    private final Map<String, JSONObject> appliances = new LinkedHashMap<>();
    private final Map<String, JSONObject> frames = new ConcurrentHashMap<>();
    private final Map<WebSocket, List<JSONObject>> subscriptions = new ConcurrentHashMap<>();

    public Backend(String appGUID, String version) {
        this.appGUID = appGUID;
        this.version = version;
    }

    public Backend start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The address the app is given as the backend's URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String credentials() {
        return "1," + url() + "," + appGUID + "," + apiKey + "," + apiToken + ",ws://127.0.0.1:"
                + server.getPort() + "/mqtt," + version;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            if (path.equals("/api/getPlatformCredentials")) {
                return new MockResponse().setBody(credentials());
            } else if (path.equals("/mqtt")) {
                String auth = "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiToken).getBytes());
                return auth.equals(request.getHeader("Authorization"))
                        ? new MockResponse().withWebSocketUpgrade(new Socket())
                        : new MockResponse().setResponseCode(401);
            } else if (request.getMethod().equals("POST") && path.matches("/appliances/?")) {
                return register(new JSONObject(request.getBody().readUtf8()));
            } else if (request.getMethod().equals("GET") && path.startsWith("/appliances/")) {
                String user = path.substring("/appliances/".length());
                JSONArray docs = new JSONArray();
                for (JSONObject appliance : appliances.values()) {
                    if (appliance.getString("userID").equals(user)) {
                        docs.put(appliance);
                    }
                }
                return docs.length() == 0 ? new MockResponse().setResponseCode(404).setBody("User ID not found.")
                        : new MockResponse().setBody(new JSONObject().put("docs", docs).toString());
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse register(JSONObject appliance) throws JSONException {
        String id = appliance.optString("applianceID");
        if (appliance.optString("userID").isEmpty() || id.isEmpty()) {
            return new MockResponse().setResponseCode(400).setBody("userID and applianceID are required.");
        }
        if (appliances.containsKey(id)) {
            return new MockResponse().setResponseCode(409).setBody("Appliance " + id + " is registered already.");
        }
        appliances.put(id, appliance);
        setWasher(appliance, "Ready", "Empty");
        return new MockResponse().setResponseCode(201).setBody(appliance.toString());
    }

    /** Sets a washer's state and sends its new frame to every socket subscribed to it. */
    private void setWasher(JSONObject appliance, String status, String cycle) throws JSONException {
        String id = appliance.getString("applianceID");
        frames.put(id, new JSONObject().put("name", id).put("status", status)
                .put("currentCycle", cycle).put("failureType", ""));
        for (Map.Entry<WebSocket, List<JSONObject>> socket : subscriptions.entrySet()) {
            for (JSONObject subscription : socket.getValue()) {
                if (matches(subscription, appliance)) {
                    sendFrame(socket.getKey(), id);
                    break;
                }
            }
        }
    }

    private static boolean matches(JSONObject subscription, JSONObject appliance) throws JSONException {
        String type = subscription.optString("type");
        String id = subscription.optString("id");
        return subscription.optString("user").equals(appliance.getString("userID"))
                && (type.equals("*") || type.equalsIgnoreCase(appliance.optString("applianceType")))
                && (id.equals("*") || id.equals(appliance.getString("applianceID")));
    }

    private void sendFrame(WebSocket socket, String id) throws JSONException {
        socket.send(new JSONObject().put("d", frames.get(id)).toString());
    }

    private class Socket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            subscriptions.put(webSocket, new CopyOnWriteArrayList<JSONObject>());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (Backend.this) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (message.optString("act").equals("sub")) {
                        subscriptions.get(webSocket).add(message);
                        for (JSONObject appliance : appliances.values()) {
                            if (matches(message, appliance)) {
                                sendFrame(webSocket, appliance.getString("applianceID"));
                            }
                        }
                    } else if (message.optString("act").equals("pub")) {
                        JSONObject appliance = appliances.get(message.optString("id"));
                        String cmd = message.optString("cmd");
                        if (appliance != null && appliance.getString("userID").equals(message.optString("user"))
                                && (cmd.equals("startWashing") || cmd.equals("stopWashing"))) {
                            boolean start = cmd.equals("startWashing");
                            setWasher(appliance, start ? "Working" : "Stopped", start ? "Filling" : "Stopped");
                        }
                    }
                } catch (JSONException e) {
                    webSocket.close(1003, "not JSON");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            subscriptions.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            subscriptions.remove(webSocket);
        }
    }

    /** Arguments: [port (0: a free one)] [version] [appGUID (none: the plain login path)]. */
    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(args.length > 2 ? args[2] : "", args.length > 1 ? args[1] : "2.0.0")
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url() + " (type this URL in the app)");
        System.out.println("credentials: " + backend.credentials());
        Thread.sleep(Long.MAX_VALUE);
    }
}
