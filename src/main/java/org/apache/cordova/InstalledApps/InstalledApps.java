/*
 * Cordova plugin that answers three JavaScript actions about other packages on the device. "open"
 * starts a package's launcher activity, "isrunning" checks recent tasks for the package, and any
 * other action name returns the installed non-system apps as JSON. Each action takes its package
 * name from args index 0 and reports back through the callback. execute returns true for every
 * action, so Cordova never treats an action as unknown.
 */
package org.apache.cordova.InstalledApps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledApps extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
			Context ctx = cordova.getActivity().getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            
            // Throws JSONException when args has no first element; the lookup returns null for
            // packages without a launchable activity.
            Intent it = pm.getLaunchIntentForPackage(args.getString(0));
            
            // Not installed, or no launcher activity: nothing to start.
            if (it == null) {
                callbackContext.error("no launch intent");
            } else {
                // Android requires FLAG_ACTIVITY_NEW_TASK here because the start comes from the
                // application context, not from an activity.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
            }
		} else if (action.equals("isrunning")) { 
			// Reports success when the package owns the top or base activity of a recent task,
			// else an error.
			if (isRunning(args.getString(0))) {
				callbackContext.success();
			} else {
				callbackContext.error("not running");
			}
		} else {
            Context ctx = cordova.getActivity().getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            // Flag 0 asks for no optional package details; only label, name and version fields are
            // read below.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            int count = packages.size();
            JSONArray apps = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject app = new JSONObject();
                PackageInfo pinfo = packages.get(i);
                app.put("name", pm.getApplicationLabel(pinfo.applicationInfo).toString());
                app.put("packageName", pinfo.packageName);
                app.put("versionName", pinfo.versionName);
                app.put("versionCode", pinfo.versionCode);
                // A JSONObject is built for every package, but only those without FLAG_SYSTEM are
                // added, so preinstalled system apps are left out of the result.
                if((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    apps.put(app);
                }    
            }
            callbackContext.success(apps);
        }
        return true;
    }
    
    private boolean isRunning(String packageName) {
    	Context context = cordova.getActivity().getApplicationContext();
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the 100 most recent tasks are scanned. A package that appears only in older tasks
		// reports not running.
		List<ActivityManager.RunningTaskInfo> runningTaskInfoList = 
					activityManager.getRunningTasks(100);
		boolean isAppRunning = false;

		for(ActivityManager.RunningTaskInfo runningTask : runningTaskInfoList) {
			if(runningTask.topActivity.getPackageName().equals(packageName) ||
				runningTask.baseActivity.getPackageName().equals(packageName)) {
				isAppRunning = true;
				break;
			}  
		}
		return isAppRunning;
    }
}
