// Working replacement for AndroidNetworking's ANRequest and its PostRequestBuilder:
// addBodyParameter(key, value) adds a form field (a later value for the same key replaces it; null
// is sent as ""), setPriority(priority) is kept, build() builds the request. getAsString(listener)
// sends the form POST with OkHttp (enqueued) and answers on the Android main looper: onResponse(body)
// for HTTP 2xx, otherwise onError(error): code 0 "connectionError" for a null/invalid url or an I/O
// failure, else the status and body.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private final String url;
    private final Map<String, String> fields;
    /**
     * Priority is only stored in this stub, and every request is enqueued on OkHttp regardless of
     * it, unlike the library, which uses it to order requests in its dispatch queue.
     */
    final Priority priority;

    ANRequest(String url, Map<String, String> fields, Priority priority) {
        this.url = url;
        this.fields = new LinkedHashMap<>(fields);
        this.priority = priority;
    }

    public void getAsString(final StringRequestListener listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            final ANError error = new ANError(0, "connectionError", new IOException("invalid url: " + url));
            post(() -> listener.onError(error));
            return;
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        Request request = new Request.Builder().url(httpUrl).post(body.build()).build();
        AndroidNetworking.client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ANError error = new ANError(0, "connectionError", e);
                post(() -> listener.onError(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    ResponseBody responseBody = r.body();
                    final String text = responseBody == null ? "" : responseBody.string();
                    if (r.isSuccessful()) {
                        post(() -> listener.onResponse(text));
                    } else {
                        // In this stub a non-2xx reply puts the response body in the error's
                        // detail; the library instead sets the detail to "responseFromServerError"
                        // and keeps the body apart in getErrorBody().
                        final ANError error = new ANError(r.code(), text, null);
                        post(() -> listener.onError(error));
                    }
                } catch (IOException e) {
                    final ANError error = new ANError(0, "connectionError", e);
                    post(() -> listener.onError(error));
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private Priority priority = Priority.MEDIUM;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            fields.put(key, value == null ? "" : value);
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, fields, priority);
        }
    }
}
