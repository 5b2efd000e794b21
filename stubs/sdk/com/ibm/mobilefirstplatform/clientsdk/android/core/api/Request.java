/*
 * Stand-in for the mobile client SDK's Request (not served by any registry): the real HTTP call,
 * made in the background through OkHttp. A 2xx answer goes to onSuccess, any other to onFailure
 * with its text, and a call that fails to onFailure with a null response.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.core.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class Request {
    private static final OkHttpClient client = new OkHttpClient();

    private final okhttp3.Request.Builder builder;
    private final String method;

    public Request(String url, String method) {
        this.builder = new okhttp3.Request.Builder().url(url);
        this.method = method;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                builder.addHeader(header.getKey(), value);
            }
        }
    }

    public void send(Context context, String body, final ResponseListener listener) {
        RequestBody requestBody = method.equals("GET") || method.equals("HEAD")
                ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body);
        client.newCall(builder.method(method, requestBody).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(null, e, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                final String text = response.body().string();
                Response answer = new Response() {
                    @Override
                    public String getResponseText() {
                        return text;
                    }
                };
                if (response.isSuccessful()) {
                    listener.onSuccess(answer);
                } else {
                    listener.onFailure(answer, null, null);
                }
            }
        });
    }
}
