/* Stand-in for the mobile client SDK's ResponseListener (not served by any registry). */
package com.ibm.mobilefirstplatform.clientsdk.android.core.api;

import org.json.JSONObject;

public interface ResponseListener {
    void onSuccess(Response response);

    /** response is null when the call itself failed; t is then its exception. */
    void onFailure(Response response, Throwable t, JSONObject extendedInfo);
}
