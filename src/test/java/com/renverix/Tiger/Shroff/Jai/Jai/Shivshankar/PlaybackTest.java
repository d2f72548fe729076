/*
 * Drives the playback screen end to end under Robolectric: each test taps rows, buttons or menu
 * items on an Audio608077 activity, advances the main looper's clock, then checks the AudioService
 * state, the on-screen texts and the foreground notification. openScreen gives the shadow media
 * player fixed durations and a 100 ms prepare time for every source, so advancing 100 ms finishes
 * preparing and advancing by a track's length reaches its end. The helpers at the bottom pair
 * every action with host.run() before a test reads state. The last tests build Playlist objects
 * directly to check its order, repeat and shuffle rules, and check TimeFormatter on its own.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Source of row 3; aTrackThatCannotBePlayedStopsWithAMessage makes the shadow player throw
     * when given it.
     */
    private static final String LIVE = "http://localhost:18077/live";
    private AndroidHost host;
    private ActivityController<Audio608077> controller;
    private Audio608077 activity;
    /**
     * Looked up from the host only after the activity is set up and the host has run once; tests
     * read its state and position alongside the views.
     */
    private AudioService service;

    /**
     * The host's player knows an asset by its place in the app package: Intro lasts 1:05, Evening
     * (by its URI) 2:00, every other source 1:30; each takes 100 ms to prepare.
     */
    @Before
    public void openScreen() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Names a file-descriptor source by its offset alone, so the map below can key the intro
        // asset by the same string the player gets when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        final Map<DataSource, MediaInfo> media = new HashMap<>();
        // The descriptor is only needed for its start offset and is closed right after.
        try (AssetFileDescriptor intro = app.getAssets().openFd("intro.wav")) {
            media.put(DataSource.toDataSource("asset at " + intro.getStartOffset()), new MediaInfo(65000, 100));
        }
        media.put(DataSource.toDataSource("http://localhost:18077/evening.wav"), new MediaInfo(120000, 100));
        // Any source missing from the map, such as the chime asset, gets 90000 ms; that is why
        // later tests advance 100 + 90000 to reach the end of row 1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.containsKey(source) ? media.get(source)
                : new MediaInfo(90000, 100));
        host = new AndroidHost();
        // setup() takes the activity through create, start and resume before the host runs.
        controller = Robolectric.buildActivity(Audio608077.class).setup();
        activity = controller.get();
        host.run();
        service = host.service(AudioService.class);
    }

    @Test
    public void aTappedRowPlaysItsTrack() {
        tapRow(0);
        // Preparing holds until the 100 ms prepare time has passed on the looper clock.
        assertEquals(AudioService.State.Preparing, service.getState());
        advance(100);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Intro", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The foreground notification's content text carries the track title as well.
        assertEquals("Intro", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Row 2's source is the evening URI, so its total shows 2:00 from 120000 ms.
        tapRow(2);
        advance(100);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeUntilPlayResumes() {
        tapRow(1);
        // 3100 ms is 100 ms of prepare plus 3000 ms of play, which the position check at the end
        // relies on.
        advance(3100);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks with a 500 ms half period: hidden after the first
        // 500 ms, shown after the second.
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        // Play is pressed mid-blink; the time must be visible again whatever phase the blink was
        // in.
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Pausing kept the position, so at least the 3000 ms played before the pause remain.
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() {
        tapRow(0);
        // Two nexts before any prepare completes move from row 0 to row 2, Evening.
        click(R.id.next);
        click(R.id.next);
        advance(100);
        assertEquals("Evening", text(R.id.track_title));
        // Previous from Evening goes back to row 1, Chime, and playback resumes once it prepares.
        click(R.id.prev);
        advance(100);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayerAndTheTime() {
        tapRow(1);
        advance(100);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 61000 ms formats as
        // 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        tapRow(1);
        advance(100);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // After stop the position is reset, so the current time shows 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSavedAppliedAndKeptOnRestart() {
        // One tap on each indicator turns the starting modes into SHUFFLE and ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Recreating destroys and rebuilds the activity; the new one must show the same modes in
        // its menu checks.
        controller.recreate();
        host.run();
        activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the menu's checks reflect the current modes before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        // With ONE_TRACK, the end of row 1 (100 ms prepare plus 90000 ms) prepares the same index
        // again.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        advance(100 + 90000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Preparing, service.getState());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // With ALL_TRACKS, the end of the last row wraps to row 0, Intro.
        int last = service.getPlaylist().size() - 1;
        tapRow(last);
        advance(100 + 90000);
        assertEquals("Intro", text(R.id.track_title));
        Playlist playlist = service.getPlaylist();
        // Reshuffles until order[1] is not index 1, so the next track differs from the one
        // sequential order would give.
        do {
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        } while (playlist.order.get(1) == 1);
        int second = playlist.order.get(1);
        // Shuffle keeps the current track first in order, so Intro's end after 65000 ms leads to
        // order[1].
        advance(100 + 65000);
        assertEquals(second, playlist.getCurrentIndex());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Sequential order with repeat off gives the last row nothing to move to, so playback
        // stops at its end.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        tapRow(last);
        advance(100 + 90000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shareCarriesTheNowPlayingTextOrTheRow() {
        tapRow(1);
        advance(100);
        // The options-menu share uses the playing track, row 1 Chime; the context-menu share below
        // uses the long-pressed row even though Chime still plays.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Chime", shared.getStringExtra(Intent.EXTRA_TEXT));
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(menu);
        MenuItem share = null;
        // The share entry is the context-menu item in group 4; if several matched, the loop would
        // keep the last.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        assertEquals("Listening to Evening", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAMessage() {
        // The shadow player throws when given LIVE, so tapping row 3 fails at once and no clock
        // advance is needed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("refused"));
        tapRow(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Live radio.", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * A PLAY for a track of another playlist has that playlist loaded first, as the autoplay of a
     * download asks.
     */
    @Test
    public void playingAnotherPlaylistLoadsItFirst() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // A two-track playlist with id saved/1 is written to saved.json; the PLAY intent below
        // names track 1 of that id and carries a pending intent that loads the file.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("saved/1", "Saved");
        other.setTracks(new String[]{"intro.wav", "chime.wav"}, new String[]{"A", "B"}, null,
                new String[]{"asset", "asset"});
        new Playlist.PlaylistLoader(other.build()).save(app, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved/1");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, Audio608077_PlaylistManager.createLoadIntent(app, "saved.json"), 0));
        app.startService(play);
        host.run();
        // The service ends on the saved playlist and its track 1, titled B, not on the screen's
        // list.
        assertEquals("saved/1", service.getPlaylist().id);
        assertEquals("B", service.getNowPlayingText());
    }

    @Test
    public void playlistOrderFollowsRepeatAndShuffle() {
        Playlist.PlaylistExpander three = new Playlist.PlaylistExpander("p", "P");
        three.setTracks(new String[]{"a", "b", "c"}, null, null, null);
        Playlist playlist = three.build();
        // From the last index, an automatic next with repeat off returns false, while a manual
        // next wraps to 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.Advance.AUTOMATIC));
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.Advance.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.Advance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // shuffle() is called with index 1 current, so 1 must head the order; automatic nexts then
        // walk the order until next returns false.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(Integer.valueOf(1), playlist.order.get(0));
        // All three indices are reached before the walk ends.
        assertEquals(3, played.size());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // -1 shows as 0:00; seconds are floored, so 59999 shows 0:59; 3723000 ms is 1 h 2 min 3 s
        // and gains an hour field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    /**
     * Scrolls the row into place and idles the main looper so the RecyclerView lays it out; an
     * off-screen row would have no view holder to return.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void advance(int millis) {
        // idleFor moves the looper clock and runs what falls due, which is how prepare delays,
        // track ends and the blink happen in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
