/*
 * Tests the activity's Track info flow: each test picks a row's Track info item, waits for the
 * info AlertDialog and reads its sections, where a hidden section reads as null. Robolectric's
 * metadata retriever is fed through DataSource keys of the form "asset@offset", built from the
 * asset's start offset in the package. Only the live-stream test starts the media server, so the
 * other stream test sees it down. The last tests call LoadStreamMetadataTask directly, against a
 * JDK HttpServer on port 18078 that answers with a chosen status and body.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Lines in the dialog sections are joined with the platform separator, so expected texts are
     * built with it to match on any OS.
     */
    private static final String NL = System.getProperty("line.separator");
    private AndroidHost host;
    private ActivityController<Audio608077> controller;
    /**
     * Stays null unless a test starts a server, and stopServer only stops it in that case.
     */
    private MediaServer server;

    @Before
    public void openScreen() {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio608077.class).setup();
        host.run();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Chooses Track info in a row's context menu (group 6, item id = row). */
    private void chooseTrackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // Calls the activity's handler directly, so no context menu is ever shown.
        controller.get().onContextItemSelected(item);
    }

    private Dialog trackInfoDialog() throws Exception {
        // The support AlertDialog is required here, so the android.app ProgressDialog shown first
        // never satisfies the wait; only the info dialog does.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // INVISIBLE and GONE both give null; the id must exist in the dialog's layout or the cast
        // value is null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Asset descriptors are told apart by their offset in the app's package. */
    private DataSource asset(String name) throws Exception {
        // Any descriptor handed to the retriever then maps to "asset@" plus its offset, the same
        // key the method returns, so metadata added under that key is found when the app opens the
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = controller.get().getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + file.getStartOffset());
        }
    }

    @Test
    public void assetShowsArtistAlbumAndYearAndSurvivesRotation() throws Exception {
        // Metadata is registered before the row is chosen, because the read starts as soon as
        // Track info is picked.
        DataSource intro = asset("intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(intro, METADATA_KEY_ARTIST, "Ada Tone");
        ShadowMediaMetadataRetriever.addMetadata(intro, METADATA_KEY_ALBUM, "Signals");
        ShadowMediaMetadataRetriever.addMetadata(intro, METADATA_KEY_YEAR, "2019");
        chooseTrackInfo(0);
        // Straight after the choice only the progress dialog is up; the info dialog appears once
        // the read has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = trackInfoDialog();
        assertEquals("Intro", text(dialog, R.id.title_text));
        assertEquals("Ada Tone", text(dialog, R.id.artist_text));
        assertEquals("Signals", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app.", text(dialog, R.id.description_text));

        // Recreating simulates a rotation; the info dialog's contents must come back without
        // reading the asset again.
        controller.recreate();
        host.run();
        // Android shows its managed dialog 2 again after a rotation; Robolectric's showDialog stands in
        controller.get().showDialog(2);
        // The recreated activity's dialog still holds the artist read before the rotation.
        assertEquals("Ada Tone", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void rotationWhileAnAssetIsReadReadsItAgainBeforeThePlaylistIsBack() throws Exception {
        chooseTrackInfo(0);
        // Recreation happens before the host runs, so the read for row 0 is still pending while
        // the activity is rebuilt, and the title must still reach the dialog afterwards.
        controller.recreate();
        // Android prepares its managed progress dialog 3 again; Robolectric's showDialog stands in
        controller.get().showDialog(3);
        host.run();
        assertEquals("Intro", text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        // With the server up, its status line is "0,1,0,32,0,64,Evening news": no listeners yet,
        // 32 at most, and 64 kbps from 8000 samples × 8 bits × 1 channel / 1000.
        server = MediaServer.start(18077, new File("stubs/media"));
        chooseTrackInfo(3);
        Dialog dialog = trackInfoDialog();
        // The stream's title from the status page follows the track title after a blank line.
        assertEquals("Live radio" + NL + NL + "Evening news", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 0 of 32" + NL + "Peak listeners: 0" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void streamWithServerDownShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // No server is started, so the status request to port 18077 fails and the dialog falls
        // back to title and description.
        chooseTrackInfo(3);
        Dialog dialog = trackInfoDialog();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("The media server's live stream.", text(dialog, R.id.description_text));

        dialog.dismiss();
        chooseTrackInfo(3);
        // Choosing the same stream again starts no new task, so the failed status read is not
        // repeated.
        assertNull(controller.get().metadataTask);
        assertEquals("Live radio", text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
        chooseTrackInfo(1);
        Dialog dialog = trackInfoDialog();
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("A short chime bundled with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRead() throws Exception {
        // The decoder holds the read until the test lets it go
        CountDownLatch slowDecoder = new CountDownLatch(1);
        // The retriever's read blocks inside this transform until the latch is released, holding
        // the task in the background.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                slowDecoder.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return "asset@" + offset;
        });
        chooseTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is kept before cancelling so its status can still be polled afterwards.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) controller.get().metadataTask;
        progress.cancel();
        host.run();
        // The decoder is released only after the cancel, so the read finishes on a task that was
        // already cancelled.
        slowDecoder.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertFalse(progress.isShowing());
        // The progress dialog is still the latest one, so no info dialog was shown after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void readsTheStatusPage() {
        // Worked example: fields 3,1,5,40,2,96 give current 3, status 1, peak 5, max 40, unique 2
        // and bitrate 96, and the comma inside "News, then weather" is kept as part of the
        // details.
        LoadResult result = LoadStreamMetadataTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><body>3,1,5,40,2,96,News, then weather</body></html>");
        // currentListenersMax is expected to equal the max field, 40, so "Listeners: x of y" reads
        // current of maximum.
        assertEquals("3/40 1 5 40 96 News, then weather", result.currentListeners + "/" + result.currentListenersMax
                + " " + result.status + " " + result.peakListeners + " " + result.maxListeners + " "
                + result.bitrate + " " + result.getDetails());
        // A page with no fields, with only six fields, or with a non-numeric status gives null.
        assertNull(LoadStreamMetadataTask.parse("<html><body>Not found</body></html>"));
        assertNull(LoadStreamMetadataTask.parse("<body>3,1,5,40,2,96</body>"));
        assertNull(LoadStreamMetadataTask.parse("<body>3,up,5,40,2,96,News</body>"));
    }

    @Test
    public void statusPageErrorsGiveTheirReasonThenAnEmptyResult() throws Exception {
        // Holds the status code and body as a mutable array, so the handler lambda sees changes
        // made between the two reads.
        final Object[] reply = {404, ""};
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 18078), 0);
        page.createContext("/7.html", exchange -> {
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // For the JDK server a length of -1 means no response body, so an empty body is sent
            // that way rather than with length zero.
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            // The task is given the /live URL but only /7.html is served, so the status page is
            // read on the stream's host and port; a 404 reports reason -3 and is followed by an
            // empty result.
            assertEquals("http://localhost:18078/live -3 empty", readStatus());
            reply[0] = 200;
            reply[1] = "<html><body>Welcome</body></html>";
            // A 200 page that does not parse reports reason -1, again followed by an empty result.
            assertEquals("http://localhost:18078/live -1 empty", readStatus());
        } finally {
            page.stop(0);
        }
    }

    /**
     * Runs one status read and returns the callbacks in order, errors as "url reason" and results
     * as "empty" or "result", joined by spaces.
     */
    private static String readStatus() throws Exception {
        final List<String> calls = new ArrayList<>();
        LoadStreamMetadataTask task = new LoadStreamMetadataTask(new LoadStreamMetadataTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                // Compared by identity, so "empty" only appears when the task passes the very
                // instance LoadResult.empty() returns.
                calls.add(result == LoadResult.empty() ? "empty" : "result");
            }

            @Override
            public void onError(String error, int reason) {
                calls.add(error + " " + reason);
            }
        });
        // get() waits for the background work; the callbacks are posted to the main looper, and
        // idling it next delivers them before the list is read.
        task.execute("http://localhost:18078/live").get();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(" ", calls);
    }
}
