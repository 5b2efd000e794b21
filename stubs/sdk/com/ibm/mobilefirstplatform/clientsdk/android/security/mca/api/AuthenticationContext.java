/* Stand-in for the mobile client SDK's AuthenticationContext (not served by any registry). */
package com.ibm.mobilefirstplatform.clientsdk.android.security.mca.api;

import org.json.JSONObject;

/**
 * The SDK's version also has submitAuthenticationSuccess.
 */
public interface AuthenticationContext {
    void submitAuthenticationChallengeAnswer(JSONObject answer);

    void submitAuthenticationFailure(JSONObject info);
}
