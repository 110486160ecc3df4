// Working replacement for AndroidNetworking's entry point (w1.a_2), over OkHttp: a(context, client)
// keeps the client for all requests; b(url) starts a form POST (w1.b_2). Without a(...) a default
// OkHttpClient is used.
package w1;

import android.content.Context;

import okhttp3.OkHttpClient;

public class a_2 {
    private static OkHttpClient client;

    private a_2() {
    }

    public static synchronized void a(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static b_2 b(String url) {
        return new b_2(url);
    }

    static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
