// Stand-in for the consent SDK's (UMP) consent information (f5.c_2): no network. An update succeeds
// (success listener posted to the main looper) unless the activity is null or finishing (failure
// listener posted with code 1); b() (can request ads) is true after a successful update.
package f5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {
    private boolean updated;

    c_2() {
    }

    public void a(Activity activity, d_2 params, final b_2 onSuccess, final a_2 onFailure) {
        Handler main = new Handler(Looper.getMainLooper());
        if (activity == null || activity.isFinishing()) {
            main.post(() -> onFailure.a(new e_2(1, "no activity for the consent request")));
            return;
        }
        main.post(() -> {
            updated = true;
            onSuccess.a();
        });
    }

    public boolean b() {
        return updated;
    }
}
