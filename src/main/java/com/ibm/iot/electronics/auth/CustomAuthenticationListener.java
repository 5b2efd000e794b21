/*
 * Answers a Mobile Client Access authentication challenge with the username and password given at
 * construction, then records the outcome in the "OrgRegFile" preferences. A success stores the
 * userId and displayName that the server returns in its info object. A failure overwrites both
 * keys with empty strings, so code that reads them afterwards sees no logged-in user.
 */
package com.ibm.iot.electronics.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api.AuthenticationContext;
import com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api.AuthenticationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAuthenticationListener implements AuthenticationListener {

    public static final String PREFS_NAME = "OrgRegFile";
    private String userName;
    private String password;

    /**
     * With this constructor both credentials stay null, and JSONObject.put with a null value
     * removes the key, so the challenge answer carries neither field.
     */
    public CustomAuthenticationListener() {

    }

    public CustomAuthenticationListener(String _userName, String _password) {
        userName = _userName;
        password = _password;

    }

    /**
     * The challenge content is not inspected; every challenge gets the same stored credentials.
     */
    @Override
    public void onAuthenticationChallengeReceived(AuthenticationContext authContext, JSONObject challenge, Context context) {

        // provide the stored credentials
        JSONObject challengeResponse = new JSONObject();

        try {
            /**
             * Create a challenge response JSON Object with user credentials.
             */
            challengeResponse.put("username", userName);
            challengeResponse.put("password", password);

            /**
             * Submit the challengeResponse JSONObject that has the user credentials.
             */
            authContext.submitAuthenticationChallengeAnswer(challengeResponse);
        } catch (JSONException e) {
            //Failure: Cancel the process.
            authContext.submitAuthenticationFailure(null);
        }
    }

    @Override
    public void onAuthenticationSuccess(Context context, JSONObject info) {
        // If info lacks either key, getString throws before commit, so the previously stored
        // userId and displayName are left as they were.
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("userId", info.getString("userId"));
            editor.putString("displayName", info.getString("displayName"));
            editor.commit();
        } catch (JSONException e) {
            //nothing to do
        }
    }

    @Override
    public void onAuthenticationFailure(Context context, JSONObject info) {
        // Both keys are set to empty strings rather than removed, so readers get "" instead of
        // their own default.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userId", "");
        editor.putString("displayName", "");
        editor.commit();
    }
}
