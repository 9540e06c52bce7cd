/*
 * Tests the Installer plugin through App.exec with GAME and SYSTEM installed by
 * App.startWithPackages. Most actions answer text such as "0"/"1" or "true"/"false", read from the
 * callback's last message. Activities the plugin starts are taken from the application's shadow
 * queue of started activities. subscribe is checked by sending package broadcasts and draining the
 * main looper so the registered receiver runs before results are counted.
 */
package org.apache.cordova.installer;

import static org.apache.cordova.App.GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final App app = App.startWithPackages();

    @Test
    public void checkRootedAnswersZeroWithoutSu() throws Exception {
        // Under Robolectric no su binary exists, so the answer is "0".
        assertEquals("0", app.exec("Installer", "check_rooted").message());
    }

    @Test
    public void checkInstallNonMarketAppsAnswersTheSetting() throws Exception {
        // The setting reads 0 by default here. It is switched to 1 and back, so each call must
        // read the current value rather than a remembered one.
        assertEquals("0", app.exec("Installer", "check_install_non_market_apps").message());
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertEquals("1", app.exec("Installer", "check_install_non_market_apps").message());
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        assertEquals("0", app.exec("Installer", "check_install_non_market_apps").message());
    }

    @Test
    public void installOpensThePackageInstallerOnAnExistingApk() throws Exception {
        File apk = new File(application.getCacheDir(), "game.apk");
        // The APK does not exist yet: the answer is "-1" and no activity starts.
        assertEquals("-1", app.exec("Installer", "install", apk.getPath()).message());
        assertNull(shadowOf(application).getNextStartedActivity());

        apk.createNewFile();
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // With the file present and the setting on, install answers "1" and starts a VIEW of the
        // file typed as an APK archive.
        assertEquals("1", app.exec("Installer", "install", apk.getPath()).message());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(apk), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
    }

    @Test
    public void uninstallOpensTheUninstallScreen() throws Exception {
        app.exec("Installer", "uninstall", GAME);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        // Uninstall starts ACTION_DELETE on a package: URI naming the package.
        assertEquals(Uri.parse("package:" + GAME), started.getData());
    }

    @Test
    public void launchStartsTheLaunchIntentOrAnswersFalse() throws Exception {
        assertEquals("true", app.exec("Installer", "launch", GAME).message());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".Main"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A package installed with no launcher activity has nothing to launch. The answer is
        // "false" and nothing starts.
        App.installPackage("com.example.service", 0, false);
        assertEquals("false", app.exec("Installer", "launch", "com.example.service").message());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void isRunningLooksAtTheRecentTasks() throws Exception {
        // GAME is the task's base and com.example.other its top; both must count as running.
        App.runTask("com.example.other", GAME);
        assertEquals("1", app.exec("Installer", "isRunning", GAME).message());
        assertEquals("1", app.exec("Installer", "isRunning", "com.example.other").message());
        assertEquals("0", app.exec("Installer", "isRunning", "com.example.idle").message());
    }

    @Test
    public void listAnswersTheNonSystemPackages() throws Exception {
        JSONArray list = new JSONArray(app.exec("Installer", "list").message());
        assertNull(App.findPackage(list, App.SYSTEM));
        JSONObject game = App.findPackage(list, GAME);
        assertEquals("Label of " + GAME, game.getString("name"));
        // sourceDir, dataDir and lastUpdateTime must carry the values installPackage gave.
        assertEquals("/data/app/" + GAME + "/base.apk", game.getString("sourceDir"));
        assertEquals("/data/data/" + GAME, game.getString("dataDir"));
        assertEquals("2.0", game.getString("versionName"));
        assertEquals(20, game.getInt("versionCode"));
        assertEquals(1234, game.getLong("lastUpdateTime"));
    }

    @Test
    public void subscribeSendsPackageEventsUntilTheActivityEnds() throws Exception {
        // One subscribe call keeps its callback open, and each package event arrives as a further
        // result on it.
        App.Callback callback = app.exec("Installer", "subscribe");
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        broadcast(Intent.ACTION_PACKAGE_REPLACED);
        // The package is deleted before the REMOVED broadcast, so no package info exists for that
        // event.
        shadowOf(application.getPackageManager()).deletePackage(GAME);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);

        assertEquals(3, callback.results.size());
        String[] actions = {"added", "replaced", "removed"};
        for (int i = 0; i < 3; i++) {
            JSONObject event = new JSONObject(callback.results.get(i).getMessage());
            assertEquals(actions[i], event.getString("action"));
            assertEquals(GAME, event.getString("packageName"));
            // The two events before removal carry version code 20 and update time 1234; the
            // removal event has 0 for both.
            assertEquals(i < 2 ? 20 : 0, event.getInt("versionCode"));
            assertEquals(i < 2 ? 1234 : 0, event.getLong("lastUpdateTime"));
            assertTrue(callback.results.get(i).getKeepCallback());
        }

        // Destroying the activity must unregister the receiver, so the later broadcast adds no
        // fourth result.
        app.controller.destroy();
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(3, callback.results.size());
    }

    @Test
    public void unknownActionAnswersActionNotFound() throws Exception {
        App.Callback callback = app.exec("Installer", "reboot");
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.results.get(0).getStatus());
        assertEquals("\"action not found\"", callback.message());
    }

    private void broadcast(String action) {
        application.sendBroadcast(new Intent(action, Uri.parse("package:" + GAME)));
        // Broadcast delivery is queued on the main looper. Without idle, the receiver would not
        // have run when the results are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
