// Stand-in for the consent SDK's (UMP) entry point (f5.f_2): a(context) gives the one consent
// information; b(activity, listener) is load-and-show-if-required: no form is ever needed, so the
// listener gets null (no error) on the main looper, or an error (code 1) for a null/finishing activity.
package f5;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {
    private static c_2 info;

    private f_2() {
    }

    public static synchronized c_2 a(Context context) {
        if (info == null) {
            info = new c_2();
        }
        return info;
    }

    public static void b(Activity activity, final a_2 listener) {
        final e_2 error = activity == null || activity.isFinishing()
                ? new e_2(1, "no activity to show the consent form") : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.a(error));
    }
}
