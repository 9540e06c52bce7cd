/*
 * Exposes package-management actions to the JavaScript side of a Cordova app and reports package
 * install, replace and remove events. execute dispatches each action name to a helper that answers
 * once through the given callback, except subscribe, which only stores its callback for later
 * events. initialize registers a broadcast receiver for package broadcasts. Each event becomes a
 * JSON object sent to the stored callback, which is kept open so it can fire again. onDestroy
 * unregisters the receiver, guarded by the registered flag.
 */
package org.apache.cordova.installer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Installer extends CordovaPlugin {

	private static final String LOG_TAG = "Installer";

	/**
	 * Tracks whether the receiver is currently registered, so onDestroy unregisters it at most
	 * once and only after initialize registered it.
	 */
	private boolean registered = false;

	/**
	 * Callback saved by the subscribe action. It is null until then, and package events received
	 * before it is set are dropped. A later subscribe replaces it.
	 */
	private CallbackContext installerCallbackContext;

	/**
	 * @see org.apache.cordova.CordovaPlugin#initialize(org.apache.cordova.CordovaInterface,
	 *      org.apache.cordova.CordovaWebView)
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		installerCallbackContext = null;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		// The package data scheme lets these broadcasts match, since their data is a package: URI
		// whose scheme-specific part is the package name.
		intentFilter.addDataScheme("package");

		// The receiver is built and registered only if this instance has none yet.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = "";
					String packageName = intent.getData().getSchemeSpecificPart();
					int versionCode = 0;
					long lastUpdateTime = 0;
					// For a removed package the lookup fails, so the event carries versionCode 0
					// and lastUpdateTime 0; the exception is only logged.
					try {
						PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
						versionCode = pInfo.versionCode;
						lastUpdateTime = pInfo.lastUpdateTime;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.getMessage(), e);
					}
					// An action outside the three filtered ones would leave action as the empty
					// string.
					if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
						
						action = "added";
						
					} else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
						
						action = "replaced";
						
					} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
						
						action = "removed";
						
					}
					if (installerCallbackContext != null) {
						try {
							JSONObject app = new JSONObject();
							app.put("action", action);
							app.put("packageName", packageName);
							app.put("versionCode", versionCode);
							app.put("lastUpdateTime", lastUpdateTime);

							PluginResult result = new PluginResult(PluginResult.Status.OK, app);
							// Keeping the callback lets the same JavaScript callback receive every
							// later event, not just the first.
							result.setKeepCallback(true);
							installerCallbackContext.sendPluginResult(result);
						} catch (Exception e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
					}
				}
			};
			
			cordova.getActivity().registerReceiver(receiver, intentFilter);
			registered = true;
		}
	}

	/**
	 * Created once in initialize and used by both registration and unregistration.
	 */
	BroadcastReceiver receiver = null;

	/**
	 * Called when the activity is to be shut down. Stop listener.
	 */
	public void onDestroy() {
		if (receiver != null && registered) {
			try {
				cordova.getActivity().unregisterReceiver(receiver);
				registered = false;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error unregistering receiver: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Every branch answers through callbackContext except subscribe, which leaves the call open
	 * for later events. The method returns true even for unknown actions, which are reported
	 * through error instead. Actions taking an argument read it as a string at index 0.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("check_rooted")) {
			callbackContext.success(check_rooted());
		} else if (action.equals("check_install_non_market_apps")) {
			callbackContext.success(check_install_non_market_apps());
		} else if (action.equals("install")) {
			String apk = (String) args.get(0);
			callbackContext.success(install(apk));
		} else if (action.equals("uninstall")) {
			String app = (String) args.get(0);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, uninstall(app)));
		} else if (action.equals("launch")) {
			String app = (String) args.get(0);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, launch(app)));
		} else if (action.equals("isRunning")) {
			String app = (String) args.get(0);
			callbackContext.success(isRunning(app));
		} else if (action.equals("list")) {
			callbackContext.success(list());
		} else if (action.equals("subscribe")) {
			installerCallbackContext = callbackContext;
		} else {
			callbackContext.error("action not found");
		}
		return true;
	}

	/**
	 * Returns 1 if a file named su exists in any listed directory, else 0; for example, an
	 * existing /system/xbin/su stops the loop at the third entry.
	 */
	public int check_rooted() {
		int ret = 0;
		String su = "su";
		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
		for (String where : places) {
			if (new File(where + su).exists()) {
				ret = 1;
				break;
			}
		}
		return ret;
	}

	public int check_install_non_market_apps() {
		int ret = 0;
		try {
			// Reports 1 only when the setting is exactly 1; a missing setting leaves the result 0.
			if (Settings.Secure.getInt(cordova.getActivity().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1) ret = 1;
		} catch (Settings.SettingNotFoundException e) {}
		return ret;
	}

	/**
	 * Returns -1 when no file exists at the path. Otherwise it opens the system installer screen
	 * for the file and returns the unknown-sources setting (1 or 0) at that moment, not the
	 * outcome of the install, which happens later.
	 */
	public int install(String apk) {
		int ret;
		File file = new File(apk);
		if (file.exists() == false) {
			ret = -1;
		} else {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			cordova.getActivity().startActivity(it);
			ret = check_install_non_market_apps();
		}
		return ret;
	}

	/**
	 * Only opens the system uninstall prompt and always reports true; the user's choice is not
	 * awaited.
	 */
	public boolean uninstall(String app) {
		Intent it = new Intent(Intent.ACTION_DELETE);
		it.setData(Uri.parse("package:" + app));
		cordova.getActivity().startActivity(it);
		return true;
	}

	public boolean launch(String app) {
		Context context = cordova.getActivity().getApplicationContext();
		PackageManager pm = context.getPackageManager();
		Intent it = pm.getLaunchIntentForPackage(app);
		// Package is not installed or has no launcher activity
		if (it == null) {
			return false;
		}
		// NEW_TASK is set because the start goes through the application context rather than an
		// activity.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
		return true;
	}

	public int isRunning(String app) {
		int ret = 0;
		ActivityManager am = (ActivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Checks up to 100 tasks. An app counts as running, giving 1, when either the top or the
		// base activity of a task belongs to the package; otherwise the result is 0.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(app) || info.baseActivity.getPackageName().equals(app)) {
				ret = 1;
				break;
			}
		}
		return ret;
	}

	/**
	 * Builds one JSON object per installed package, then keeps only those without FLAG_SYSTEM, so
	 * the result lists user-installed apps.
	 */
	public JSONArray list() throws JSONException {
		JSONArray ret = new JSONArray();
		Context context = cordova.getActivity().getApplicationContext();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0, len = packages.size(); i < len; i++) {
			JSONObject app = new JSONObject();
			PackageInfo pInfo = packages.get(i);
			ApplicationInfo aInfo = pInfo.applicationInfo;
			app.put("name", pm.getApplicationLabel(aInfo).toString());
			app.put("sourceDir", aInfo.sourceDir);
			app.put("dataDir", aInfo.dataDir);
			app.put("packageName", pInfo.packageName);
			app.put("versionName", pInfo.versionName);
			app.put("versionCode", pInfo.versionCode);
			app.put("lastUpdateTime", pInfo.lastUpdateTime);
			if ((aInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				// Skip system app
			} else {
				ret.put(app);
			}
		}
		return ret;
	}

}
