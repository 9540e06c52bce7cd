/*
 * Performs resumable HTTP downloads into the folder set by config. config must run first, because
 * it creates the two static maps that startDownload and getProgress write and read. Each start
 * intent goes from onStartCommand to handleIntent, which runs startDownload on a new thread. A
 * hidden marker file "." + filename exists while a transfer may continue. stopDownload deletes it,
 * which ends the read loop. Progress is keyed by filename and combines the maps with the file's
 * length on disk.
 */
package org.apache.cordova.downloader;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

/**
 * Runs each download on its own thread. The bytes are appended to DOWNLOAD_PATH/filename and
 * progress is held in static maps. Status values are DownloadManager's: STATUS_PENDING (1) started,
 * STATUS_RUNNING (2) in progress, STATUS_PAUSED (4) stopped with a partial file kept,
 * STATUS_SUCCESSFUL (8) complete, STATUS_FAILED (16) failed with the file deleted.
 */
public class DownloaderService extends Service {
	/**
	 * Milliseconds. It serves both as the window in which a second start is skipped and as the
	 * stall limit for zero-byte reads.
	 */
	public static Integer DOWNLOAD_TIMEOUT = 20000;
	/**
	 * Holds the absolute folder after config. Before that it is the relative "Download", which
	 * java.io.File resolves against the process working directory.
	 */
	public static String DOWNLOAD_PATH = "Download";
	/**
	 * Shared by all download threads, hence ConcurrentHashMap. These maps are created only in
	 * config.
	 */
	private static ConcurrentHashMap<String, Integer> downloadingTotals = null;
	private static ConcurrentHashMap<String, Integer> downloadingStatuses = null;
	public static Context ctx = null;
	
	public static class DownloadProgress {
		public int downloaded = 0;
		public int total = -1;
		public int status = DownloadManager.STATUS_FAILED;
		
		public DownloadProgress (Integer _downloaded, Integer _total, Integer _status) {
			downloaded = _downloaded;
			total = _total;
			status = _status;
		}
	}
	
