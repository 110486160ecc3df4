// Working replacement for AndroidNetworking's built request (w1.c_2): o(listener) sends the form POST
// with OkHttp (enqueued) and answers on the Android main looper: b(body) for HTTP 2xx, otherwise
// a(error): code 0 "connectionError" for a null/invalid url or an I/O failure, else the status and body.
package w1;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import c2.e_2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class c_2 {
    private final String url;
    private final Map<String, String> fields;
    final y1.e_2 priority;

    c_2(String url, Map<String, String> fields, y1.e_2 priority) {
        this.url = url;
        this.fields = new LinkedHashMap<>(fields);
        this.priority = priority;
    }

    public void o(final e_2 listener) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            final a2.a_2 error = new a2.a_2(0, "connectionError", new IOException("invalid url: " + url));
            post(() -> listener.a(error));
            return;
        }
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        Request request = new Request.Builder().url(httpUrl).post(body.build()).build();
        w1.a_2.client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final a2.a_2 error = new a2.a_2(0, "connectionError", e);
                post(() -> listener.a(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    ResponseBody responseBody = r.body();
                    final String text = responseBody == null ? "" : responseBody.string();
                    if (r.isSuccessful()) {
                        post(() -> listener.b(text));
                    } else {
                        final a2.a_2 error = new a2.a_2(r.code(), text, null);
                        post(() -> listener.a(error));
                    }
                } catch (IOException e) {
                    final a2.a_2 error = new a2.a_2(0, "connectionError", e);
                    post(() -> listener.a(error));
                }
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
