package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garvevio.jpapps.jpapps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the jpapps activity as Android does and reaches its plugins as the web page does: by
 * service name through Cordova's PluginManager. It sits in Cordova's package to read appView.
 */
public class App {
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
