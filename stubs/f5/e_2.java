// Stand-in for the consent SDK's (UMP) form error (f5.e_2): a() error code, b() message.
package f5;

public class e_2 {
    private final int code;
    private final String message;

    e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
