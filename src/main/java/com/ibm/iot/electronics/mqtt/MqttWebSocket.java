/*
 * Keeps one process-wide WebSocket to the MQTT host that is stored in the organisation
 * preferences. It sends JSON subscribe and publish commands over that socket and stores each
 * incoming device message in UserSingleton under the device name. open must run first: the plain
 * String subscribe and publish call the socket without a null check, while the JSON variants do
 * nothing while no socket exists. close drops the socket and shuts down the client's dispatcher,
 * and reopen runs close and then open again with the preferences from the last open. As soon as
 * the socket opens, the listener subscribes to every type and id for the current user.
 */
package com.ibm.iot.electronics.mqtt;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.ibm.iot.electronics.object.UserSingleton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttWebSocket {
    private static final String TAG = "MqttWebSocket";

    private static MqttWebSocket ourInstance = new MqttWebSocket();

    public static MqttWebSocket getInstance() {
        return ourInstance;
    }

    /**
     * Hold the text of the last subscribe or publish message sent.
     */
    private String subString = "";
    private String pubString = "";

    private MqttWebSocketListener listener;
    private WebSocket ws;
    private OkHttpClient client;
    private SharedPreferences orgSettings;

    /**
     * The preferences are kept so that reopen can read the host and credentials again.
     */
    public void open(SharedPreferences org_settings) {
        orgSettings = org_settings;

        // http becomes ws and https becomes wss, so a secure host keeps TLS.
        String url = orgSettings.getString("hostMQTT", "").replaceFirst("^http", "ws");
        client = new OkHttpClient();

        // Credentials are sent as Basic auth: apiKeyMQTT and apiTokenMQTT joined by a colon, then
        // Base64-encoded.
        String userAndPass = org_settings.getString("apiKeyMQTT", "") + ":" + org_settings.getString("apiTokenMQTT", "");
        String encodedString = Base64.encodeToString(userAndPass.getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT wraps long output and ends it with a newline; removing the newlines keeps
        // the Authorization header on one line.
        encodedString = encodedString.replace("\n", "");  // remove \n from the encoded string
        String auth = "Basic " + encodedString;

        // An empty or non-http host makes the URL invalid, and a null user id fails the header;
        // either exception is only logged, leaving ws unchanged.
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", auth)
                    .addHeader("user", UserSingleton.getInstance().getUserId())
                    .build();
            listener = new MqttWebSocketListener();
            // The connection is made asynchronously; onOpen runs later on an OkHttp thread, not
            // here.
            ws = client.newWebSocket(request, listener);
        } catch (Exception e) {
            Log.e(TAG, "get error when connect");
        }
    }

    /**
     * No null check: this requires a successful open, or ws is null and send throws.
     */
    public void subscribe(String sub) {
        subString = sub;
        ws.send(subString);
    }

    public void publish(String pub) {
        pubString = pub;
        ws.send(pubString);
    }

    /**
     *  subscribe the type and id
     */
    public void subscribe(String appType, String appId) {
        // The user id is read when the call is made, so the subscription follows whoever is
        // current in UserSingleton.
        if (ws != null) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("act", "sub");
                jsonObj.put("user", UserSingleton.getInstance().getUserId());
                jsonObj.put("type", appType);
                jsonObj.put("id", appId);
                subString = jsonObj.toString();
                Log.d(TAG, "subscribe: " + subString);
                ws.send(subString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * publish the appliance type, id and command
     */
    public void publish(String appType, String appId, String cmd) {
        // The cmd text is sent as a plain string field inside the JSON, alongside act "pub", user,
        // type and id.
        if (ws != null) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("act", "pub");
                jsonObj.put("user", UserSingleton.getInstance().getUserId());
                jsonObj.put("type", appType);
                jsonObj.put("id", appId);
                jsonObj.put("cmd", cmd);
                pubString = jsonObj.toString();
                Log.d(TAG, "publish: " + pubString);
                ws.send(pubString);
            } catch (JSONException e) {
                Log.d(TAG, "error in publish: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    public void close() {
        // The socket is closed normally; after close, publish and subscribe do nothing until open
        // runs again.
        if (ws != null) {
            ws.close(MqttWebSocketListener.NORMAL_CLOSURE_STATUS, null);
        }
        ws = null;
        listener = null;
        // client is used without a check, so close requires a previous open and cannot run twice
        // in a row.
        client.dispatcher().executorService().shutdown();
        client = null;
    }

    /**
     * Reuses the preferences from the last open but reads their values again, so a changed host or
     * token takes effect.
     */
    public void reopen() {
        close();
        open(orgSettings);
        Log.d(TAG, "websocket reopen");
    }

    private final class MqttWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket normal-closure status code.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "websock is opened : " + response.toString());
            // subscribe to all appliance types and ids for the current user
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("act", "sub");
                jsonObj.put("user", UserSingleton.getInstance().getUserId());
                jsonObj.put("type", "*");
                jsonObj.put("id", "*");
                pubString = jsonObj.toString();
                Log.d(TAG, "sub all: " + pubString);
                // The wildcard subscription goes out on the socket that just opened, so each new
                // connection resubscribes by itself.
                webSocket.send(pubString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only messages with a "d" object that has a "name" are stored. For example,
         * {"d":{"name":"washer1"}} is stored in full under "washer1". Text that is not JSON only
         * prints a stack trace.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d(TAG, "onMessage Receiving text");
            try {
                JSONObject jsonObj = new JSONObject(text);
                if (jsonObj.has("d") && (jsonObj.getJSONObject("d").has("name"))) {
                    String deviceid = jsonObj.getJSONObject("d").getString("name");
                    Log.d(TAG, "MqttWebSocket gets " + deviceid + " with payload=" + text);
                    UserSingleton.getInstance().setMqttApplianceStatusMap(deviceid, text);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.d(TAG, "onMessage Receiving bytes");
        }


        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close with a normal closure to finish the close handshake; ws is
            // not cleared, and OkHttp's send returns false once the socket is closing.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            Log.d(TAG, "Closing : " + code + " / " + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failures are only logged; no reconnect happens here, so a new connection needs
            // reopen or open.
            if (t != null && t.getMessage() != null) {
                Log.d(TAG, "Error : " + t.getMessage());
            }

            if (response != null) {
                Log.d(TAG, "Error : " + response.toString());
            }

        }
    }
}
