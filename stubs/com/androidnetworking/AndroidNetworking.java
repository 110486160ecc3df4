// Working replacement for AndroidNetworking's entry point, over OkHttp: initialize(context, client)
// keeps the client for all requests; post(url) starts a form POST (ANRequest.PostRequestBuilder).
// Without initialize(...) a default OkHttpClient is used.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    private static OkHttpClient client;

    private AndroidNetworking() {
    }

    public static synchronized void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
