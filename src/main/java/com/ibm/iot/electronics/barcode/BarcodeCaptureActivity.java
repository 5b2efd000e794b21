/*
 * onResume opens the camera once CAMERA permission is held, applies the AutoFocus and UseFlash
 * extras, and starts the preview. It starts the preview directly when the surface already exists,
 * and otherwise surfaceCreated starts it later. Each preview frame goes to onPreviewFrame, which
 * gives its luminance to one shared QRCodeReader. The first successful decode is returned as a
 * Barcode and the activity finishes. onPause detaches the frame callback and releases the camera,
 * and a later onResume opens it again.
 */
package com.ibm.iot.electronics.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ibm.iot.electronics.R;

import java.io.IOException;

/**
 * Shows the camera preview and returns the first QR code found in its frames as the extra
 * "Barcode", with CommonStatusCodes.SUCCESS. The extras "AutoFocus" and "UseFlash" set the camera.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback,
        SurfaceHolder.Callback {
    private static final String TAG = "BarcodeCapture";
    /**
     * onRequestPermissionsResult does not compare this code, since the activity makes no other
     * permission request.
     */
    private static final int RC_CAMERA_PERMISSION = 2;

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * One reader serves every frame; a failed decode throws and leaves nothing to reset.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);
        holder = ((SurfaceView) findViewById(R.id.barcode_preview)).getHolder();
        holder.addCallback(this);

        // While the prompt is open, onResume finds no permission and opens no camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without the camera there is nothing to scan; onResume opens it once it is granted.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning early leaves camera null, so onPause and surfaceCreated then do nothing.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Continuous focus is set only when requested and listed by the camera; setParameters
        // throws on an unsupported focus mode.
        if (getIntent().getBooleanExtra("AutoFocus", false)
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra("UseFlash", false)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        // If the surface survived the pause, surfaceCreated will not fire again, so it is called
        // here by hand. Otherwise the holder callback calls it once the surface appears.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            surfaceCreated(holder);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches onPreviewFrame for a
            // released camera. Setting camera to null lets the next onResume open a fresh one.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The surface can appear before onResume has opened the camera or when permission was
        // refused; onResume calls this again once the camera exists.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                // A failed preview is only logged; the activity stays open and receives no frames.
                Log.e(TAG, "preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Decodes one NV21 frame: its Y plane is the luminance ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The crop starts at 0,0 and spans the full preview size, so only the first width*height
        // bytes are read, which is the Y plane. For example, a 640x480 frame has 460800 NV21
        // bytes, of which 307200 are used.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            Intent result = new Intent();
            result.putExtra("Barcode", new Barcode(text));
            // CommonStatusCodes.SUCCESS is 0, not Activity.RESULT_OK (-1), so a caller must
            // compare the result against CommonStatusCodes.
            setResult(CommonStatusCodes.SUCCESS, result);
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }
}
