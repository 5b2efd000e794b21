/*
 * Drives the first-run setup in Robolectric, against an in-process Backend whose comma-separated
 * credentials line reaches OrganizationRegisterActivity either through a typed URL or through a
 * scanned QR code. The successful paths check three things: the six values after the leading "1"
 * end up in the OrgRegFile preferences, returningUserKey is set in UserFile, and confirming the
 * dialog starts the login screen. The failure path feeds blank, short, badly versioned and
 * unreachable inputs to one activity and checks the dialog each one leaves. The scan test renders
 * the credentials into an NV21 camera frame and pushes it through the shadow camera of
 * BarcodeCaptureActivity.
 */
package com.ibm.iot.electronics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ibm.iot.electronics.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

import backend.Backend;

public class NewUserTest extends BackendTest {

    /**
     * Preference file the assertions read the stored configuration from: appRoute, appGUID,
     * apiKeyMQTT, apiTokenMQTT, hostMQTT and version.
     */
    private SharedPreferences org() {
        return context.getSharedPreferences("OrgRegFile", Context.MODE_PRIVATE);
    }

    /**
     * Holds returningUserKey, which only a successful registration is expected to set.
     */
    private SharedPreferences user() {
        return context.getSharedPreferences("UserFile", Context.MODE_PRIVATE);
    }

    /** Types a URL into the manual setup dialog and submits it. */
    private static void typeUrl(OrganizationRegisterActivity activity, String url) {
        // The manual button must be clicked first, because the dialog is fetched as the latest one
        // shown and its view is cast to the EditText.
        activity.findViewById(R.id.organization_register_manual).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void typedUrlStoresTheConfigurationAndOpensTheLogin() throws Exception {
        // Port 0 lets the server choose a free port, which url() and credentials() then report;
        // the nonempty appGUID is what leads this test to MCALoginActivity.
        backend = new Backend("guid", "2.0.0-b7").start(0);
        WalkThroughActivity walkThrough = Robolectric.setupActivity(WalkThroughActivity.class);
        walkThrough.findViewById(R.id.walkthrough_button).performClick();
        // Starting from the walkthrough checks that its button hands over the intent the
        // registration screen is then built with.
        Intent next = shadowOf(walkThrough).getNextStartedActivity();
        OrganizationRegisterActivity activity = Robolectric.buildActivity(OrganizationRegisterActivity.class, next)
                .setup().get();

        typeUrl(activity, backend.url());
        // The configuration is stored only after the reply arrives, so the test waits for the
        // version key before reading any value.
        await(() -> org().contains("version"));

        String[] sent = backend.credentials().split(",");
        assertEquals(Arrays.asList(sent).subList(1, 7), Arrays.asList(org().getString("appRoute", null),
                org().getString("appGUID", null), org().getString("apiKeyMQTT", null),
                org().getString("apiTokenMQTT", null), org().getString("hostMQTT", null), org().getString("version", null)));
        assertTrue(user().getBoolean("returningUserKey", false));
        // Confirming the dialog shown after saving must start MCALoginActivity here, while the
        // empty appGUID in scannedConfigurationCodeIsStored ends at LoginActivity.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MCALoginActivity.class.getName(), started(activity));
    }

    @Test
    public void badRepliesAreRefusedWithADialog() throws Exception {
        // The server reports version 1.9.0, which the app must refuse as not compatible.
        backend = new Backend("", "1.9.0").start(0);
        OrganizationRegisterActivity activity = Robolectric.setupActivity(OrganizationRegisterActivity.class);

        // A blank entry comes first, and the real URL that follows must still be fetched and reach
        // the version check.
        typeUrl(activity, "  ");
        typeUrl(activity, backend.url());
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("not compatible"));
        // A refused reply must leave both preference files without the keys a success writes.
        assertFalse(org().contains("appRoute"));
        assertFalse(user().contains("returningUserKey"));

        // Three fields instead of seven are refused with the connect-failure title, without any
        // network call.
        activity.validateBarcodeString("1,too,few");
        assertEquals("Unable to connect to IoT4e", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the fetch fails and the configuration-error message appears.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        typeUrl(activity, "http://127.0.0.1:" + closed.getLocalPort());
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("configuration error"));
        // This line differs from a well-formed one only in its first field, v1 instead of 1, and
        // gets the same connect-failure title.
        activity.validateBarcodeString("v1,a,b,c,d,e,2.0.0");
        assertEquals("Unable to connect to IoT4e", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The format is valid but the version is 2.0, which is refused as not compatible, while
        // 2.0.0 and 2.0.0-b7 in the other tests are accepted.
        activity.validateBarcodeString("1,a,b,c,d,e,2.0");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("not compatible"));
        // A host without a scheme also ends in the configuration-error message.
        typeUrl(activity, "example.org");
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("configuration error"));
    }

    @Test
    public void scannedConfigurationCodeIsStored() throws Exception {
        // An empty appGUID is what leads this test to LoginActivity rather than MCALoginActivity.
        backend = new Backend("", "2.0.0").start(0);
        OrganizationRegisterActivity activity = Robolectric.setupActivity(OrganizationRegisterActivity.class);
        activity.findViewById(R.id.organization_register_read_barcode).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();

        // CAMERA is granted before the scanner is built, since its setup is expected to have
        // opened the camera read below.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        // The private camera field is read by reflection so that the test can push preview frames
        // into its shadow.
        Field field = BarcodeCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer has NV21's size, for example 640 × 480 × 3 / 2 = 460800 bytes, but it is all
        // zeros and holds no code, so the scanner must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(scanner.get().isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(backend.credentials(), size.width, size.height));

        assertTrue(scanner.get().isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner.get()).getResultCode());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        assertEquals(backend.credentials(), ((Barcode) result.getParcelableExtra("Barcode")).displayValue);
        // Pausing the scanner must release the camera.
        scanner.pause();
        assertTrue(shadowOf(camera).isReleased());

        // The scanner's result is handed back to the registration activity as if the scan had
        // returned, so the stored appRoute must be the backend URL taken from the code.
        shadowOf(activity).receiveResult(scan, CommonStatusCodes.SUCCESS, result);
        assertEquals(backend.url(), org().getString("appRoute", null));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started(activity));
    }

    /** An NV21 camera frame whose luminance plane shows the text as a QR code. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The QR code is encoded at the full frame size, so the code fills the preview.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The luminance plane is indexed row by row; dark modules get 0 and light ones
                // 255, while the trailing width × height / 2 chroma bytes stay zero.
                nv21[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }
}
