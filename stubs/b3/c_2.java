// Stand-in for the mobile-ads SDK's rewarded ad (b3.c_2): no network, nothing displayed. Load and
// show follow g2.StandInAds; a show grants the reward (1 "reward") after the impression and before
// the dismissal, all on the main looper.
package b3;

import android.app.Activity;
import android.content.Context;

import g2.StandInAds;
import g2.g_2;
import g2.l_2;
import g2.m_2;
import g2.p_2;

public class c_2 {
    private l_2 callback;
    private boolean shown;

    public static void b(Context context, String unitId, g_2 request, final d_2 loadCallback) {
        final m_2 error = StandInAds.loadError(unitId);
        if (error != null) {
            StandInAds.post(() -> loadCallback.a(error));
        } else {
            final c_2 ad = new c_2();
            StandInAds.post(() -> loadCallback.b(ad));
        }
    }

    public void c(l_2 callback) {
        this.callback = callback;
    }

    public void d(Activity activity, final p_2 rewardListener) {
        StandInAds.show(activity, shown, () -> callback,
                () -> rewardListener.a(new b_2("reward", 1)));
        shown = true;
    }
}
