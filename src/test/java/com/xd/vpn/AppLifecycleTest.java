/*
 * Runs MainActivity through the notification permission answers, the in-app toast banner and
 * double back to exit. It also covers the resume counter that restarts the app and the 15-second
 * background timer. The harness counts exit requests in exits instead of letting them end the
 * process. run advances looper time so timers fire at known points.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import it.versus.vpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Notification permission, the toast banner, back to exit, resume restart and background exit. */
public class AppLifecycleTest extends AppTestBase {

    private int denials() {
        // Denials are counted in the app's preferences under deny_POST_NOTIFICATIONS, starting at
        // 0.
        return activity.languageHelper.prefs.getInt("deny_POST_NOTIFICATIONS", 0);
    }

    /** Taps connect and then continue on the notification sheet that it must bring up. */
    private void connectAndContinue() {
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        // 100 ms of looper time lets the notification sheet come up before it is read.
        run(100);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.bt_continue).performClick();
    }

    /** Delivers the user's answer to the permission prompt as Android does, as the prompt's result. */
    private void answer(int result) {
        // Takes the prompt that continue started for a result and answers it with the permission
        // name and result extras that a permission request returns.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void deniedNotificationsAskTwiceThenOpenSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launchToMain();
        ShadowActivity.PermissionsRequest last = null;
        // Each of two denials is followed by a fresh request object and a higher stored count: 1,
        // then 2.
        for (int denial = 1; denial <= 2; denial++) {
            connectAndContinue();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertNotSame(last, request);
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
            answer(PackageManager.PERMISSION_DENIED);
            assertEquals(denial, denials());
            last = request;
        }
        // With two denials stored, the third continue makes no request, leaving the last one
        // unchanged. It opens the app's notification settings instead, and no connect starts.
        connectAndContinue();
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("it.versus.vpn", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("disconnected", activity.connectionState);
    }

    @Test
    public void grantingNotificationsClearsTheDenials() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launchToMain();
        connectAndContinue();
        answer(PackageManager.PERMISSION_DENIED);
        connectAndContinue();
        // A grant after one denial resets the stored count to 0.
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(0, denials());
    }

    @Test
    public void toastBannerShowsAndHidesOnTap() {
        launchToMain();
        activity.showToast("success", 5000, "CONNECTED", "Connected WorldWide");
        // 600 ms of looper time, well inside the 5000 ms duration, passes before the banner is
        // checked.
        run(600);
        View banner = activity.findViewById(R.id.xd_toast);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("CONNECTED", ((TextView) banner.findViewById(R.id.TXT_title)).getText().toString());
        banner.performClick();
        // A tap hides the banner within 1100 ms, long before its 5000 ms run out.
        run(1100);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void backOnceWarnsBackTwiceExits() {
        launchToMain();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2100 ms the first press no longer counts. The next press only warns again, and
        // only the press right after it finishes.
        run(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumingMaxCountTimesRestartsTheApp() {
        server.settings.put("max_count_run_onresume", 3);
        launchToMain();
        // Counting setup's own resume, this is the second. The next is the third, which reaches
        // max_count_run_onresume of 3, asks for one exit and schedules an alarm.
        controller.pause().resume();
        assertEquals(0, exits);
        controller.pause().resume();
        assertEquals(1, exits);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void backgroundSplashConnectionExitsAfter15Seconds() {
        server.settings.put("splash_vpn", true);
        // As an earlier start stored it: this start decides on the splash connection before the reply.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putBoolean("splash_vpn", true).commit();
        launchToMain();
        assertTrue(activity.connectingFromSplash);
        controller.pause();
        // One second into the background no exit has been asked for; by 16 seconds one has.
        run(1000);
        assertEquals(0, exits);
        try {
            run(15000);
        } catch (SecurityException refusedExit) {
            // The harness refuses the exit; it ends the looper task that asked for it.
        }
        assertEquals(1, exits);
    }

    @Test
    public void backgroundWhileDisconnectedPostsTheNotification() {
        launchToMain();
        controller.pause();
        // Disconnected in the background there is no exit. Instead, the disconnected notification
        // with id 1 is posted between 14 s and 15.5 s.
        run(14000);
        assertEquals(0, notifications().size());
        run(1500);
        Notification notification = notifications().getNotification(1);
        assertEquals("title notification disconnected", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, exits);
    }

    @Test
    public void resumingWithin15SecondsCancelsTheBackgroundExit() {
        launchToMain();
        controller.pause();
        // Resuming after 10 s and running 6 s more passes the 15 s mark with no notification, so
        // the resume cancels the timer.
        run(10000);
        controller.resume();
        run(6000);
        assertEquals(0, notifications().size());
    }
}
