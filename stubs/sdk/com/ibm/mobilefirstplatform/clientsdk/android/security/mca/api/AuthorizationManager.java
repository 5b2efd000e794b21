/*
 * Plain stand-in for the mobile client SDK's sign-in service (a sign-in service is not rebuilt).
 * Asked to sign in, it hands the registered listener a challenge; an answer with a user name
 * signs that user in (userId and displayName are the name), an empty one or a submitted failure
 * fails, and the caller's ResponseListener is told which.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api;

import android.content.Context;

import com.ibm.mobilefirstplatform.clientsdk.android.core.api.Response;
import com.ibm.mobilefirstplatform.clientsdk.android.core.api.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationManager {
    private static final AuthorizationManager instance = new AuthorizationManager();

    private AuthenticationListener listener;

    public static AuthorizationManager getInstance() {
        return instance;
    }

    /**
     * Takes no realm and keeps a single listener, while the SDK registers listeners per realm.
     */
    public void registerAuthenticationListener(AuthenticationListener authenticationListener) {
        listener = authenticationListener;
    }

    public void obtainAuthorization(final Context context, final ResponseListener responseListener) {
        listener.onAuthenticationChallengeReceived(new AuthenticationContext() {
            @Override
            public void submitAuthenticationChallengeAnswer(JSONObject answer) {
                final String userName = answer.optString("username");
                if (userName.isEmpty()) {
                    submitAuthenticationFailure(null);
                    return;
                }
                try {
                    JSONObject info = new JSONObject().put("userId", userName).put("displayName", userName);
                    listener.onAuthenticationSuccess(context, info);
                } catch (JSONException e) {
                    submitAuthenticationFailure(null);
                    return;
                }
                responseListener.onSuccess(new Response() {
                    @Override
                    public String getResponseText() {
                        return userName;
                    }
                });
            }

            @Override
            public void submitAuthenticationFailure(JSONObject info) {
                listener.onAuthenticationFailure(context, info);
                responseListener.onFailure(null, null, info);
            }
        }, new JSONObject(), context);
    }
}
