// Working replacement for AndroidNetworking's string-response listener (c2.e_2): a(error) on
// failure, b(body) on success; both called on the Android main looper.
package c2;

import a2.a_2;

public interface e_2 {

    void a(a_2 error);

    void b(String body);
}
