/*
 * Exercises the Downloader plugin end to end. Each test starts a fresh App, configures the
 * "Download" folder under external storage, and then calls actions through App.exec. Files come
 * from a small loopback HTTP server that answers on its own threads. download() asks the plugin
 * and then runs the DownloaderService it started, because Robolectric only records started
 * services. progressWith polls the progress action until it reports an expected status: 8 after a
 * completed download and 16 after a cancel in these tests.
 */
package org.apache.cordova.downloader;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.cordova.App;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * 40000 bytes go out as 40 writes: 39 of 1024 bytes and one of 64. With a pause per write,
     * this makes a download last long enough to cancel or to start twice.
     */
    private final byte[] body = new byte[40000];
    /**
     * Server threads add lines while the test thread reads them, so the list is synchronized.
     */
    private final List<String> requestLines = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private App app;
    private File folder;

    @Before
    public void configure() throws Exception {
        // The seed makes the body identical on every run, and random contents make a byte
        // comparison catch data written at the wrong offset.
        new Random(1).nextBytes(body);
        app = new App();
        app.exec("Downloader", "config", "Download");
        app.exec("Downloader", "list");
        // The folder config creates, as configMakesTheFolderAndAnswersIt checks: the relative name
        // resolved against the external storage root.
        folder = new File(Environment.getExternalStorageDirectory(), "Download");
    }

    @After
    public void stopServer() throws Exception {
        // Tests that never called serve leave server null. Closing it makes accept throw, which
        // ends the accept loop.
        if (server != null) server.close();
    }

    @Test
    public void configMakesTheFolderAndAnswersIt() throws Exception {
        JSONObject answer = new JSONObject(app.exec("Downloader", "config", "Download").message());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), answer.getString("sdcard"));
        assertEquals("Download", answer.getString("download_path"));
        assertTrue(Environment.getExternalStoragePublicDirectory("Download").isDirectory());
    }

    @Test
    public void listNamesTheFilesInTheFolder() throws Exception {
        new File(folder, "a.txt").createNewFile();
        new File(folder, "sub").mkdir();
        // The subdirectory is left out: only plain files are named, as JSON array text.
        assertEquals("[\"a.txt\"]", app.exec("Downloader", "list").message());
        // A plain file named "blocked" is configured as the folder; list must answer an empty
        // array because it is not a directory.
        new File(folder.getParentFile(), "blocked").createNewFile();
        app.exec("Downloader", "config", "blocked");
        assertEquals("[]", app.exec("Downloader", "list").message());
    }

    @Test
    public void deleteRemovesOnlyAFileInTheFolder() throws Exception {
        File file = new File(folder, "x");
        File outside = new File(folder.getParentFile(), "x");
        file.createNewFile();
        outside.createNewFile();
        // An empty name would resolve to the folder itself and "../x" to a file beside it. Neither
        // may be deleted.
        app.exec("Downloader", "delete", "");
        app.exec("Downloader", "delete", "../x");
        assertTrue(file.exists() && outside.exists() && folder.exists());
        app.exec("Downloader", "delete", "x");
        assertFalse(file.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void downloadFetchesTheUrlIntoTheFolder() throws Exception {
        // The answer is the filename as JSON text, hence the quotes.
        assertEquals("\"d.bin\"", download(serve(0), "d.bin"));
        JSONObject progress = progressWith("d.bin", 8);
        assertEquals(body.length, progress.getInt("downloaded"));
        assertEquals(body.length, progress.getInt("total"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "d.bin").toPath()));
    }

    @Test
    public void downloadResumesAPartialFileWithRange() throws Exception {
        File file = new File(folder, "r.bin");
        // A partial file holding the first 5000 bytes of the body, dated a minute back.
        Files.write(file.toPath(), Arrays.copyOf(body, 5000));
        file.setLastModified(System.currentTimeMillis() - 60000);
        download(serve(0), "r.bin");
        assertEquals(8, progressWith("r.bin", 8).getInt("status"));
        // requestLines keeps each header line exactly as sent, so this proves the service asked
        // only for the missing tail.
        assertTrue(requestLines.contains("Range: bytes=5000-"));
        // The server answers 206 from byte 5000, so a full match shows the tail was appended, not
        // written over the prefix.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadStartedTwiceFetchesTheFileOnce() throws Exception {
        // 20 ms per chunk keeps the first transfer running (about 0.8 s in all) while the second
        // download is requested.
        String url = serve(20);
        download(url, "t.bin");
        download(url, "t.bin");
        // downloaded equal to one body length, with identical contents, shows the second request
        // did not fetch or append a second copy.
        assertEquals(body.length, progressWith("t.bin", 8).getInt("downloaded"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, "t.bin").toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFiles() throws Exception {
        download(serve(50), "c.bin");
        File file = new File(folder, "c.bin");
        long end = System.currentTimeMillis() + 10000;
        while (file.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(file.length() > 0);
        app.exec("Downloader", "cancel", "c.bin");
        // Checked right after cancel returns: neither the file nor a dot-prefixed file of the same
        // name may remain.
        assertFalse(file.exists() || new File(folder, ".c.bin").exists());
        assertEquals(16, progressWith("c.bin", 16).getInt("status"));
        // Checked again once status 16 is reported, so a late write by the service has not
        // recreated the file.
        assertFalse(file.exists());
    }

    @Test
    public void unknownActionAnswersActionNotFound() throws Exception {
        App.Callback callback = app.exec("Downloader", "pause", "d.bin");
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.results.get(0).getStatus());
        // The message is JSON text, so the error string carries quotes.
        assertEquals("\"action not found\"", callback.message());
    }

    @Test
    public void sharedHelperOpensDownloaderDbWithUniqueDownloadIds() {
        SQLiteDatabase db = DownloaderSQLiteHelper.getSharedHelper(app.activity).getWritableDatabase();
        assertEquals("downloader.db", new File(db.getPath()).getName());
        ContentValues row = new ContentValues();
        row.put(DownloaderSQLiteHelper.COLUMN_DOWNLOAD_ID, "d.bin");
        row.put(DownloaderSQLiteHelper.COLUMN_URL, "http://host/d.bin");
        row.put(DownloaderSQLiteHelper.COLUMN_DOWNLOADED_BYTES, 0);
        row.put(DownloaderSQLiteHelper.COLUMN_TOTAL_BYTES, 10);
        row.put(DownloaderSQLiteHelper.COLUMN_STATUS, 1);
        // SQLiteDatabase.insert returns -1 on failure. The second insert of the same download id
        // must fail, which shows the id is unique in the table.
        assertNotEquals(-1, db.insert(DownloaderSQLiteHelper.TABLE_NAME, null, row));
        assertEquals(-1, db.insert(DownloaderSQLiteHelper.TABLE_NAME, null, row));
    }

    /** Asks the plugin to download, then runs the service it started, as Android would. */
    private String download(String url, String filename) throws Exception {
        // The answer is read before the service runs, so it reflects only the download action.
        String answer = app.exec("Downloader", "download", url, filename).message();
        // getNextStartedService yields the Intent the plugin passed to startService. The service
        // is built with it, created, and given one start command with flags 0 and start id 1.
        Robolectric.buildService(DownloaderService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        return answer;
    }

    /** Asks progress until it has the status, for ten seconds at most. */
    private JSONObject progressWith(String filename, int status) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        JSONObject progress;
        // Sleeps 20 ms before each request. After ten seconds it returns the last progress even if
        // the status differs, so the caller's assertion shows what was last seen.
        do {
            Thread.sleep(20);
            progress = new JSONObject(app.exec("Downloader", "progress", filename).message());
        } while (progress.getInt("status") != status && System.currentTimeMillis() < end);
        return progress;
    }

    /**
     * Serves the body on 127.0.0.1 to each request, from its Range start when it has one (206 with
     * Content-Range), pausing pauseMs before the head and after each 1 KiB.
     */
    private String serve(int pauseMs) throws Exception {
        // Port 0 lets the system choose a free port. The backlog is 2, and the socket binds to
        // loopback only.
        server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // A thread per connection keeps a slow answer from blocking the next request,
                    // as when a download is started twice.
                    new Thread(() -> answer(socket, pauseMs)).start();
                }
            } catch (Exception e) {
                // The test closed the server.
            }
        });
        // A daemon thread cannot keep the JVM alive if the server is never closed.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/file";
    }

    private void answer(Socket socket, int pauseMs) {
        // Closing the socket after the body matches the Connection: close header the answer sends.
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            int from = 0;
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                requestLines.add(line);
                // Removing every non-digit leaves the start offset, e.g. "Range: bytes=5000-"
                // gives 5000.
                if (line.startsWith("Range: bytes=")) from = Integer.parseInt(line.replaceAll("\\D", ""));
            }
            // For from = 5000 this yields "206 Partial Content" with "Content-Range: bytes
            // 5000-39999/40000"; for no Range header it yields 200.
            String head = from == 0 ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "
                    + from + "-" + (body.length - 1) + "/" + body.length + "\r\n";
            OutputStream out = socket.getOutputStream();
            Thread.sleep(pauseMs);
            // Content-Length is the bytes left to send: 40000 − 5000 = 35000 for the resume case.
            out.write((head + "Content-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
            for (int i = from; i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                // Flushing each chunk makes bytes reach the client while the transfer continues,
                // which the cancel test waits for.
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (Exception e) {
            // The client went away (cancel) or the test closed the server.
        }
    }
}
