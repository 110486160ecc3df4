// Shared behaviour of the ad stand-ins (t2.a_2, b3.c_2); not part of the mobile-ads SDK. No network,
// no ad is displayed. Every callback is posted to the Android main looper, in order:
// - load: unit id null, "", "null" or "empty" fails with m_2 (code 3, "no fill"); any other loads.
// - show: shown e(), impression d(), [reward], dismissed b(); a() (clicked) comes only
//   from a tap on a real ad, which this stand-in never shows. Showing an ad a second time, or on a null or finishing activity, reports c(error).
package g2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class StandInAds {
    private StandInAds() {
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static m_2 loadError(String unitId) {
        if (unitId == null || unitId.isEmpty() || unitId.equals("null") || unitId.equals("empty")) {
            return new m_2(3, "no fill for ad unit '" + unitId + "'");
        }
        return null;
    }

    /** Posts the show sequence; the holder is asked at each step, so a callback set later is used. */
    public static void show(Activity activity, boolean alreadyShown,
                            final Holder holder, final Runnable reward) {
        if (alreadyShown || activity == null || activity.isFinishing()) {
            final b_2 error = new b_2(alreadyShown ? 1 : 0,
                    alreadyShown ? "the ad has already been shown" : "no activity to show the ad");
            post(() -> { l_2 cb = holder.callback(); if (cb != null) cb.c(error); });
            return;
        }
        post(() -> { l_2 cb = holder.callback(); if (cb != null) cb.e(); });
        post(() -> { l_2 cb = holder.callback(); if (cb != null) cb.d(); });
        if (reward != null) {
            post(reward);
        }
        post(() -> { l_2 cb = holder.callback(); if (cb != null) cb.b(); });
    }

    /** The ad whose content callback the show sequence reports to. */
    public interface Holder {
        l_2 callback();
    }
}
