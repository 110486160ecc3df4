// Working replacement for AndroidNetworking's ANError: getErrorCode() is the HTTP status (0 when no
// response came: connection error or bad url), getErrorDetail() the detail ("connectionError", or
// the body).
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int code;
    private final String detail;

    public ANError(int code, String detail, Throwable cause) {
        super(code + ": " + detail, cause);
        this.code = code;
        this.detail = detail;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorDetail() {
        return detail;
    }
}
