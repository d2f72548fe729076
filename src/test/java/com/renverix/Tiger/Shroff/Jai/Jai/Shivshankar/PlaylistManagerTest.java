/*
 * Checks how the Audio608077 screen gets its playlist through Audio608077_PlaylistManager: on
 * first start the playlist is expanded, partly from a local media server, shown and saved; later
 * starts load the saved file unless it is stale, and refresh, cancel and failures show up as local
 * broadcasts. setUp clears the manager's static current playlist and records each manager
 * broadcast as "<action suffix> <status>", so tests compare exact sequences. Tests that start a
 * MediaServer leave it in the server field for tearDown to stop, and each action is followed by
 * host.run() before results are read.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name under which the screen saves its playlist in the app's files directory.
     */
    private static final String FILE = "Audio608077_playlist.json";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private AndroidHost host;
    private MediaServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost();
        // The current playlist is held statically, so it is cleared to keep one test's list out of
        // the next.
        Audio608077_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Audio608077_PlaylistManager.BROADCAST_ERROR,
                Audio608077_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio608077_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio608077_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio608077_PlaylistManager.BROADCAST_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match; an intent with a category not in
        // the filter would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast as "<name> <status extra>"
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action after its last dot, such as PLAYLIST_LOADED, and a missing
                // status prints as null.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(Audio608077_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private ActivityController<Audio608077> open() {
        ActivityController<Audio608077> controller = Robolectric.buildActivity(Audio608077.class).setup();
        host.run();
        return controller;
    }

    private static String titles(Audio608077 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        // A null adapter, as when no list was ever shown, gives an empty string.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.append(i == 0 ? "" : ", ").append(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    private File saved() {
        return new File(app.getFilesDir(), FILE);
    }

    /**
     * Renames the saved list's first .m3u entry and dates it back by the given age.
     */
    private void editSaved(long age) throws Exception {
        // Item 4 is the first .m3u entry, Dawn in the expanded list, and becomes Sunrise; an age
        // of 2 * 86400000 ms dates the save two days back, while 0 keeps it current.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        json.getJSONArray("items").getJSONObject(4).put("title", "Sunrise");
        Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsShowsAndSaves() throws Exception {
        // Serves the files under stubs/media on port 18077, the host the expanded entries point
        // to.
        server = MediaServer.start(18077, new File("stubs/media"));
        Audio608077 activity = open().get();
        assertEquals("Intro, Chime, Evening, Live radio, Dawn, Night", titles(activity));
        assertTrue(saved().isFile());
        // With no saved file the load reports NOT_FOUND, then the expansion and the save follow.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
    }

    @Test
    public void secondStartLoadsTheSavedList() throws Exception {
        server = MediaServer.start(18077, new File("stubs/media"));
        // The full close and host.run() let the save finish; the server is then stopped, so only
        // the saved file can still supply Dawn and Night.
        open().pause().stop().destroy();
        host.run();
        server.stop();
        server = null;
        broadcasts.clear();
        assertEquals("Intro, Chime, Evening, Live radio, Dawn, Night", titles(open().get()));
        assertEquals("PLAYLIST_LOADED null", broadcasts.get(0));
    }

    @Test
    public void staleSavedListIsExpandedAnew() throws Exception {
        server = MediaServer.start(18077, new File("stubs/media"));
        open().pause().stop().destroy();
        host.run();
        // A save two days old counts as stale, so it is reported and a fresh expansion follows.
        editSaved(2 * 86400000L);
        broadcasts.clear();
        assertEquals("Intro, Chime, Evening, Live radio, Dawn, Night", titles(open().get()));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
    }

    @Test
    public void refreshExpandsAgainWhileItsSpinnerTurns() throws Exception {
        server = MediaServer.start(18077, new File("stubs/media"));
        Audio608077 activity = open().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        // While the refresh runs, its menu item shows an action view; once the host has run, the
        // view is removed.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
    }

    @Test
    public void returningReloadsTheSavedList() throws Exception {
        server = MediaServer.start(18077, new File("stubs/media"));
        ActivityController<Audio608077> controller = open().pause().stop();
        host.run();
        editSaved(0);
        // Restart and resume load the file again, so the renamed Sunrise shows that the list came
        // from disk.
        controller.restart().resume();
        host.run();
        assertEquals("Intro, Chime, Evening, Live radio, Sunrise, Night", titles(controller.get()));
    }

    @Test
    public void missingServerLeavesThePlaylistEntryOut() {
        // Without a server the .m3u entries are left out and the other four remain.
        assertEquals("Intro, Chime, Evening, Live radio", titles(open().get()));
    }

    @Test
    public void managerReportsMissingBadAndAbsentPlaylists() throws Exception {
        // Each request runs before the next is sent, so the four failure broadcasts arrive in this
        // order.
        app.startService(Audio608077_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        Files.write(saved().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        app.startService(Audio608077_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        app.startService(new Intent(Audio608077_PlaylistManager.ACTION_EXPAND, null, app, Audio608077_PlaylistManager.class));
        host.run();
        app.startService(new Intent(Audio608077_PlaylistManager.ACTION_SAVE, null, app, Audio608077_PlaylistManager.class)
                .putExtra(Audio608077_PlaylistManager.EXTRA_FILENAME, FILE));
        host.run();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]",
                broadcasts.toString());
    }

    @Test
    public void cancelStopsARunningExpansionAndLoad() throws Exception {
        final Audio608077_PlaylistManager manager = host.service(Audio608077_PlaylistManager.class);
        // Every request to this server cancels the manager mid-expansion and then answers 404.
        HttpServer cancelling = HttpServer.create(new InetSocketAddress("localhost", 18077), 0);
        // Cancels the expansion while it waits for the .m3u
        cancelling.createContext("/", exchange -> {
            manager.onStartCommand(new Intent(Audio608077_PlaylistManager.ACTION_CANCEL), 0, 0);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        cancelling.start();
        try {
            // The cancelled expansion shows nothing and saves nothing.
            assertEquals("", titles(open().get()));
        } finally {
            cancelling.stop(0);
        }
        assertFalse(saved().isFile());
        // The manager stays cancelled, so the next load it is given ends cancelled too
        app.startService(Audio608077_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        // Only the first three broadcasts are checked.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]",
                broadcasts.subList(0, 3).toString());
    }
}
