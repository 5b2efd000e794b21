/* Stand-in for the mobile client SDK's AuthenticationListener (not served by any registry). */
package com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api;

import android.content.Context;

import org.json.JSONObject;

public interface AuthenticationListener {
    void onAuthenticationChallengeReceived(AuthenticationContext authContext, JSONObject challenge, Context context);

    void onAuthenticationSuccess(Context context, JSONObject info);

    void onAuthenticationFailure(Context context, JSONObject info);
}
