/*
 * Opens the main menu's entries and the sheets the main screen raises by itself, and checks the
 * intents they start and the preferences they store. sheet finds a showing dialog by a view it
 * contains, click builds on it, and menu chains launch, menu tap, item and an optional share
 * option before returning the next started activity. Several tests call launchToMain more than
 * once and rely on preferences carrying over between those launches to count starts or remember a
 * choice.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import it.versus.vpn.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The menu and its share options, the rules, start message and update sheets. */
public class MenuAndSheetsTest extends AppTestBase {

    /** The newest showing dialog that holds the view, or null. */
    private static Dialog sheet(int viewId) {
        // Later shown dialogs overwrite earlier matches, so the newest showing one wins; null when
        // none holds the view.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    private static void click(int viewId) {
        // Fails the test with a NullPointerException when no showing dialog holds the view.
        sheet(viewId).findViewById(viewId).performClick();
    }

    private Intent menu(int item, int shareOption) {
        launchToMain();
        activity.findViewById(R.id.linearMenu).performClick();
        click(item);
        // A shareOption of 0 means the item needs no second choice.
        if (shareOption != 0) {
            click(shareOption);
        }
        // After a share option is picked the share sheet must have closed.
        assertNull(sheet(R.id.parent_share));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuNotificationShowsTheServerMessage() {
        server.settings.put("notification", "Maintenance tonight");
        menu(R.id.parent_notification, 0);
        assertEquals("Maintenance tonight", ((TextView) sheet(R.id.TXT_content).findViewById(R.id.TXT_content)).getText().toString());
    }

    @Test
    public void shareLinkSendsServerTextAndUrl() {
        Intent send = shared(menu(R.id.parent_share, R.id.linear_DownloadLink));
        // Server text, a separator line and the link, joined by newlines.
        assertEquals("Local test build\n===\nhttp://localhost:18080/share", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeLinkSendsTheStorePage() {
        Intent send = shared(menu(R.id.parent_share, R.id.linear_PlayStoreLink));
        assertEquals("Local test build\n===\nhttps://play.google.com/store/apps/details?id=it.versus.vpn",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void apkFileSharesACopyOfTheInstalledApk() {
        Intent send = shared(menu(R.id.parent_share, R.id.linear_ApkFile));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.versus.vpn.provider", uri.getAuthority());
        // The copy is written under ExtractedApk in the external cache, named as the URI's last
        // segment, and must be as long as the installed APK.
        File copy = new File(activity.getExternalCacheDir(), "ExtractedApk/" + uri.getLastPathSegment());
        assertTrue(copy.length() > 0);
        assertEquals(new File(app.getApplicationInfo().sourceDir).length(), copy.length());
    }

    @Test
    public void privacyOpensTheServerAddress() {
        Intent view = menu(R.id.parent_privacy, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18080/privacy", view.getDataString());
    }

    @Test
    public void acceptedRulesAreNotShownAgain() {
        launchToMain();
        click(R.id.BTN_submit);
        assertNull(sheet(R.id.BTN_submit));
        // The second launch shows no rules sheet, so acceptance persisted.
        launchToMain();
        assertNull(sheet(R.id.BTN_submit));
    }

    @Test
    public void rulesReturnUntilClosedOrAccepted() {
        launchToMain();
        // Cancelling does not count as accepting, so the rules return on the next launch.
        sheet(R.id.BTN_submit).cancel();
        assertFalse(activity.languageHelper.prefs.getBoolean("accept_rules", false));
        launchToMain();
        // Closing with the close button stores acceptance, unlike a cancel.
        click(R.id.close_dialog);
        assertTrue(activity.languageHelper.prefs.getBoolean("accept_rules", false));
    }

    @Test
    public void openMessageShowsOnEveryThirdStartOnlyWhenNew() {
        server.settings.put("open_message", "Welcome back");
        launchToMain();
        // The first two starts show no message; only the third does.
        launchToMain();
        assertNull(sheet(R.id.TXT_content));
        launchToMain();
        assertEquals("Welcome back", ((TextView) sheet(R.id.TXT_content).findViewById(R.id.TXT_content)).getText().toString());
        sheet(R.id.TXT_content).dismiss();
        // Moves the start counter on from 5, so the next start lands on a third start again and
        // only the message already being seen keeps it hidden.
        activity.languageHelper.prefsEditor.putInt("open_main_app", 5).apply();
        launchToMain();
        assertNull(sheet(R.id.TXT_content));
    }

    @Test
    public void forcedUpdateSheetCannotBeDismissed() {
        // 297 is taken as newer than the installed build, since the update sheet then appears.
        server.settings.put("last_version", 297);
        server.settings.put("update_force", true);
        launchToMain();
        Dialog update = sheet(R.id.BTN_update);
        // A forced update sheet cannot be cancelled; its only way on is the update button.
        assertFalse(shadowOf(update).isCancelable());
        click(R.id.BTN_update);
        assertEquals("http://localhost:18080/update", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateSheetOnlyForANewerVersionAndCancelableUnlessForced() {
        launchToMain();
        // With the default settings no update sheet appears.
        assertNull(sheet(R.id.BTN_update));
        server.settings.put("last_version", 297);
        launchToMain();
        assertTrue(shadowOf(sheet(R.id.BTN_update)).isCancelable());
    }
}
