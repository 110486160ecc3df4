// Working replacement for AndroidNetworking's request error (a2.a_2): a() is the HTTP status (0 when
// no response came: connection error or bad url), b() the detail ("connectionError", or the body).
package a2;

public class a_2 extends Exception {
    private final int code;
    private final String detail;

    public a_2(int code, String detail, Throwable cause) {
        super(code + ": " + detail, cause);
        this.code = code;
        this.detail = detail;
    }

    public int a() {
        return code;
    }

    public String b() {
        return detail;
    }
}
