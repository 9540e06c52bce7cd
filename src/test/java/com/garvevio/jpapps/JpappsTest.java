/*
 * Checks, under Robolectric, that starting the jpapps activity loads the bundled index.html and
 * registers four plugins by service name. It also checks that a start.html in the app's data dir
 * replaces that page only when the file was modified after the installed APK file.
 */
package com.garvevio.jpapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.App;
import org.apache.cordova.InstalledApps.InstalledApps;
import org.apache.cordova.downloader.Downloader;
import org.apache.cordova.installer.Installer;
import org.apache.cordova.notifier.Notifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JpappsTest {
    @Test
    public void startLoadsTheStartPageAndRegistersThePlugins() {
        App app = new App();
        assertEquals("file:///android_asset/www/index.html", app.loadedUrl());
        // plugin looks the service name up in the PluginManager, and instanceof is false for null,
        // so each assertion checks both that the name is registered and that it maps to the right
        // class.
        assertTrue(app.plugin("Downloader") instanceof Downloader);
        assertTrue(app.plugin("Installer") instanceof Installer);
        assertTrue(app.plugin("InstalledApps") instanceof InstalledApps);
        assertTrue(app.plugin("Notifier") instanceof Notifier);
    }

    @Test
    public void startHtmlInDataDirLoadsOnlyWhenNewerThanTheApk() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File page = new File(info.dataDir + "/www/start.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "<html>updated</html>");
        // The APK file's modification time is the reference. The page is set a minute either side
        // of it, so neither case depends on equal timestamps.
        long installed = new File(info.sourceDir).lastModified();

        page.setLastModified(installed - 60000);
        // Each new App builds and sets up a fresh activity, so the start page is chosen again from
        // the page's current time.
        assertEquals("file:///android_asset/www/index.html", new App().loadedUrl());
        page.setLastModified(installed + 60000);
        assertEquals("file://" + page.getPath(), new App().loadedUrl());
    }
}
