package com.ibm.iot.electronics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.ibm.iot.electronics.barcode.BarcodeCaptureActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uses BarcodeCapture to setup connection to worklight server with proper hostname and application id via a QR barcode
 */
public class OrganizationRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    // Strings
    private static final String TAG = "OrganizationRegister";

    // Response body or error text from the last credentials request.
    private String mMessage;

    // Handler for posting work to the main thread.
    private Handler mHandler;

    // RC for BarcodeCapture
    private static final int RC_BARCODE_CAPTURE = 9001;

    // Shared Preferences for connecting to MCA
    SharedPreferences org_settings;
    // Shared Preferences for determining if user has logged in before
    SharedPreferences user_settings;

    /**
     * Shared by both preference files in validateBarcodeString; whichever file it was last
     * assigned to is the one committed.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_register);

        // Get Views
        Button btScan = (Button) findViewById(R.id.organization_register_read_barcode);
        Button btManual = (Button) findViewById(R.id.organization_register_manual);

        // Set Click Listeners so it can be handled in onClick()
        btScan.setOnClickListener(this);
        btManual.setOnClickListener(this);

        // Handler for processing messages to another thread
        mHandler = new Handler(Looper.getMainLooper());

        // Get Shared Preferences for later
        org_settings = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);
        user_settings = getSharedPreferences(getString(R.string.PREFS_USER), Context.MODE_PRIVATE);
    }

    /**
     * To handle onClick events for buttons defined for this Activity.
     *
     * @param v The current view that is clicked.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.organization_register_read_barcode){
            // Launch the created BarcodeCaptureActivity with set attributes allowing focused and flash to be set.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            // These extra keys must match what BarcodeCaptureActivity reads from its intent.
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            // Start activity for a result to get the barcode when created.
            startActivityForResult(intent, RC_BARCODE_CAPTURE);
        }
        else if(v.getId() == R.id.organization_register_manual){
            // Form the alert Dialog so information can be asked from the user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.organization_register_manual_setup_title);
            builder.setMessage(R.string.organization_register_manual_setup_message);

            // Input Dialog, allow for user to type a hostname before onClick
            final EditText input = new EditText(this);
            input.setMaxLines(1);
            input.setHint(R.string.organization_register_manual_setup_hint);
            builder.setView(input);

            // Add listeners to the buttons in dialog
            // Positive - Submission of hostname completed
            builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only going to do something if the hostname isn't empty
                    if(input.getText().toString().trim().length()!= 0) {
                        // The trimmed input is used as the URL prefix unchanged, so the user must
                        // include the scheme; a URL without http or https shows the error dialog.
                        PlatformCredentialsOKhttpCall(input.getText().toString().trim() + "/api/getPlatformCredentials");
                    }
                }
            });

            // Negative - Cancellation of dialog.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Show the built dialog
            builder.show();
        }
    }

    /**
     * Get the data from the created BarcodeCaptureActivity
     *
     * @param requestCode The request code from the intent's startActivityForResult in onClick(View v)
     * @param resultCode The result code from intent
     * @param data The barcode scanned
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results for other request codes are passed to the superclass, while a cancelled or
        // failed scan with this code is silently ignored.
        if(requestCode == RC_BARCODE_CAPTURE){
            if(resultCode == CommonStatusCodes.SUCCESS){
                if(data != null){
                    // The extra key must match the key BarcodeCaptureActivity uses to return the
                    // scan; a missing extra leaves barcode null and the next line throws.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    validateBarcodeString(barcode.displayValue);
                }
            }
        }else{
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * get organization connection details from a comma-separated string and store them into shared preferences
     * - this is called from onActivityResult and after the credentials request
     * @param response Caller provides the comma-separated connection details
     */
    protected void validateBarcodeString(String response){
        // A null response (for example a barcode without a display value) throws before any
        // validation, and empty fields between commas still count toward the length check.
        String components[] = response.split(",");

        // Exactly seven fields are required, and the first must parse as the integer 1; anything
        // else, a non-numeric first field included, leads to the error dialog.
        boolean isConfigurationCode = false;
        if (components.length == 7) {
            try {
                isConfigurationCode = Integer.parseInt(components[0]) == 1;
            } catch (NumberFormatException e) {
                // type field is not a number, treated as a format error
            }
        }

        if (isConfigurationCode) {
            // The editor is a field reused for two preference files; the org settings must be
            // committed before it is reassigned to the user settings editor.
            editor = org_settings.edit();
            editor.putString("appRoute", components[1]);
            editor.putString("appGUID", components[2]);
            editor.putString("apiKeyMQTT", components[3]);
            editor.putString("apiTokenMQTT", components[4]);
            editor.putString("hostMQTT", components[5]);
            Log.d(TAG, "validateBarcodeString: " + components[6]);
            Log.d(TAG, "validateBarcodeString: " + getString(R.string.app_version).substring(0, 5));

            // The seventh field must start with the first five characters of the app version, so a
            // shorter one is a mismatch. On a mismatch the other fields are put on the editor but
            // never committed.
            if (components[6].startsWith(getString(R.string.app_version).substring(0, 5))) {
                editor.putString("version", components[6]);
                editor.commit();

                // First Time in so record to prevent later logins
                editor = user_settings.edit();
                editor.putBoolean("returningUserKey", true);
                editor.commit();

                // AlertDialog builder to build the dialog box that informs the ACTION Barcode has been set.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("IoT for Electronics")
                        .setMessage("IoT for Electronics configuration success!")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent;
                        String appGuid = org_settings.getString("appGUID", "");
                        // appGUID was just written from the third field; as on the launch screen, a
                        // stored one means the MCA login.
                        if (appGuid.equals("")) {
                            intent = new Intent(OrganizationRegisterActivity.this, LoginActivity.class);
                        } else {
                            intent = new Intent(OrganizationRegisterActivity.this, MCALoginActivity.class);
                        }
                        startActivity(intent);
                    }
                });
                // Call the built AlertDialog box in builder
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("IoT for Electronics")
                        .setMessage("Your version of the IoT for Electronics Starter is not compatible with this version of the mobile app. Redeploy your starter and update the mobile app to the latest version to take advantage of improvements.")
                        .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }else{
            // AlertDialog builder to build the dialog box that informs the user the configuration could not be read.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unable to connect to IoT4e")
                    .setMessage("The scanned QR code or URL entered does not identify your IoT for Electronics environment. Verify that you are scanning the correct QR code or entering the correct URL and that you have configured Mobile Client Access.")
                    .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Call the built AlertDialog box in builder
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Inform the user if an error occurred when accessing from configurator user has provided
     */
    protected void showErrorMessage(){
        // AlertDialog builder to build the dialog box that informs the user an error has occured.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("IoT for Electronics").setMessage("IoT for Electronics configuration error. Please try again.")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Connects to the URL created by user and retrieves a String result.
     * @param url String representation of a URL
     */
    protected void PlatformCredentialsOKhttpCall(String url){

        // Creation of an okhttp OkhttpClient and requesting response from url.
        OkHttpClient client = new OkHttpClient();
        // The client is created per call, so each credentials request gets its own connection pool
        // and dispatcher. A URL that is not http or https is reported like a failed request.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            showErrorMessage();
            return;
        }
        Request request = new Request.Builder()
                .url(httpUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the error dialog; mMessage keeps the error text.
                mMessage = e.toString();

                // Fail Response on UI Thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread; validateBarcodeString shows
                // dialogs, so it must run through the main-thread handler below. Any HTTP status,
                // including errors, is treated as a reply body to validate.
                mMessage = response.body().string();

                // Success Response on UI Thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        // The response is checked and then is either sent to validateBarcodeString or showErrorMessage();
                        if((mMessage != null) && (mMessage.trim().length() > 0)){
                            validateBarcodeString(mMessage);
                        }else {
                            showErrorMessage();
                        }
                    }
                });
            }
        });


    }
}