	/**
	 * The maps are created once and kept, so reconfiguring changes the path without clearing
	 * stored progress.
	 */
	public static void config(Context context, String path) {
		DOWNLOAD_PATH = path;
		if (downloadingTotals == null) downloadingTotals = new ConcurrentHashMap<String, Integer>();
		if (downloadingStatuses == null) downloadingStatuses = new ConcurrentHashMap<String, Integer>();
		ctx = context;
	}
	@Override
    public void onCreate() {
        super.onCreate(); 
        ctx = this;        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        ctx = this; 
    }
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			handleIntent(intent);
		}
		// START_NOT_STICKY means a killed service is not restarted on its own. The partial file
		// stays on disk for a later start.
		return START_NOT_STICKY;
	}
	
	protected void handleIntent(Intent intent) {
		if (intent != null) {
			ctx = this;
			final String url = intent.getStringExtra("url");
			final String filename = intent.getStringExtra("filename");
			
			// The network transfer runs off the main thread so onStartCommand returns at once.
			new Thread() {
				public void run() {
					startDownload(ctx, url, filename);
				}
			}.start();
		}
    }
    
	public void startDownload(Context context, String url, String filename) {
		Integer downloaded = 0;
		Integer total = -1;
		// Rejects null names and names that resolve outside the folder, such as "../x".
		if (!isInDownloadPath(filename)) {
			return;
		}
		File file = new File(DOWNLOAD_PATH + "/" + filename);
		File tmp_file = new File(DOWNLOAD_PATH + "/." + filename);
		if (file.exists()) {
			Log.d("jpapps", (System.currentTimeMillis() - file.lastModified()) + "**");
			// Skip if another download touched the file recently or is still in progress
			if ((System.currentTimeMillis() - file.lastModified() < DownloaderService.DOWNLOAD_TIMEOUT)
				|| (tmp_file.exists() && tmp_file.lastModified() > file.lastModified())) {
				return;
			} else {
				// Touching the file makes starts within the next 20000 ms skip. The file length
				// becomes the resume offset, e.g. 4096 bytes on disk gives "bytes=4096-".
				file.setLastModified( System.currentTimeMillis() );
				downloaded = (int)(file.length());
			}
		} else {
			// Creating the empty file claims a new download the same way, so a second start
			// returns early instead of appending to the same file.
			try {
				// Returns false when another thread created the file first, so only one thread
				// claims it.
				if (!file.createNewFile()) return;
			} catch (IOException e) {
			}
		}
		
		downloadingStatuses.put(filename, DownloadManager.STATUS_PENDING);
		
		try {
			// The marker exists before the request is sent, so a cancel during connect ends the
			// loop before the first read.
			createTmpFile(filename);
			HttpUriRequest req = new HttpGet(url);
			// Resume from the bytes already on disk
			req.addHeader( "Range", "bytes=" + downloaded.toString() + "-" );
			HttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpResponse res = client.execute(req);
			Header[] headers = res.getAllHeaders();
			for (Header h : headers) {
				if (h.getName().equals("Content-Range")) {
					String v = h.getValue();
					// For "bytes 500-999/1000" this takes the text after "/" and gives 1000. A
					// non-numeric total throws, which ends in STATUS_FAILED below.
					total = Integer.valueOf(v.substring(v.indexOf("/") + 1));
					break;
				} else if (h.getName().equals("Content-Length") && downloaded.intValue() == 0) {
					total = Integer.valueOf(h.getValue());
					break;
				}
			}

			// Without a usable size, total stays -1 and the status stays STATUS_PENDING.
			if (total.intValue() > 0) {
				downloadingTotals.put(filename, total);
				downloadingStatuses.put(filename, DownloadManager.STATUS_RUNNING);
			}
			InputStream inStream = res.getEntity().getContent();
			// Append mode places resumed bytes after those already on disk.
			FileOutputStream outStream = new FileOutputStream(DOWNLOAD_PATH + "/" + filename, true);
			
			int bufferSize = 1024;
			byte buf[] = new byte[bufferSize];
			int i = 0;
			int lastSize = downloaded.intValue();
			// The temp marker file is removed on cancel, which ends the loop
			while (checkTmpFile(filename)) {
				try {
					i = inStream.read(buf, 0, bufferSize);
					if (i != -1) {
						// A zero-byte read ends as STATUS_PAUSED only once the file has gone
						// DOWNLOAD_TIMEOUT ms without being modified.
						if (i == 0 && System.currentTimeMillis()-file.lastModified()>=DownloaderService.DOWNLOAD_TIMEOUT) {
							downloadingStatuses.put(filename, DownloadManager.STATUS_PAUSED);
							break;
						} else {
							downloaded = downloaded.intValue() + i;
							// Stops once the count passes total. When total is -1, the first
							// non-empty read exceeds it, and the run ends below as STATUS_FAILED
							// with the file deleted.
							if (downloaded.intValue() > total.intValue()) break;
							// STATUS_RUNNING is refreshed at most once per 1024 bytes received.
							if (downloaded.intValue()-lastSize > bufferSize) {
								lastSize = downloaded.intValue();
								downloadingStatuses.put(filename, DownloadManager.STATUS_RUNNING);
							}
							outStream.write(buf, 0, i);
						}
					} else {
						break;
					}
				} catch (Exception e1) {
					Log.d("jpapps", "error1 " + e1.getMessage());
					downloadingStatuses.put(filename, DownloadManager.STATUS_PAUSED);
					break;
				}
			}
			outStream.close();
			inStream.close();
			req.abort();
			
			// Example: total 1000 and a 1000-byte file give STATUS_SUCCESSFUL and remove the
			// marker. A cancel deletes the file, so it falls to the failed branch.
			if (total.intValue() > 0 && file.length() == total.intValue()) {
				downloadingStatuses.put(filename, DownloadManager.STATUS_SUCCESSFUL);
				deleteTmpFile(filename);
			} else if (total.intValue() < 1 || !file.exists() || file.length() < 1 || downloaded.intValue() > total.intValue()) {
				downloadingStatuses.put(filename, DownloadManager.STATUS_FAILED);
				stopDownload(filename);
			} else {
				// The partial file and its marker stay, so a start after the timeout window
				// resumes from the file length.
				downloadingStatuses.put(filename, DownloadManager.STATUS_PAUSED);
			}
		} catch (Exception e) {
			Log.d("jpapps", "error2 " + e.getMessage());
			downloadingStatuses.put(filename, DownloadManager.STATUS_FAILED);
			// Deleting both files makes the next attempt begin at offset zero.
			stopDownload(filename);
		}
	}
	
	public static void stopDownload(String filename) {
		if (!isInDownloadPath(filename)) {
			return;
		}
		// The marker goes first, so any running loop ends at its next check before the file
		// disappears.
		deleteTmpFile(filename);
		File file = new File(DOWNLOAD_PATH + "/" + filename);
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static DownloadProgress getProgress(String filename) {
		File file = new File(DOWNLOAD_PATH + "/" + filename);
		// The byte count is read from disk rather than from the maps, so it reflects what every
		// thread has written. With no map entries, total is -1 and status is STATUS_RUNNING.
		Integer downloaded = isInDownloadPath(filename) ? (int)file.length() : 0;
		Integer total = -1;
		Integer status = DownloadManager.STATUS_RUNNING;
		if (downloadingTotals.containsKey(filename)) {
			total = downloadingTotals.get(filename);
		}
		if (downloadingStatuses.containsKey(filename)) {
			status = downloadingStatuses.get(filename);
		}
		// A file that has reached total reports STATUS_SUCCESSFUL whatever status is stored.
		if (total.intValue() > 0 && downloaded.intValue() == total.intValue()) {
			status = DownloadManager.STATUS_SUCCESSFUL;
		}
		
		return new DownloadProgress(downloaded, total, status);
	}
	
	private static void createTmpFile(String filename) {
		File tmp_file = new File(DOWNLOAD_PATH + "/." + filename);
		try {
			tmp_file.createNewFile();
		} catch (Exception e) {
		}
		// The timestamp is refreshed even when the marker already existed. startDownload compares
		// this time against the main file's time to detect a transfer still in progress.
		tmp_file.setLastModified( System.currentTimeMillis() );
	}
	
	private static void deleteTmpFile(String filename) {
		File tmp_file = new File(DOWNLOAD_PATH + "/." + filename);
		try {
			tmp_file.delete();
		} catch (Exception e) {
		}
	}
	
	private static boolean checkTmpFile(String filename) {
		File tmp_file = new File(DOWNLOAD_PATH + "/." + filename);
		return tmp_file.exists();
	}
	
	private static boolean isInDownloadPath(String filename) {
		if (filename == null) return false;
		try {
			String base = new File(DOWNLOAD_PATH).getCanonicalPath() + File.separator;
			String target = new File(DOWNLOAD_PATH + "/" + filename).getCanonicalPath();
			String tmp = new File(DOWNLOAD_PATH + "/." + filename).getCanonicalPath();
			// Both the file and its "." marker must resolve inside the folder. Because base ends
			// with the separator, a sibling folder that shares the prefix does not match.
			return target.startsWith(base) && tmp.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
