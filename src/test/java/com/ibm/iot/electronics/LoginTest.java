/*
 * Tests both login screens against the Backend started through BackendTest. It covers
 * LoginActivity setting the user, restoring each user's saved list and opening the websocket, then
 * MqttWebSocket.reopen, then MCALoginActivity's challenge sign-in. The socket helper reads
 * MqttWebSocket's private "ws" field by reflection to reach the OkHttp WebSocket.
 */
package com.ibm.iot.electronics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.ibm.iot.electronics.mqtt.MqttWebSocket;
import com.ibm.iot.electronics.object.UserSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import okhttp3.WebSocket;

public class LoginTest extends BackendTest {

    @Test
    public void loginSetsTheUserOpensTheWebsocketAndTheList() throws Exception {
        configure("guid");
        register("alice", "w1");
        // login returns the started intent, so this also proves that the login opened the list.
        assertEquals(ApplianceListActivity.class.getName(), login("alice").getComponent().getClassName());

        assertEquals("alice", UserSingleton.getInstance().getUserId());
        // the frame comes over the websocket that the login opened, subscribed to all of alice's
        await(() -> UserSingleton.getInstance().getApplianceObject("w1").status.equals("Ready"));
    }

    /**
     * Tied to the private field name "ws"; renaming that field breaks this helper.
     */
    private static WebSocket socket() throws Exception {
        Field field = MqttWebSocket.class.getDeclaredField("ws");
        field.setAccessible(true);
        return (WebSocket) field.get(MqttWebSocket.getInstance());
    }

    @Test
    public void reopenClosesTheOldSocketAndKeepsTls() throws Exception {
        configure("");
        login("alice");
        WebSocket first = socket();
        MqttWebSocket.getInstance().reopen();
        // OkHttp's send returns false once a socket is closing or closed, so reopen must have shut
        // the first socket.
        assertFalse(first.send("{}"));

        context.getSharedPreferences("OrgRegFile", Context.MODE_PRIVATE).edit()
                .putString("hostMQTT", backend.url().replace("http", "https") + "/mqtt").commit();
        MqttWebSocket.getInstance().reopen();
        assertEquals("https", socket().request().url().scheme());
    }

    @Test
    public void emptyUserNameOpensNothing() {
        // " " trims to empty, so login starts nothing and returns null, and the user id stays "".
        assertNull(login(" "));
        assertEquals("", UserSingleton.getInstance().getUserId());
    }

    @Test
    public void eachUserGetsBackTheListSavedForThem() throws Exception {
        configure("guid");
        register("alice", "w1");
        ActivityController<ApplianceListActivity> list = list("alice");
        // Waits until the list has fetched alice's appliances and so holds text containing w1.
        await(() -> UserSingleton.getInstance().getUserApplianceList().contains("w1"));
        String saved = UserSingleton.getInstance().getUserApplianceList();
        list.pause().stop();

        login("bob");
        // bob has nothing saved under his id, so he gets "", while alice's next login restores
        // exactly the text saved for her.
        assertEquals("", UserSingleton.getInstance().getUserApplianceList());
        login("alice");
        assertEquals(saved, UserSingleton.getInstance().getUserApplianceList());
    }

    private static MCALoginActivity signIn(String userName, String password) {
        MCALoginActivity login = Robolectric.setupActivity(MCALoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(userName);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signInStoresTheUserFromTheAnsweredChallenge() throws Exception {
        configure("");
        SharedPreferences org = context.getSharedPreferences("OrgRegFile", Context.MODE_PRIVATE);

        MCALoginActivity login = signIn("carol", "secret");
        // The answered challenge stored the typed name as both userId and displayName in
        // "OrgRegFile", and completeLogin took the id from there.
        assertEquals("carol carol", org.getString("userId", null) + " " + org.getString("displayName", null));
        assertEquals("carol", UserSingleton.getInstance().getUserId());
        assertEquals(ApplianceListActivity.class.getName(), started(login));

        // The reset makes the second attempt's outcome visible: a failed sign-in leaves the user
        // id at "".
        UserSingleton.getInstance().resetToDefaults();
        login = signIn("", "secret");
        // With an empty name both stored values are "", the sign-in fails with its toast, and no
        // activity starts.
        assertEquals(" ", org.getString("userId", null) + " " + org.getString("displayName", null));
        assertEquals("", UserSingleton.getInstance().getUserId());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Sign-in failed.", ShadowToast.getTextOfLatestToast());
    }
}
