/*
 * Drives the InstalledApps plugin through App.exec against GAME and SYSTEM, which
 * App.startWithPackages installs. open must start GAME's launcher activity in a new task,
 * isrunning must answer from the running tasks, and other actions list the user packages. Results
 * are read from the PluginResults the Callback records; statuses are compared by ordinal because
 * getStatus returns an int.
 */
package org.apache.cordova.InstalledApps;

import static org.apache.cordova.App.GAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test, so every test starts an activity with freshly
     * installed packages.
     */
    private final App app = App.startWithPackages();

    @Test
    public void openStartsTheLaunchIntentOrAnswersAnError() throws Exception {
        app.exec("InstalledApps", "open", GAME);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".Main"), started.getComponent());
        // Masking tests only the NEW_TASK bit, so other flags on the intent do not matter.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        App.Callback missing = app.exec("InstalledApps", "open", "com.example.idle");
        // A package that is not installed has no launch intent and must be answered with an ERROR
        // result.
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.results.get(0).getStatus());
    }

    @Test
    public void isrunningAnswersWhetherThePackageRuns() throws Exception {
        // The only running task has GAME on top and com.example.other at its base.
        App.runTask(GAME, "com.example.other");
        App.Callback running = app.exec("InstalledApps", "isrunning", GAME);
        assertEquals(PluginResult.Status.OK.ordinal(), running.results.get(0).getStatus());
        // Only checks that a result was sent for the base package; its status is left open.
        assertEquals(1, app.exec("InstalledApps", "isrunning", "com.example.other").results.size());
        App.Callback idle = app.exec("InstalledApps", "isrunning", "com.example.idle");
        assertEquals(PluginResult.Status.ERROR.ordinal(), idle.results.get(0).getStatus());
    }

    @Test
    public void otherActionsListTheUserApps() throws Exception {
        // "list" stands for any action other than open and isrunning.
        JSONArray list = new JSONArray(app.exec("InstalledApps", "list").message());
        // SYSTEM was installed with FLAG_SYSTEM, so findPackage must return null for it.
        assertNull(App.findPackage(list, App.SYSTEM));
        JSONObject game = App.findPackage(list, GAME);
        assertEquals("Label of " + GAME, game.getString("name"));
        assertEquals("2.0", game.getString("versionName"));
        assertEquals(20, game.getInt("versionCode"));
    }
}
