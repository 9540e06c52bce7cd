/*
 * Cordova plugin that manages files in one external-storage folder for JavaScript. config creates
 * the folder, sets the static SDCARD and DOWNLOAD_PATH, and hands the full path to
 * DownloaderService. For that reason config should run before the other actions. download starts
 * the service, while progress and cancel read or stop the service's static per-filename state.
 * list and delete work directly on the folder. Unknown actions report an error, and execute
 * returns true for all of them.
 */
package org.apache.cordova.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader extends CordovaPlugin {
    /**
     * Defaults until config replaces them. list, delete and isInDownloadFolder all build the
     * folder path as SDCARD + "/" + DOWNLOAD_PATH.
     */
    public static String SDCARD = "/sdcard";
    public static String DOWNLOAD_PATH = "Download";
    
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("config")) {
			// args.get throws JSONException when the index is missing, and the cast fails when the
			// value is not a string.
			String path = (String)args.get(0);
			callbackContext.success(config(path));
		} else if (action.equals("list")) {
			callbackContext.success(list());
		} else if (action.equals("delete")) {
			String filename = (String)args.get(0);
			delete(filename);
			// The boolean from delete is not passed back; the callback reports success either way.
			callbackContext.success();
		} else if (action.equals("download")) {
			String url = (String)args.get(0);
			String filename = (String)args.get(1);
			// Gives back the filename once the service is started, or "" if starting it threw. The
			// transfer itself runs later, so callers poll progress.
			callbackContext.success(download(url, filename));
		} else if (action.equals("progress")) {
			String filename = (String)args.get(0);
			callbackContext.success(progress(filename));
		} else if (action.equals("cancel")) {
			String filename = (String)args.get(0);
			cancel(filename);
			callbackContext.success();
		} else {
            callbackContext.error("action not found");
        }
        return true;
    }
    
    /**
     * path is relative to the public external storage root. For example, "Download" creates
     * <root>/Download and returns {"sdcard": <root>, "download_path": "Download"}.
     */
    public JSONObject config (String path) throws JSONException {
		Context ctx = cordova.getActivity().getApplicationContext();
        JSONObject ret = new JSONObject();
        File folder = Environment.getExternalStoragePublicDirectory(path);
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        // These are static, so the new values apply to every instance of the plugin.
        SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
        DOWNLOAD_PATH = path;
		DownloaderService.config(ctx, SDCARD + "/" + DOWNLOAD_PATH);
        ret.put("sdcard", SDCARD);
        ret.put("download_path", DOWNLOAD_PATH);
        return ret;
    }

    public JSONArray list() throws JSONException {
        JSONArray ret = new JSONArray();
        File folder = new File(SDCARD + "/" + DOWNLOAD_PATH);
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        File[] files = folder.listFiles();
        // null when the folder can't be made or read (no storage permission): nothing to list.
        if (files == null) files = new File[0];
        
        for (File file : files) {
            if(file.isFile()) {
                ret.put(file.getName());
            }
        }
        return ret;
    }

    /**
     * Returns false for an empty name or for a path that resolves outside the folder. Otherwise it
     * returns true, even when no file existed.
     */
    public boolean delete (String filename) {
		boolean result = true;
		if (filename.equals("")) {
            result = false;
        } else {
        	File file = new File(SDCARD + "/" + DOWNLOAD_PATH + "/" + filename);
        	if (!isInDownloadFolder(file)) {
        		result = false;
        	} else if (file.exists()) {
        		file.delete();
        	}
        }
        return result;
    }

    private boolean isInDownloadFolder(File file) {
        try {
            String base = new File(SDCARD + "/" + DOWNLOAD_PATH).getCanonicalPath();
            // Canonical paths collapse "..", so "../x" resolves to <root>/x and is rejected. The
            // added separator stops a sibling folder such as <root>/Downloads from matching the
            // base <root>/Download.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    public String download (String url, String filename) {
		Context ctx = cordova.getActivity().getApplicationContext();
        String ret = filename;
        try {
			// The url and filename extras are read back by DownloaderService.handleIntent.
			Intent it = new Intent(ctx, DownloaderService.class);
			it.putExtra("url", url);
			it.putExtra("filename", filename);
			ctx.startService(it);
		} catch (Exception e) {
			ret = "";
		}
        return ret;
    }
    
    public JSONObject progress (String filename) throws JSONException {
		JSONObject ret = new JSONObject();
        DownloaderService.DownloadProgress dp = DownloaderService.getProgress(filename);
        if (dp != null) {
			ret.put("downloaded", dp.downloaded);
			ret.put("total", dp.total);
			ret.put("status", dp.status);
		}
        return ret;
    }
    
    public void cancel (String filename) {
		// Deletes the marker and the file. A running transfer loop sees the missing marker on its
		// next check and stops.
		DownloaderService.stopDownload(filename);
	}
}
