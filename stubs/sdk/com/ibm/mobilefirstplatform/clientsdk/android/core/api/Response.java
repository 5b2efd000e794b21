/* Stand-in for the mobile client SDK's Response (not served by any registry): the answer's text. */
package com.ibm.mobilefirstplatform.clientsdk.android.core.api;

public interface Response {
    /**
     * Text only; the SDK's Response also gives status and headers.
     */
    String getResponseText();
}
