package com.ibm.iot.electronics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ibm.iot.electronics.dummy.DummyItems;
import com.ibm.iot.electronics.object.UserSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Runs the screens against the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected Backend backend;

    @Before
    public void resetUser() {
        // The singleton and the dummy items outlive a test, so each test starts with no user, no
        // list and no frames.
        UserSingleton.getInstance().resetToDefaults();
        DummyItems.removeAllItem();
    }

    @After
    public void stopBackend() throws IOException {
        if (backend != null) {
            backend.stop();
        }
    }

    /** Starts the stand-in and registers the organization with its configuration, as a scan would. */
    protected void configure(String appGUID) throws IOException {
        // A new Backend per test, stopped again in stopBackend.
        backend = new Backend(appGUID, "2.0.0").start(0);
        // The credentials pass through the same check a scanned code goes through, so the
        // organization preferences are written as the app writes them.
        Robolectric.setupActivity(OrganizationRegisterActivity.class).validateBarcodeString(backend.credentials());
    }

    /** Registers an appliance of a user directly with the stand-in. */
    protected void register(String userId, String applianceId) throws IOException {
        // Built by concatenation, so ids must not contain quotes or backslashes.
        String json = "{\"userID\":\"" + userId + "\",\"applianceID\":\"" + applianceId
                + "\",\"applianceType\":\"WashingMachine\",\"applianceDetail\":{\"manufacturer\":\"Acme\"}}";
        // The response is closed unread to release its connection.
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "/appliances")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    /** Logs in on LoginActivity; returns the intent that it started, if any. */
    protected static Intent login(String userId) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(userId);
        login.findViewById(R.id.login_button).performClick();
        // This is null when the login started nothing, as for a blank name.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in and starts the appliance list that the login opens. */
    protected static ActivityController<ApplianceListActivity> list(String userId) {
        // The list is started with the exact intent the login produced, so any extras it carries
        // are kept.
        return Robolectric.buildActivity(ApplianceListActivity.class, login(userId)).setup();
    }

    /** The list's rows as "id connection status". */
    protected static List<String> rows(ApplianceListActivity list) {
        RecyclerView recyclerView = (RecyclerView) list.findViewById(R.id.appliance_list);
        // Robolectric draws no frames, so the view is measured and laid out by hand to create its
        // rows. Only rows fitting in 480x800 are read.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder row = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            rows.add(text(row.itemView, R.id.applianceListContent_id) + " "
                    + text(row.itemView, R.id.applianceListContent_connection) + " "
                    + text(row.itemView, R.id.applianceListContent_status));
        }
        return rows;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The class name of the next activity that the activity started. */
    protected static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a button of the dialog shown last and runs what it posts. */
    protected static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // What the click posts runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // With 20 ms between checks, that is at most about 500 checks. Work on other threads goes
        // on meanwhile, and each pass runs what it posted to the main looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
