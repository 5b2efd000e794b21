/*
 * Uses the trimmed user name as the user id and never reads the password field. completeLogin
 * restores the appliance list text saved under that id in the user preferences, opens the MQTT
 * websocket from the organization preferences and starts ApplianceListActivity.
 */
package com.ibm.iot.electronics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ibm.iot.electronics.mqtt.MqttWebSocket;
import com.ibm.iot.electronics.object.UserSingleton;

/**
 * Login by user name: the name becomes the current user id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Package-private so that MCALoginActivity, in the same package, can read both fields.
     */
    EditText txtUserName;
    EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtUserName = (EditText) findViewById(R.id.login_username);
        txtPassword = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // After trimming, a name of only spaces counts as empty: the toast shows, no user is set
        // and nothing starts.
        String userName = txtUserName.getText().toString().trim();
        if (userName.length() == 0) {
            Toast.makeText(this, R.string.login_username_missing, Toast.LENGTH_LONG).show();
        } else {
            completeLogin(userName);
        }
    }

    /**
     * Sets the current user, puts back the appliance list saved for them, opens the MQTT
     * websocket and shows the appliance list.
     */
    protected void completeLogin(String userId) {
        UserSingleton user = UserSingleton.getInstance();
        // The id is set first because the lookup below uses it as the preference key; a user with
        // nothing saved gets "" as the list.
        user.setUserId(userId);
        user.setUserApplianceList(getSharedPreferences(getString(R.string.PREFS_USER), Context.MODE_PRIVATE)
                .getString(userId, ""));
        // Connection settings come from the organization preferences, a different file from the
        // per-user appliance lists.
        MqttWebSocket.getInstance().open(getSharedPreferences(getString(R.string.PREFS_ORG), Context.MODE_PRIVATE));
        startActivity(new Intent(this, ApplianceListActivity.class));
    }
}
