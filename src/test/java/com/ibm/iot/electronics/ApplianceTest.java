/*
 * Drives the appliance screens through BackendTest against the started Backend. It covers the list
 * and its MQTT status updates, registration from a scanned or manual form, refused codes and
 * submissions, the washer start and stop on the detail screen, and the list menu. Shared scenarios
 * are private methods, run once with an empty appGUID and once with "guid", the configurations
 * that the test names tie to OkHttp and the client SDK. BackendTest resets UserSingleton and
 * DummyItems before each test.
 */
package com.ibm.iot.electronics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.ibm.iot.electronics.mqtt.MqttWebSocket;
import com.ibm.iot.electronics.object.UserSingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ApplianceTest extends BackendTest {

    /**
     * w1 is registered straight with the backend before login, so the list's first fetch already
     * contains it, and its first frame turns the row into "w1 Connected Ready".
     */
    private void listShowsAppliancesWithTheirStatus(String appGUID) throws Exception {
        configure(appGUID);
        register("alice", "w1");
        ApplianceListActivity list = list("alice").get();
        // await keeps idling the main looper, because the rows fill from network and socket
        // callbacks posted to it.
        await(() -> rows(list).equals(Collections.singletonList("w1 Connected Ready")));

        // The published command changes w1 to Working, and the open list shows this without being
        // reopened.
        MqttWebSocket.getInstance().publish("washingMachine", "w1", "startWashing");
        await(() -> rows(list).equals(Collections.singletonList("w1 Connected Working")));

        ((RecyclerView) list.findViewById(R.id.appliance_list)).getChildAt(0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ApplianceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("w1", detail.getStringExtra("item_id"));
    }

    @Test
    public void listOverOkHttp() throws Exception {
        // An empty appGUID selects the configuration without the client SDK.
        listShowsAppliancesWithTheirStatus("");
    }

    @Test
    public void listOverTheClientSdk() throws Exception {
        listShowsAppliancesWithTheirStatus("guid");
    }

    @Test
    public void unknownUserGetsAnEmptyList() throws Exception {
        // A list saved under "nobody" is written first, so the empty result shows it was replaced
        // by what the backend returns for a user with no appliances.
        configure("");
        context.getSharedPreferences("UserFile", Context.MODE_PRIVATE).edit()
                .putString("nobody", "{\"docs\":[{\"applianceID\":\"old\",\"applianceDetail\":{}}]}").commit();
        ApplianceListActivity list = list("nobody").get();
        await(() -> UserSingleton.getInstance().getUserApplianceList().isEmpty());
        assertEquals(Collections.emptyList(), rows(list));
    }

    /**
     * The scan result is fed to ApplianceRegisterActivity, which opens the detail form. Submitting
     * shows the success toast and starts the list, where the new w9 reaches "Connected Ready".
     */
    private void scannedApplianceIsRegistered(String appGUID) throws Exception {
        configure(appGUID);
        login("alice");
        ApplianceRegisterActivity register = Robolectric.setupActivity(ApplianceRegisterActivity.class);
        register.findViewById(R.id.appliance_register_btn_qrscan).performClick();
        Intent scan = shadowOf(register).getNextStartedActivity();
        // receiveResult delivers the result straight to the register activity, so
        // BarcodeCaptureActivity never runs.
        shadowOf(register).receiveResult(scan, CommonStatusCodes.SUCCESS,
                new Intent().putExtra("Barcode", new Barcode("2,w9,S 1,Acme,M5,WashingMachine")));

        ApplianceRegisterDetailActivity form = Robolectric.buildActivity(ApplianceRegisterDetailActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        // The space inside the third field "S 1" survives into the serial number shown.
        assertEquals("S 1", ((TextView) form.findViewById(R.id.appliance_register_detail_textView_serialno)).getText().toString());
        form.findViewById(R.id.appliance_register_detail_button_submit).performClick();
        await(() -> "Appliance register success".equals(ShadowToast.getTextOfLatestToast()));

        ApplianceListActivity list = Robolectric.buildActivity(ApplianceListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        await(() -> rows(list).equals(Collections.singletonList("w9 Connected Ready")));
    }

    @Test
    public void formRegistersOverOkHttp() throws Exception {
        scannedApplianceIsRegistered("");
    }

    @Test
    public void formRegistersOverTheClientSdk() throws Exception {
        scannedApplianceIsRegistered("guid");
    }

    @Test
    public void refusedRegistrationShowsAToast() throws Exception {
        configure("");
        login("alice");
        ApplianceRegisterActivity register = Robolectric.setupActivity(ApplianceRegisterActivity.class);
        // The manual path opens the same form with an empty appliance id.
        register.findViewById(R.id.appliance_register_btn_manual).performClick();
        ApplianceRegisterDetailActivity form = Robolectric.buildActivity(ApplianceRegisterDetailActivity.class,
                shadowOf(register).getNextStartedActivity()).setup().get();
        assertEquals("", ((TextView) form.findViewById(R.id.appliance_register_detail_textView_applianceid)).getText().toString());

        form.findViewById(R.id.appliance_register_detail_button_submit).performClick();
        // With an empty appGUID the refused submission shows this toast.
        await(() -> "Failed to add appliance.".equals(ShadowToast.getTextOfLatestToast()));

        // Switching the stored appGUID between the two clicks changes the message, which shows
        // that the form reads the setting at each submit.
        context.getSharedPreferences("OrgRegFile", Context.MODE_PRIVATE).edit().putString("appGUID", "guid").commit();
        form.findViewById(R.id.appliance_register_detail_button_submit).performClick();
        await(() -> "userID and applianceID are required.".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal started the list.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void wrongCodeIsRefusedAndSkipOpensTheList() throws Exception {
        // No configure call, because rejecting a code and skipping need no backend.
        ApplianceRegisterActivity register = Robolectric.setupActivity(ApplianceRegisterActivity.class);
        register.findViewById(R.id.appliance_register_btn_qrscan).performClick();
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), CommonStatusCodes.SUCCESS,
                new Intent().putExtra("Barcode", new Barcode("1,w9,S1,Acme,M5,WashingMachine")));
        assertEquals("QR Code Format Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(register).getNextStartedActivity());

        register.findViewById(R.id.appliance_register_btn_skip).performClick();
        // Skipping marks the user as returning, which LaunchActivity reads to offer login next
        // time.
        assertTrue(context.getSharedPreferences("UserFile", Context.MODE_PRIVATE).getBoolean("returningUserKey", false));
        assertEquals(ApplianceListActivity.class.getName(), started(register));
    }

    @Test
    public void detailStartsAndStopsTheWasher() throws Exception {
        // w1 must exist on the backend and alice must be logged in, so that the detail screen gets
        // w1's frames.
        configure("");
        register("alice", "w1");
        login("alice");
        ApplianceDetailActivity detail = Robolectric.buildActivity(ApplianceDetailActivity.class,
                new Intent(context, ApplianceDetailActivity.class).putExtra("item_id", "w1")).setup().get();
        TextView text = (TextView) detail.findViewById(R.id.fragment_appliance_detail_status_text);
        Button button = (Button) detail.findViewById(R.id.fragment_appliance_detail_status_button);
        await(() -> (text.getText() + " " + button.getText()).equals("Ready Start wash"));
        // A second detail screen, for w2, takes a snapshot of its status so the test can show that
        // w1's frames leave it unchanged.
        TextView otherText = (TextView) Robolectric.buildActivity(ApplianceDetailActivity.class,
                new Intent(context, ApplianceDetailActivity.class).putExtra("item_id", "w2")).setup().get()
                .findViewById(R.id.fragment_appliance_detail_status_text);
        CharSequence otherStatus = otherText.getText();

        // Each click toggles the washer: Ready with "Start wash" becomes Filling with "Stop wash",
        // and the next click goes back.
        button.performClick();
        await(() -> (text.getText() + " " + button.getText()).equals("Filling Stop wash"));
        assertEquals(otherStatus, otherText.getText());
        button.performClick();
        await(() -> (text.getText() + " " + button.getText()).equals("Ready Start wash"));

        // A frame injected straight into the singleton carries a failureType. The screen shows
        // "Failure" and disables the button even though the status says Working.
        UserSingleton.getInstance().setMqttApplianceStatusMap("w1",
                "{\"d\":{\"name\":\"w1\",\"status\":\"Working\",\"currentCycle\":\"Spin\",\"failureType\":\"Leak\"}}");
        await(() -> text.getText().toString().equals("Failure"));
        assertFalse(button.isEnabled());
    }

    @Test
    public void menuAddsAppliancesAndSignsOut() throws Exception {
        configure("");
        // alice has no registered appliances here; the menu works on an empty list.
        ApplianceListActivity list = list("alice").get();
        shadowOf(list).clickMenuItem(R.id.action_add_appliance);
        assertEquals(ApplianceRegisterActivity.class.getName(), started(list));

        list.onBackPressed();
        // The negative button of the back dialog keeps alice signed in and starts nothing.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("alice", UserSingleton.getInstance().getUserId());

        shadowOf(list).clickMenuItem(R.id.action_signout);
        // The positive button of the sign-out dialog clears the user id and returns to
        // LaunchActivity; clickDialogButton idles the looper because the dialog's action is
        // posted.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", UserSingleton.getInstance().getUserId());
        assertEquals(LaunchActivity.class.getName(), started(list));
    }
}
