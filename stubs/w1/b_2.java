// Working replacement for AndroidNetworking's POST request builder (w1.b_2): s(key, value) adds a
// form field (a later value for the same key replaces it; null is sent as ""), u(priority) is kept,
// t() builds the request (w1.c_2).
package w1;

import java.util.LinkedHashMap;
import java.util.Map;

import y1.e_2;

public class b_2 {
    private final String url;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private e_2 priority = e_2.MEDIUM;

    b_2(String url) {
        this.url = url;
    }

    public b_2 s(String key, String value) {
        fields.put(key, value == null ? "" : value);
        return this;
    }

    public b_2 u(e_2 priority) {
        this.priority = priority;
        return this;
    }

    public c_2 t() {
        return new c_2(url, fields, priority);
    }
}
