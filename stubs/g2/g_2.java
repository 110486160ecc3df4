// Stand-in for the mobile-ads SDK's ad request (g2.g_2, built by its builder a_2): no network and no
// targeting; it only exists so the code can pass a request to the stand-in loaders.
package g2;

public class g_2 {

    g_2() {
    }

    /** Stand-in for the request builder. */
    public static class a_2 {

        public g_2 g() {
            return new g_2();
        }
    }
}
