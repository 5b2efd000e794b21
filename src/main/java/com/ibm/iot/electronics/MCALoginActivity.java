/*
 * Replaces the plain login's click with a challenge sign-in. A CustomAuthenticationListener
 * holding the typed name and password is registered, then AuthorizationManager is asked for
 * authorization. On success, the "userId" that the listener stored in its preferences is passed to
 * completeLogin; on failure only a toast shows.
 */
package com.ibm.iot.electronics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ibm.iot.electronics.auth.CustomAuthenticationListener;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.ResponseListener;
import com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api.AuthorizationManager;

import org.json.JSONObject;

/**
 * Login through the sign-in service: CustomAuthenticationListener answers its challenge with the
 * typed user name and password, and the user id it stores becomes the current user.
 */
public class MCALoginActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base activity never reads the password, so only this subclass shows the field.
        txtPassword.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
        // The listener carries the values as typed at this click; the name is trimmed, the
        // password is not.
        authorizationManager.registerAuthenticationListener(new CustomAuthenticationListener(
                txtUserName.getText().toString().trim(), txtPassword.getText().toString()));
        authorizationManager.obtainAuthorization(this, new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                // The current user is the id stored when the challenge was answered, not the text
                // typed here; it is "" if nothing was stored.
                completeLogin(getSharedPreferences(CustomAuthenticationListener.PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("userId", ""));
            }

            @Override
            public void onFailure(Response response, Throwable t, JSONObject extendedInfo) {
                // This path sets no user and starts no activity.
                Toast.makeText(MCALoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
