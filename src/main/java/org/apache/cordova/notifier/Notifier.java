/*
 * Shows, updates and removes progress notifications for the JavaScript side of a Cordova app.
 * config must run first: it fills the static NotificationManager and shared builder that show,
 * hide and clear use, which stay null until then. Each notification id is combined with the tag
 * and hashed into the Android notification id, so showing the same id again updates one
 * notification and hide removes it. When the progress of an .apk title completes, tapping opens
 * that file in the installer; otherwise tapping returns to the app's activity.
 */
package org.apache.cordova.notifier;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Notifier extends CordovaPlugin {
	/**
	 * Static settings shared by all plugin instances; config overwrites them only with non-empty
	 * values.
	 */
	public static String NOTIFIER_TAG = "notifier";
	public static String ICON = "icon";
	public static String APK_PATH = "/sdcard/Download";
	public static NotificationManager nm = null;
	public static NotificationCompat.Builder nb = null;

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (action.equals("config")) {
			String icon = (String) args.get(0);
			String apk_path = (String) args.get(1);
			String tag = (String) args.get(2);
			config(icon, apk_path, tag);
			callbackContext.success();
		} else if (action.equals("show")) {
			String id = (String) args.get(0);
			String title = (String) args.get(1);
			String text = (String) args.get(2);
			String info = (String) args.get(3);
			String progress = (String) args.get(4);
			show(id, title, text, info, progress);
			callbackContext.success();
		} else if (action.equals("hide")) {
			String id = (String) args.get(0);
			hide(id);
			callbackContext.success();
		} else if (action.equals("clear")) {
			clear();
			callbackContext.success();
		} else {
			callbackContext.error("action not found");
		}
		return true;
	}

	/**
	 * Empty arguments keep the current values. The icon is resolved by name among the app's
	 * drawable resources each time the builder is recreated here, so a changed icon applies only
	 * after config runs again.
	 */
	public void config(String icon, String apk_path, String tag) {
		if(!"".equals(icon)){
			ICON = icon;
		}
		if(!"".equals(apk_path)){
			APK_PATH = apk_path;
		}
		if(!"".equals(tag)){
			NOTIFIER_TAG = tag;
		}
		Context context = cordova.getActivity().getApplicationContext();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nb = new NotificationCompat.Builder(context);
		int resId = cordova.getActivity().getResources().getIdentifier(ICON, "drawable", cordova.getActivity().getPackageName());
		nb.setSmallIcon(resId);
	}
	
	public void show(String id, String title, String text, String info, String progress) {
		Context context = cordova.getActivity().getApplicationContext();
		// For example, tag notifier and id 5 give the hash of notifier5. The same pair gives the
		// same id on every call, and that id is also the PendingIntent request code, so each
		// notification keeps its own tap intent.
		int noteId = (NOTIFIER_TAG + id).hashCode();
		Intent intent = null;
		nb.setContentTitle(title);
		nb.setContentText(text);
		nb.setContentInfo(info);
		// The builder is shared: a show without progress clears the previous bar.
		nb.setProgress(0, 0, false);
		// Progress comes as done/total, so 3/10 sets a bar at 3 of 10; an empty string shows no
		// bar.
		if (!"".equals(progress)) {
			String[] parts = progress.split("/");
			int done = Integer.valueOf(parts[0]);
			int total = Integer.valueOf(parts[1]);
			nb.setProgress(total, done, false);
			// At completion, for example 10/10, a title ending in .apk is looked up as a file
			// under APK_PATH and, if present, the tap opens it for installation.
			if (done == total && title.endsWith(".apk")) {
				File file = new File(APK_PATH + "/" + title);
				if (file.exists()) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				}
			}
		}
		// Fallback tap target: relaunches this activity with EXTRA_TEXT set to tag:id, so the app
		// can tell which notification was tapped.
		if (intent == null) {
			intent = new Intent(context, cordova.getActivity().getClass());
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(Intent.EXTRA_TEXT, NOTIFIER_TAG + ":" + id);
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code.
		PendingIntent pIntent = PendingIntent.getActivity(context, noteId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pIntent);
		nb.setAutoCancel(true);
		nm.notify(noteId, nb.build());
	}

	public void hide(String id) {
		// Uses the same id derivation as show, so the cancel reaches the notification shown for
		// this id.
		int noteId = (NOTIFIER_TAG + id).hashCode();
		nm.cancel(noteId);
	}

	public void clear() {
		// Cancels every notification this app posted, not only those of the current tag.
		nm.cancelAll();
	}
}
