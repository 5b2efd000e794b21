package com.ibm.iot.electronics.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in user, the appliance list text fetched for them, and the last MQTT status frame
 * of each device. Listeners are told the device id of every frame that arrives.
 */
public class UserSingleton {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static UserSingleton ourInstance = new UserSingleton();

    public static UserSingleton getInstance() {
        return ourInstance;
    }

    public interface Listener {
        void onMqttApplianceStatusChange(String appid);
    }

    /**
     * A copy-on-write list lets a listener unregister while a frame is being delivered. The loop
     * keeps iterating the list as it was when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A concurrent map, so frames can be stored and read from different threads without locking.
     */
    private final Map<String, String> mqttApplianceStatusMap = new ConcurrentHashMap<>();
    private String userId = "";
    private String userApplianceList = "";

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserApplianceList() {
        return userApplianceList;
    }

    public void setUserApplianceList(String userApplianceList) {
        this.userApplianceList = userApplianceList;
    }

    /**
     * Stores the raw status frame {"d":{"name":id,...}} of a device and tells every listener.
     */
    public void setMqttApplianceStatusMap(String deviceId, String payload) {
        // Only the latest frame of each device is kept. Listeners run on the thread that calls
        // this method.
        mqttApplianceStatusMap.put(deviceId, payload);
        for (Listener listener : listeners) {
            listener.onMqttApplianceStatusChange(deviceId);
        }
    }

    /**
     * The appliance with its status, currentCycle and failureType from its last frame; each is ""
     * when the frame or the field is missing.
     */
    public ApplianceObject getApplianceObject(String id) {
        ApplianceObject ao = new ApplianceObject();
        ao.applianceId = id;
        // Starting from an empty object makes a missing or unparsable frame give "" for all three
        // fields rather than null.
        JSONObject d = new JSONObject();
        String payload = mqttApplianceStatusMap.get(id);
        if (payload != null) {
            try {
                // A frame without "d" also throws JSONException and leaves d empty.
                d = new JSONObject(payload).getJSONObject("d");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ao.status = d.optString("status");
        ao.currentCycle = d.optString("currentCycle");
        ao.failureType = d.optString("failureType");
        return ao;
    }

    /**
     * Listeners are kept; only the user's data and the frames are cleared.
     */
    public void resetToDefaults() {
        userId = "";
        userApplianceList = "";
        mqttApplianceStatusMap.clear();
    }
}
