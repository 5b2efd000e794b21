/*
 * The entry screen: it reads returningUserKey from the PREFS_USER preferences once in onCreate and
 * uses it to set the button label and note text. On click, new users go to WalkThroughActivity and
 * returning users go to a login screen. The login screen is MCALoginActivity when an appGUID is
 * stored in the PREFS_ORG preferences, and LoginActivity otherwise.
 */
package com.ibm.iot.electronics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LaunchActivity extends Activity implements View.OnClickListener {
    private Button btStart;
    private TextView txtNote;

    // returning user flag
    private boolean isReturningUser = false;
    /**
     * Both preference objects are opened once in onCreate. onClick uses the cached
     * isReturningUser, so a flag stored while this instance exists is not seen until it is
     * recreated.
     */
    private SharedPreferences user_settings;
    private SharedPreferences org_settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        btStart = (Button) findViewById(R.id.launch_button);
        btStart.setOnClickListener(this);

        txtNote = (TextView) findViewById(R.id.launch_textView);

        user_settings = getSharedPreferences(getString(R.string.PREFS_USER), Context.MODE_PRIVATE);
        org_settings = getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE);

        // default isReturningUser as false to force GUIDE if nothing is set.
        isReturningUser = user_settings.getBoolean("returningUserKey", false);

        if (isReturningUser) {
            btStart.setText(getString(R.string.launch_button_returning_user));
            // The status note and the app name with version are joined on two lines.
            txtNote.setText(
                    getString(R.string.launch_text_returning_user) + "\n" +
                            getString(R.string.app_full_namewithversion)
            );

        } else {
            btStart.setText(getString(R.string.launch_button_newuser));
            txtNote.setText(
                    getString(R.string.launch_text_newuser) + "\n" +
                            getString(R.string.app_full_namewithversion)
            );
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.launch_button) {
            if (isReturningUser) {
                // A stored appGUID means MCA, as on the register detail screen: it opens
                // MCALoginActivity, and an empty one opens LoginActivity.
                if (org_settings.getString("appGUID", "").equals("")) {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(this, MCALoginActivity.class);
                    startActivity(intent);
                }

            } else {
                // launch the walk throughs activity.
                Intent intent = new Intent(this, WalkThroughActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * super.onBackPressed is not called, so the back key never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing, user should stay on this screen!
    }
}
