package tracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps track of the app's live activities, from their creation to their destruction. */
public final class ActivityWatcher {
    private static final List<Activity> activities = new ArrayList<>();

    private ActivityWatcher() { }

    public static synchronized void register(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }
}
