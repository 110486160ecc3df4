// Stand-in for the mobile-ads SDK's interstitial ad (t2.a_2): no network, nothing displayed. Load and
// show follow g2.StandInAds (failing unit ids, callback order, all on the main looper).
package t2;

import android.app.Activity;
import android.content.Context;

import g2.StandInAds;
import g2.g_2;
import g2.l_2;
import g2.m_2;

public class a_2 {
    private l_2 callback;
    private boolean shown;

    public static void b(Context context, String unitId, g_2 request, final b_2 loadCallback) {
        final m_2 error = StandInAds.loadError(unitId);
        if (error != null) {
            StandInAds.post(() -> loadCallback.a(error));
        } else {
            final a_2 ad = new a_2();
            StandInAds.post(() -> loadCallback.b(ad));
        }
    }

    public void c(l_2 callback) {
        this.callback = callback;
    }

    public void e(Activity activity) {
        StandInAds.show(activity, shown, () -> callback, null);
        shown = true;
    }
}
