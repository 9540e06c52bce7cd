/*
 * Tests the Notifier plugin. config takes an icon resource name, a folder holding APK files and an
 * id prefix. show takes a number, a filename, a text, an info text and a "done/total" progress,
 * and posts a notification whose id is the hashCode of prefix plus number. Tests read
 * notifications from the shadow NotificationManager, and tap recovers the Intent a notification's
 * content PendingIntent would start.
 */
package org.apache.cordova.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.garvevio.jpapps.jpapps;

import java.io.File;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final App app = new App();
    /**
     * The cache dir serves as the folder config passes to show for locating APK files.
     */
    private final File apkPath = app.activity.getCacheDir();
    private final ShadowNotificationManager notifications =
            shadowOf(app.activity.getSystemService(NotificationManager.class));

    @Test
    public void configKeepsDefaultsForEmptyValuesAndSetsTheIcon() throws Exception {
        app.exec("Notifier", "config", "icon", apkPath.getPath(), "dl");
        // Empty values keep the earlier ones, so the icon, the folder and the "dl" prefix still
        // apply to the next show.
        app.exec("Notifier", "config", "", "", "");
        new File(apkPath, "g.apk").createNewFile();
        // "1/1" is complete and g.apk exists in the folder, so tapping opens the file.
        app.exec("Notifier", "show", "1", "g.apk", "", "", "1/1");
        Notification note = notifications.getNotification("dl1".hashCode());
        // Maps the small icon's resource id back to its entry name, which must be the configured
        // "icon".
        assertEquals("icon", app.activity.getResources().getResourceEntryName(note.getSmallIcon().getResId()));
        assertEquals(Uri.fromFile(new File(apkPath, "g.apk")), tap(note).getData());
    }

    @Test
    public void showPostsANotificationThatOpensTheApp() throws Exception {
        app.exec("Notifier", "config", "icon", apkPath.getPath(), "dl");
        app.exec("Notifier", "show", "7", "a.txt", "Loading", "40%", "40/100");
        app.exec("Notifier", "show", "9", "b.txt", "t", "", "");
        assertEquals(2, notifications.size());
        Notification note = notifications.getNotification("dl7".hashCode());
        assertEquals("a.txt", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Loading", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("40%", note.extras.getString(Notification.EXTRA_INFO_TEXT));
        // "40/100" splits into progress 40 of maximum 100.
        assertEquals(100, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(40, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new ComponentName(app.activity, jpapps.class), tap(note).getComponent());
        // Tapping opens jpapps with EXTRA_TEXT of prefix, colon and number, e.g. "dl:7".
        assertEquals("dl:7", tap(note).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("dl:9", tap(notifications.getNotification("dl9".hashCode())).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showWithoutProgressHasNoProgressBar() throws Exception {
        app.exec("Notifier", "config", "icon", apkPath.getPath(), "dl");
        app.exec("Notifier", "show", "7", "a.txt", "", "", "40/100");
        app.exec("Notifier", "show", "9", "b.txt", "", "", "");
        // Notification 9 has an empty progress, so its maximum is 0 and no bar is shown.
        // Notification 7 only shows that other notifications do not interfere.
        assertEquals(0, notifications.getNotification("dl9".hashCode()).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void showOfACompleteApkOpensThePackageInstaller() throws Exception {
        app.exec("Notifier", "config", "icon", apkPath.getPath(), "dl");
        // The progress is complete but game.apk does not exist yet, so the tap still opens the
        // app.
        app.exec("Notifier", "show", "3", "game.apk", "", "", "5/5");
        assertEquals("dl:3", tap(notifications.getNotification("dl3".hashCode())).getStringExtra(Intent.EXTRA_TEXT));
        new File(apkPath, "game.apk").createNewFile();
        // Now the file exists but 4/5 is incomplete, so the tap still opens the app.
        app.exec("Notifier", "show", "3", "game.apk", "", "", "4/5");
        assertEquals("dl:3", tap(notifications.getNotification("dl3".hashCode())).getStringExtra(Intent.EXTRA_TEXT));
        // With the file present and 5/5 done, the same notification id is reposted with an
        // installer intent.
        app.exec("Notifier", "show", "3", "game.apk", "", "", "5/5");
        Intent install = tap(notifications.getNotification("dl3".hashCode()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(apkPath, "game.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void hideRemovesOneAndClearRemovesAll() throws Exception {
        app.exec("Notifier", "config", "icon", apkPath.getPath(), "dl");
        app.exec("Notifier", "show", "7", "a.txt", "", "", "");
        app.exec("Notifier", "show", "9", "b.txt", "", "", "");
        // Hiding number 7 removes only the dl7 notification; dl9 stays.
        app.exec("Notifier", "hide", "7");
        assertNull(notifications.getNotification("dl7".hashCode()));
        assertEquals(1, notifications.size());
        app.exec("Notifier", "clear");
        assertEquals(0, notifications.size());
    }

    @Test
    public void unknownActionAnswersActionNotFound() throws Exception {
        App.Callback callback = app.exec("Notifier", "blink");
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.results.get(0).getStatus());
        assertEquals("\"action not found\"", callback.message());
    }

    private static Intent tap(Notification note) {
        // Robolectric's PendingIntent shadow keeps the Intent it was created with, which is what a
        // tap would start.
        return shadowOf(note.contentIntent).getSavedIntent();
    }
}
