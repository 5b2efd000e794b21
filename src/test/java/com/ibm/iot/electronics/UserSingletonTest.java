/*
 * Checks UserSingleton's status handling: a JSON frame for an appliance id notifies each
 * registered listener with that id and fills that id's ApplianceObject. An id without a frame
 * still yields an object, and resetToDefaults empties the user id, the appliance list and the
 * stored frames.
 */
package com.ibm.iot.electronics;

import static org.junit.Assert.assertEquals;

import com.ibm.iot.electronics.object.ApplianceObject;
import com.ibm.iot.electronics.object.UserSingleton;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UserSingletonTest extends BackendTest {

    @Test
    public void statusFramesReachListenersAndFillTheAppliance() {
        UserSingleton user = UserSingleton.getInstance();
        final List<String> told = new ArrayList<>();
        user.registerListener(new UserSingleton.Listener() {
            @Override
            public void onMqttApplianceStatusChange(String appid) {
                told.add(appid);
            }
        });
        // The appliance fields are read from inside the nested "d" object.
        user.setMqttApplianceStatusMap("w1",
                "{\"d\":{\"name\":\"w1\",\"status\":\"Working\",\"currentCycle\":\"Spin\",\"failureType\":\"Leak\"}}");

        assertEquals("[w1]", told.toString());
        ApplianceObject ao = user.getApplianceObject("w1");
        assertEquals("w1 Working Spin Leak", ao.applianceId + " " + ao.status + " " + ao.currentCycle + " " + ao.failureType);
        ApplianceObject unknown = user.getApplianceObject("w2");
        // An id with no frame gives an object whose three fields are empty strings rather than
        // null, which is why the joined text is exactly "||".
        assertEquals("||", unknown.status + "|" + unknown.currentCycle + "|" + unknown.failureType);
    }

    @Test
    public void resetToDefaultsForgetsUserListAndFrames() {
        UserSingleton user = UserSingleton.getInstance();
        user.setUserId("alice");
        user.setUserApplianceList("{\"docs\":[]}");
        user.setMqttApplianceStatusMap("w1", "{\"d\":{\"name\":\"w1\",\"status\":\"Working\"}}");

        user.resetToDefaults();

        assertEquals("", user.getUserId());
        assertEquals("", user.getUserApplianceList());
        // Once the frames are cleared, w1 reads like an unknown id.
        assertEquals("", user.getApplianceObject("w1").status);
    }
}
