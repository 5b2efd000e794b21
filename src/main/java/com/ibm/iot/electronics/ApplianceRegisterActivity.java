/*
 * Offers three ways to start registering an appliance: scanning a QR code, entering details by
 * hand, or skipping to the appliance list. A scan starts BarcodeCaptureActivity for a result, and
 * onActivityResult passes the decoded text to validateBarcodeString. That method either fills an
 * ApplianceObject and opens ApplianceRegisterDetailActivity with it under the "appliance" extra,
 * or shows an error dialog. Skipping stores the returningUserKey flag in the PREFS_USER
 * preferences. onBackPressed here and LaunchActivity both read that flag.
 */
package com.ibm.iot.electronics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.ibm.iot.electronics.barcode.BarcodeCaptureActivity;
import com.ibm.iot.electronics.object.ApplianceObject;
import com.ibm.iot.electronics.object.Iot4eAPI;
import com.ibm.iot.electronics.object.UserSingleton;

public class ApplianceRegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ApplianceRegister";

    /**
     * Request code that onActivityResult checks to pick out the scan result; any other code is
     * handed to the superclass.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appliance_register);

        // All three buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        Button btScan = (Button) findViewById(R.id.appliance_register_btn_qrscan);
        Button btManual = (Button) findViewById(R.id.appliance_register_btn_manual);

        Button btSkip = (Button) findViewById(R.id.appliance_register_btn_skip);

        btScan.setOnClickListener(this);
        btManual.setOnClickListener(this);
        btSkip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.appliance_register_btn_qrscan) {
            // launch barcode activity.
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            // Sends autofocus on and flash off to the capture screen as extras.
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            startActivityForResult(intent, RC_BARCODE_CAPTURE);

        } else if (v.getId() == R.id.appliance_register_btn_manual) {
            Intent intent = new Intent(this, ApplianceRegisterDetailActivity.class);
            // Manual entry still sends an ApplianceObject, here an empty one, because
            // ApplianceRegisterDetailActivity reads the "appliance" extra and uses its fields
            // without a null check.
            ApplianceObject appliance = new ApplianceObject();
            intent.putExtra("appliance", appliance);
            startActivity(intent);

        } else if (v.getId() == R.id.appliance_register_btn_skip) {
            // returning users permanent flag
            SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_USER),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The flag survives restarts. commit() writes it synchronously, so it is stored before
            // the list screen opens.
            editor.putBoolean("returningUserKey", true);
            editor.commit();
            Intent intent = new Intent(this, ApplianceListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * returns barcode from barcode capturing activity using intents
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed scan (result not SUCCESS) or null data is ignored, and the user
        // stays on this screen with no message.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The "Barcode" key must match the extra name the capture activity sets on its
                    // result.
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    validateBarcodeString(barcode.displayValue);

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //handle back button hit key activity
    @Override
    public void onBackPressed() {
        // returning users permanent flag
        SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_USER),
                Context.MODE_PRIVATE);

        // When the flag is false, a back press does nothing, because super.onBackPressed is not
        // called. A first-time user cannot leave this screen with back. A returning user is sent
        // to the list, and this activity stays on the back stack.
        if (settings.getBoolean("returningUserKey", false)) {
            // returning users go to the appliance list screen.
            Intent intent = new Intent(this, ApplianceListActivity.class);
            startActivity(intent);
        }
    }

    /**
     * logout
     */

    private void logOut() {
        // ask for confirmation, then log the user out and return to LAUNCH.

        final Context context = getApplicationContext();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Stores the current appliance list before the singleton is reset on the
                        // line below.
                        Iot4eAPI iot4e = new Iot4eAPI();
                        iot4e.userStoreCurrentApplianceList(context);

                        // reset user information
                        UserSingleton.getInstance().resetToDefaults();

                        // return to launch activity so that user can start activity again.
                        Intent intent = new Intent(ApplianceRegisterActivity.this, LaunchActivity.class);
                        ApplianceRegisterActivity.this.startActivity(intent);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //do nothing.
                        break;
                }
            }
        };

        // Both buttons share one listener, which tells them apart by the which argument. Cancel
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout")
                .setMessage("Logout will allow you to switch users.")
                .setPositiveButton("Logout", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener)
                .show();
    }

    /**
     * Validate the barcode information.
     * 	Barcode format:  Type, ApplianceID, SerialNumber, Manufacturer, Model, ApplianceType
     * @param barcode
     */
    protected void validateBarcodeString(String barcode) {
        // parse the string
        String[] arr = barcode.split(",");

        // The text must split into exactly six comma fields with a first field that parses to 2.
        // For example, "2,A1,S9,Acme,M3,Washer" passes; "2,A1,S9" has 3 fields and fails; "x,..."
        // or " 2,..." throw NumberFormatException and fail. String.split drops trailing empty
        // strings, so "2,A1,S9,Acme,M3," yields 5 fields and is rejected.
        boolean isApplianceCode = false;
        if (arr.length == 6) {
            try {
                isApplianceCode = Integer.parseInt(arr[0]) == 2;
            } catch (NumberFormatException e) {
                // type field is not a number, treated as a format error
            }
        }

        if (isApplianceCode) {
            // create an ApplianceObject and send it to ApplianceRegisterDetailActivity
            ApplianceObject newAppliance = new ApplianceObject();

            // Fields are copied in order and are not trimmed here. The detail screen strips spaces
            // when the user submits.
            newAppliance.applianceId = arr[1];
            newAppliance.serialNo = arr[2];
            newAppliance.make = arr[3];
            newAppliance.model = arr[4];
            newAppliance.applianceType = arr[5];

            Intent intent = new Intent(this, ApplianceRegisterDetailActivity.class);
            intent.putExtra("appliance", newAppliance);
            startActivity(intent);

        } else {
            // alert user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("QR Code Format Error!")
                    .setMessage("The scanned QR code doesn't not identify an existing appliance. Verify that you are scanning the correct QR code.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // The dialog cannot be cancelled, and OK only closes it, leaving the user on this
            // screen to scan again.
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
