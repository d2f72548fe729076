/*
 * Robolectric tests of the audio download cache, driven through the Audio608077 screen's context
 * menu against a local media server on port 18077 that serves stubs/media. The tests use menu
 * group 11 for download and play, 12 for download, 13 for cancel, 18 for rewind and 19 for delete,
 * always on row 2, which they treat as the EVENING track. AndroidHost runs the work the screen and
 * services start, and runUntil polls conditions for up to 10000 ms. The last test checks
 * AudioCacheMap directly: file naming, merging and dropping entries beyond its size.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.CANCELLED;
import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.DOWNLOADED;
import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.DOWNLOADING;
import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.ERROR;
import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.QUEUED;
import static com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.CacheItem.DownloadStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Both point at the server started in setUp; nothing in these tests serves OTHER, which is
     * only used as a record key.
     */
    private static final String EVENING = "http://localhost:18077/evening.wav";
    private static final String OTHER = "http://localhost:18077/other.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private AndroidHost host;
    private ActivityController<Audio608077> screen;

    @Before
    public void setUp() throws Exception {
        // The cache code sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a fresh process: no cache map registered yet
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The tests compare downloaded copies with these stub files byte for byte in length.
        server = MediaServer.start(18077, new File("stubs/media"));
    }

    @After
    public void tearDown() {
        // stopServer nulls the field, so a server stopped during a test is not stopped twice.
        if (server != null)
            server.stop();
    }

    private void open() {
        host = new AndroidHost();
        screen = Robolectric.buildActivity(Audio608077.class).setup();
        host.run();
    }

    /**
     * Later requests on port 18077 then fail to connect, which the error test relies on, or the
     * port is free for a replacement server.
     */
    private void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * The cache service instance held by the host; valid only after open().
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    // The row's context menu item of the group
    private void choose(int group, int row) {
        // The row goes in as the item id and the group selects the action; the screen's handler is
        // called directly with no menu shown.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private void await(CacheItem.DownloadStatus status) throws Exception {
        // Always waits on the EVENING record.
        host.runUntil(() -> cache().getItem(EVENING).status == status, 10000);
    }

    @Test
    public void downloadPutsTheRemoteTrackInTheCacheFolder() throws Exception {
        open();
        choose(12, 2);
        await(DOWNLOADED);
        File copy = new File(cache().getItemPath(EVENING));
        assertEquals(cache().getCacheDirectory(), copy.getParent());
        // Equal lengths show the whole file was copied.
        assertEquals(new File("stubs/media/evening.wav").length(), copy.length());
        assertTrue(cache().isCached(EVENING));
        // Asked again, it is already there: no download notification is left behind
        choose(12, 2);
        host.run();
        // Checks that the service left the foreground, so no download notification remains.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopyWhenItArrives() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens; MediaInfo gives each a 90000 ms duration and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new MediaInfo(90000, 0);
        });
        open();
        choose(11, 2);
        await(DOWNLOADED);
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(EVENING, player.getCurrentItem().uri);
        // The last source played is the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(host.service(AudioCacheService.class).getItemPath(EVENING)),
                played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // Frees port 18077 for the slow server below.
        stopServer();
        // An answer that trickles in, so the download is still running when it is cancelled
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 18077), 0);
        // A thread pool lets the sleeping handler run without blocking the server from taking
        // further requests.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 1 << 20 = 1048576 bytes, which the loop sends as 1024 chunks of 1024 bytes
            // at 20 ms each, about 20 s in all, far longer than the test runs.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // The server stopped
            }
        });
        slow.start();
        try {
            open();
            choose(12, 2);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancel is sent only once the download runs and its notification shows progress, so
            // it hits a transfer in progress.
            host.runUntil(() -> {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                return cache().getItem(EVENING).status == DOWNLOADING
                        && shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            }, 10000);
            choose(13, 2);
            await(CANCELLED);
            // The partly written copy is removed.
            assertFalse(new File(cache().getItemPath(EVENING)).exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheCopyAndResetsTheRecord() throws Exception {
        open();
        choose(12, 2);
        await(DOWNLOADED);
        File copy = new File(cache().getItemPath(EVENING));
        choose(19, 2);
        // Delete returns the record to READY rather than removing it.
        await(READY);
        assertFalse(copy.exists());
        assertFalse(cache().isCached(EVENING));
    }

    @Test
    public void rewindSetsTheStoredPositionToTheStart() {
        open();
        cache().setItemProgress(EVENING, 42000);
        // Rewind takes effect at once, so the assertion follows without running the host.
        choose(18, 2);
        assertEquals(0, cache().getItem(EVENING).progress);
    }

    @Test
    public void cacheFileIsLoadedOnTheNextStartWithTheOldScreenCacheMergedOnce() throws Exception {
        // The screen's own older cache file, which the service is expected to merge once and
        // delete.
        File oldFile = app.getFileStreamPath("Audio608077_cache.dat");
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setProgress(OTHER, 42000);
        old.save(oldFile);
        open();
        choose(12, 2);
        await(DOWNLOADED);
        // The old file's deletion marks that the merge has happened.
        host.runUntil(() -> !oldFile.exists(), 10000);
        // The way out, then the next start in a new process
        screen.pause().stop().destroy();
        // The service is torn down as well, so the next open starts a new one.
        cache().onDestroy();
        host.run();

        // Clears the registered cache as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        open();
        host.runUntil(() -> cache().isCached(EVENING), 10000);
        // The old file is already gone, so OTHER's 42000 ms can only come from the cache file
        // written by the previous run.
        assertEquals(42000, cache().getItem(OTHER).progress);
        assertTrue(new File(cache().getItemPath(EVENING)).exists());
    }

    @Test
    public void htmlAnswersAndNetworkErrorsEndInError() throws Exception {
        open();
        String page = "http://localhost:18077/page.html";
        // Called directly, since no row of the screen holds this URL.
        cache().downloadDefault(page);
        host.runUntil(() -> cache().getItem(page).status == ERROR, 10000);
        assertFalse(new File(cache().getItemPath(page)).exists());
        // With the server gone, the next download fails to connect and also ends in ERROR with no
        // file left.
        stopServer();
        choose(12, 2);
        await(ERROR);
        assertFalse(new File(cache().getItemPath(EVENING)).exists());
    }

    @Test
    public void cacheMapNamesCopiesByUriKeepsCopiesInMergesAndDropsTheOldestBeyondItsSize() throws Exception {
        List<String> told = new ArrayList<>();
        // A size of 2, with a deletion listener that logs the key and whether the file was
        // removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> told.add("deleted " + key + " " + success));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        // Names are stable per URI, keep the .wav extension and differ between URIs.
        String name = map.createFilename(EVENING);
        assertEquals(name, map.createFilename(EVENING));
        assertTrue(name.endsWith(".wav"));
        assertNotEquals(name, map.createFilename(OTHER));

        // getPath resolves names against this static directory, here the app's files folder.
        AudioCacheMap.directory = app.getFilesDir().getPath();
        File copy = new File(app.getFilesDir(), name);
        assertTrue(copy.createNewFile());
        map.setFilename(EVENING, name);
        map.setDownloaded(EVENING, true);
        map.setStatus(EVENING, DOWNLOADED);
        map.setStatus(OTHER, CANCELLED);
        assertEquals(copy.getPath(), map.getPath(EVENING));

        // The other map's records win, except over a downloaded copy it lacks
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus(EVENING, ERROR);
        other.setStatus(OTHER, QUEUED);
        map.mergeFrom(other);
        // EVENING keeps DOWNLOADED because the other map lacks its copy, while OTHER takes the
        // other map's QUEUED.
        assertEquals(DOWNLOADED, map.getStatus(EVENING));
        assertEquals(QUEUED, map.getStatus(OTHER));

        // A third key exceeds the size of 2, so EVENING, the oldest, is dropped and its file
        // deleted.
        map.setStatus("http://localhost:18077/third.wav", QUEUED);
        assertFalse(map.hasItem(EVENING));
        assertFalse(copy.exists());
        // The merge added no "OTHER QUEUED" entry, so merging does not notify the status listener,
        // and the deletion is logged before the third key's status.
        assertEquals(Arrays.asList(EVENING + " DOWNLOADED", OTHER + " CANCELLED", "deleted " + EVENING + " true",
                "http://localhost:18077/third.wav QUEUED"), told);
    }
}
