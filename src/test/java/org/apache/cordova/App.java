package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.garvevio.jpapps.jpapps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the jpapps activity as Android does and reaches its plugins as the web page does: by
 * service name through Cordova's PluginManager. It sits in Cordova's package to read appView.
 */
public class App {
    public static final String GAME = "com.example.game";
    public static final String SYSTEM = "com.example.system";

    public final ActivityController<jpapps> controller = Robolectric.buildActivity(jpapps.class).setup();
    public final jpapps activity = controller.get();

    public String loadedUrl() {
        return shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl();
    }

    public CordovaPlugin plugin(String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    public Callback exec(String service, String action, String... args) throws JSONException {
        Callback callback = new Callback(activity.appView);
        plugin(service).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** Installs GAME, with a launcher activity, and SYSTEM, a system package; then starts the app. */
    public static App startWithPackages() {
        installPackage(GAME, 0, true);
        installPackage(SYSTEM, ApplicationInfo.FLAG_SYSTEM, true);
        return new App();
    }

    /** Makes one task, of top and base package, the device's only running one. */
    public static void runTask(String top, String base) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(top, top + ".Main");
        task.baseActivity = new ComponentName(base, base + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /**
     * Installs a package on the device (version 2.0, code 20, updated at 1234) with flags, and with
     * an activity name/.Main that the launcher lists when launcher is true.
     */
    public static void installPackage(String name, int flags, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "2.0";
        info.versionCode = 20;
        info.lastUpdateTime = 1234;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        info.applicationInfo.dataDir = "/data/data/" + name;
        info.applicationInfo.nonLocalizedLabel = "Label of " + name;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(name, name + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addActivityIfNotPresent(main);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    /** The entry of a plugin's package list that has the package name, or null. */
    public static JSONObject findPackage(JSONArray list, String packageName) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("packageName").equals(packageName)) return list.getJSONObject(i);
        }
        return null;
    }

    /** Keeps every result a plugin sends. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The last result's message as JSON text; fails when none came. */
        public String message() {
            return results.get(results.size() - 1).getMessage();
        }
    }
}
