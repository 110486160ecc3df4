// Stand-in for the mobile-ads SDK's ad error (g2.b_2): a code and a message; toString is what the
// code logs.
package g2;

public class b_2 {
    private final int code;
    private final String message;

    public b_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + "}";
    }
}
