/*
 * Shows one audio playlist with player controls, and keeps that playlist in step with a bound
 * AudioService for playback and a bound AudioCacheService for downloads. onCreate does one of two
 * things: it asks Audio608077_PlaylistManager to load the saved JSON playlist, or it builds the
 * playlist directly from string-array resources. PlaylistManagerReceiver then installs whatever
 * the manager loads or expands, and syncServicePlaylist hands it to the service. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters. The `playlist` field and the service's playlist are shared state:
 * isServiceOnPlaylist compares them, and most UI updates and broadcasts are ignored when they
 * differ.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that shows a playlist of audio tracks and the player controls.
 */
public class Audio608077 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Private static fields
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity in the process shares it; usesAds fills it the
     * first time and reuses the answer after that.
     */
    private static AdState adState = new AdState();

    // Private instance fields
    private int layoutColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. updateControls and the
     * Stopped handling compare it with the no_track string, and it travels through the saved
     * instance state.
     */
    private String statusText;
    private AudioService audioService; //NOTE: Will be null until service is started and activity is bound to service
    /**
     * Registered in onStart and set back to null in onStop; the null check in onStart keeps a
     * second registration from happening while one is active.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection and cleared in onStop or on disconnect; onStart binds the cache
     * service again only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService; //NOTE: Will be null until service is started and activity is bound to service
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Listens for LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts from the playlist
     * manager; its lifetime is onStart to onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects, and cancelled and cleared in onStop so it
     * stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (dialog 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo clears artist, album and year to empty
     * strings, so those sections are hidden unless the values come back from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) is up. It is parcelled
     * into the saved state, so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared whenever a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml with a stream URI to decide whether stream metadata must be fetched
     * again; restored from and written to the saved state under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Set from Playlist.isExpandable. It decides between loading through the manager and building
     * from resources, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays as soon as both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it, whichever acts first.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu; null before the menu is created and when
     * onCreateOptionsMenu removes the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a requested spinner while refreshMenuItem does not exist yet; onCreateOptionsMenu
     * starts the animation later, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needsRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog only fills
     * dialog 2 while this is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds a playlist that isSame as this
     * one, this field is replaced by the service's instance so both share position state.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * Views below are looked up lazily by their setters; seekBar and trackTitleView are dropped in
     * onStop and found again on the next update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Private instance fields - These are stored and reloaded if activity is re-created
    int activityIndex = -1;
    /**
     * Together with pendingItemIndex, this remembers which request (1 ringtone, 2 notification, 3
     * alarm) and which row started a permission or settings round trip; -1 means none pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created and reused by showToast.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. bindRequested is set before bindService,
     * so onStart does not bind twice while a connection is still pending, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries appear and whether their handlers act;
     * shareOnActionBar pins the share item in onCreateOptionsMenu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    // Private instance fields - These are not stored
    private boolean blinkVisible = false; //NOTE: This is the opposite of typical, so initial pass will be true
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no explicit
     * auto-play. It is consumed once by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    // Private service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The steps run in a fixed order. The service is taken from the binder, the controls are
        // refreshed, blinking resumes if paused, and then the two playlists are reconciled: an
        // empty service playlist receives ours, and a matching one replaces ours. Auto-play runs
        // only after that, so it plays on the reconciled playlist, and the shuffle and repeat
        // icons are updated last.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            // Bound to the service, get the service instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference that may yield null; serviceBound is still set, and
            // each later step checks audioService for null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update controls
            updateControls();

            // If paused on this playlist, start blink timer
            if (audioService != null && isServiceOnPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // If activity playlist exists and service playlist is empty,
            // set service playlist to activity playlist
            if (playlist != null && audioService != null) {

                // A service with no playlist or zero items receives this activity's playlist and
                // resets to player 0, so the service starts from this screen's list.
                if (audioService.getPlaylist() == null
                        || audioService.getPlaylist().size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.currentPlayer = 0;
                    audioService.updateNotification(false);
                }
                // Otherwise, take over the service playlist if it is the same one
                else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null
                            && svcPlaylist.size() != 0) {

                        // isSame decides that both are the same list, so the activity adopts the
                        // service's object; from then on, track changes made by the service show
                        // in this list, and the adapter receives the new reference.
                        if (playlist.isSame(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.currentPlayer = 0;
                            audioService.updateNotification(false);

                            // Pass new playlist to recycler view adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                }

                // If autoplay track index specified, start playing
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Update shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Private cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the shared cache file in the cache service, then queues this activity's own
        // cache file to be merged, then starts CacheSyncTask to check the list against storage and
        // playback.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {

            // Bound to the service, get the service instance from the binder
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Select the cache file
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {

                // If a cache is open, switch to it if the filename is different
                if (cacheService.cache != null) {

                    // Three cases. If an open cache has another non-empty name, it is registered
                    // and saved first, then selectCache runs with false. If the open cache has no
                    // name, selectCache runs with true. If no cache is open, selectCache runs with
                    // false. An open cache with the same name is left alone.
                    if (!filename.equals(cacheService.currentFilename)) {

                        // If had an open cache, add to save list and close
                        if (cacheService.currentFilename != null
                                && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.startSave(cacheService.currentFilename);
                            cacheService.selectCache(filename, false);
                        } else {
                            cacheService.selectCache(filename, true);
                        }
                    }
                } else {
                    cacheService.selectCache(filename, false);
                }
            }

            // Check for cache backup
            // The per-activity cache file is queued on AudioCacheLoader with MERGE_AND_DELETE set.
            // This happens only when the cache service has not marked it as not found and it is
            // not the cache already open, so the open cache is never merged into itself.
            filename = "Audio608077_cache.dat";
            if (filename.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, filename)
                    && !filename.equals(cacheService.currentFilename)) {
                // Queue for load and eventual merge
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FILENAME", filename);
                intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Check the list's cache records against storage and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio608077.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    // Initialize blink timer
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    // Initialize progress handler for updating seekbar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };

    /**
     * With the menu item present, the spinner layout replaces its action view at once. Without it,
     * refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing refreshSpinning too keeps a menu created later from starting a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the transport area from the service. When the service is missing or on another
     * playlist, everything resets to zero, no_track and not playing. Otherwise the seek range
     * comes from the duration, the position and times are shown, the seek listener is attached,
     * and the play and pause buttons match isPlaying. seekBar is looked up again on each call,
     * because onStop drops it.
     */
    private void updateControls() {

        // Update transport controls
        String currentTime;
        String totalTime;
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServiceOnPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Blank icon
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                // Get current position from the service
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when none is set yet or it is still the no_track
                    // placeholder, so text received from now-playing broadcasts is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // A duration of -1 shows as 0:00, the same as a missing position.
                    int totalTimeInt = audioService.getDuration();
                    totalTime = totalTimeInt != -1 ? TimeFormatter.format(totalTimeInt)
                            : "0:00";
                    setTotalTime(totalTime);
                    // Starts the once-a-second polling that progressRunnable keeps going while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000); // 1 sec
                        // delay
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Load transport controls
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // When progress is changed by user, jump to location
                        if (fromUser && audioService != null) {
                            if (isServiceOnPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager service reads the playlist from its static current slot. setCurrentPlaylist must
     * therefore run before startService, or the SAVE action would write whatever playlist was
     * there before. The file name matches the one used for loading and expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.SAVE",
                null,
                this,
                Audio608077_PlaylistManager.class);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILENAME",
                "Audio608077_playlist.json");
        Audio608077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and forces the time visible, so a stop landing on the invisible half of a
     * blink does not leave the time hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts the blink timer unless it is already running
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                // The first tick is posted after one interval. The running flag stops a second
                // post while one is queued, so repeated paused broadcasts do not speed up the
                // blink.
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Builds the text used for sharing a list item. With title "Song", album "A", no artist and
     * year "2001", the text is "Song (A, 2001)". A title with no extra fields stays bare. If the
     * item showsUri, a space and its URI follow. Without a title the text is the URI or "". The
     * result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {

        String textString = "";
        String titleString;
        String albumString;
        String artistString;
        String yearString;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        boolean shouldShowUri;

        if (item != null) {
            titleString = item.title;
            if (titleString != null
                    && titleString.length() > 0) {

                // Check for album, artist and year
                albumString = item.album;
                artistString = item.artist;
                yearString = item.year;
                hasAlbum = albumString != null && albumString.length() > 0;
                hasArtist = artistString != null && artistString.length() > 0;
                hasYear = yearString != null && yearString.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {

                    // Append album, artist and year info
                    textString = titleString + " (";
                    if (hasAlbum) {
                        textString += albumString;
                        if (hasArtist) {
                            textString += ", " + artistString;
                        }
                        if (hasYear) {
                            textString += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        textString += artistString;
                        if (hasYear) {
                            textString += ", " + yearString;
                        }
                    } else if (hasYear) {
                        textString += yearString;
                    }
                    textString += ")";
                } else {

                    // Don't append album or artist
                    textString = titleString;
                }

                // Append the track URI if the item asks for it
                shouldShowUri = item.showsUri();
                if (shouldShowUri) {
                    textString += (textString.length() > 0) ? " " : "";
                    textString += item.uri;
                }
            } else {

                // No title, use the track URI
                textString = item.uri;
                // A null or empty URI gives an empty string, so an item with no title and no URI
                // still formats cleanly.
                if (textString == null
                        || textString.length() <= 0) {
                    textString = "";
                } else {
                    textString = item.uri;
                }
            }
        } else {
            textString = "";
        }

        return getString(R.string.listening_to, textString);
    }

    /**
     * Sends LOAD for the same JSON file that savePlaylist writes; the manager answers later with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass either 0 or one day in
     * milliseconds as maxAge.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.LOAD",
                null,
                this,
                Audio608077_PlaylistManager.class);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILENAME",
                "Audio608077_playlist.json");
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The loader is finished once this runs, so its state is cleared at once. The dialog work is
     * posted to the activity's handler, which runs it on the thread that created the activity, so
     * the loader may call this from elsewhere. The progress dialog is removed and the track info
     * dialog opens with the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clear task and show message
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {

                            // Remove progress dialog
                            removeDialog(3);

                            // Build status string
                            String statusString;
                            // LoadResult.empty() is compared by reference, so only that shared
                            // instance, or null, counts as no stream data.
                            if (result != null
                                    && result != LoadResult.empty()) {
                                String newline = System.getProperty("line.separator");
                                // With details "128k stream", the title becomes the item title,
                                // two line separators, then "128k stream"; with no details it is
                                // the bare title.
                                trackInfoTitle = result.getDetails().length() > 0 ? item.title
                                        + newline + newline + result.getDetails() : item.title;
                                // Status lines are joined with the system line separator: online
                                // or offline from result.status, current listeners against their
                                // maximum, then peak listeners, max listeners and bitrate.
                                statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.currentListenersMax) +
                                        newline +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newline +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newline +
                                        getString(
                                                R.string.metadata_bitrate,
                                                result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                statusString = "";
                            }

                            // Show result in track info dialog
                            trackInfoShoutcast = statusString;
                            // Only stream status and description come from this path, so artist,
                            // album and year are emptied and onPrepareDialog hides those sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0; //NOTE: Reset scroll position
                            showingTrackInfo = true;
                            // showDialog triggers onPrepareDialog, which reads the trackInfo
                            // fields, so every field must be assigned before this call.
                            showDialog(2);

                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Drops the loader state without touching any dialog.
     */
    void resetTrackInfoLoader() {
        metadataTask = null;
        pendingItem = null;
    }

    void dismissProgressDialog() {
        removeDialog(3);
    }

    /**
     * Only the scroll offset is reset; the texts stay as they are.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE tints the button with primaryColor and keeps its current drawable; SEQUENTIAL and
     * any other value restore the shuffle drawable with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, reshuffling where
     * needed. It then updates the icon, saves the mode name under "PLAYLIST_MODE" and shows the
     * optional status toast. getShuffleMode reads that saved value first, so the choice outlasts
     * the activity.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // Apply the activity playlist's order to the service so it's synchronized
                boolean hasOrderFromActivity = false;
                // The service copies the activity's order only when sizes agree or the service has
                // no items. With an order of 10 and 10 service items, the order is copied; with 12
                // service items, the service shuffles on its own.
                if (playlist != null
                        && playlist.order != null
                        && (audioServicePlaylist.items == null
                        || audioServicePlaylist.items.size() == 0
                        || playlist.order.size() == audioServicePlaylist.items.size())) {
                    // A new list, so later changes to one playlist's order do not change the
                    // other's.
                    audioServicePlaylist.order = new ArrayList<>(playlist.order);
                    hasOrderFromActivity = true;
                }
                if (!hasOrderFromActivity) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode called right after reads the
                // new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * OFF uses the plain repeat drawable with accentColor, ONE_TRACK the repeat-one drawable with
     * primaryColor, and ALL_TRACKS the plain drawable with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's repeat mode is set before the local playlist's, then the icon, the
     * "REPEAT_MODE" preference and the optional toast follow; getRepeatMode reads the preference
     * first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button constant; the
     * cancel listener covers back and outside touches, which fire no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only MEDIA_MOUNTED counts here, so read-only storage blocks setting a ringtone, while
     * CacheSyncTask also accepts read-only storage.
     */
    private static boolean isStorageMounted() {
        boolean storageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageMounted = true;
        }
        return storageMounted;
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Shows exactly one of play or pause. isPlaying is forced false when the service plays another
     * playlist, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reference equality first, then every field through EqualityUtil. The instanceof checks also
     * fail for null, so a null against a non-null playlist is unequal, while two nulls are equal
     * by reference. Two distinct objects with matching name, id, source, folder, modes, flags,
     * extras, items and order are equal.
     */
    private boolean playlistsEqual(Playlist playlist1, Playlist playlist2) {
        boolean equal = playlist1 == playlist2;
        if (!equal) {
            if (playlist1 instanceof Playlist
                    && playlist2 instanceof Playlist) {
                equal = EqualityUtil.areEqual(playlist1.name,
                        playlist2.name);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.id,
                        playlist2.id);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.source,
                        playlist2.source);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.folder,
                        playlist2.folder);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.shuffleMode,
                        playlist2.shuffleMode);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.flags,
                        playlist2.flags);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.repeatMode,
                        playlist2.repeatMode);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.extras,
                        playlist2.extras);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.items,
                        playlist2.items);
                equal = equal
                        && EqualityUtil.areEqual(
                        playlist1.order,
                        playlist2.order);
            }
        }
        return equal;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist receives
        // the new one directly. When the service playlist differs from the activity's and is not
        // the same list as the new one, this returns early and the service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                // If playlists different, carry over the current track
                if (!playlistsEqual(svcPlaylist, playlist)) {
                    if (!svcPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when its item matches the service's current
                    // item; otherwise the current item is searched for in the new list.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.isSameItem(svcPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {

                            // Look for the same item first
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The exact item is tried first, then a case-insensitive URI
                                    // match. A track playing from URI "x.mp3" at index 3 that now
                                    // sits at index 5 moves the new playlist's index to 5, and no
                                    // match leaves the index unchanged.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // Otherwise look for the same URI
                            if (trackIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Apply state
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.currentPlayer = 0;
        }
    }

    /**
     * True only for a non-null value that differs from lastHtml; a null argument counts as not
     * new.
     */
    private boolean isNewHtml(String html) {
        return html != null
                && !html.equals(lastHtml);
    }

    /**
     * Records the request first, because the result comes back asynchronously to
     * onRequestPermissionsResult or to the rationale dialog. If a rationale is due, the request is
     * sent only after the user confirms. If the permission is already granted, the action runs at
     * once and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio608077.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already granted
        switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reusing one Toast replaces the shown text instead of queueing a new toast for each rapid
     * click; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means the text colour comes from the toolbar theme; if that theme attribute resolves to
     * 0, primaryColor keeps its previous value. accentColor starts as primaryColor and takes the
     * theme's accent when a toolbar theme exists. Both colours then tint the buttons, times and
     * title.
     */
    private void applyThemeColors(int primaryColorIn) {
        if (primaryColorIn == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils
                        .getTextColor(
                                ThemeUtils.getThemeColors(this, toolbarTheme));
            }
        } else {
            primaryColor = primaryColorIn;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils
                    .getAccentColor(
                            ThemeUtils.getThemeColors(this, toolbarTheme),
                            primaryColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up the pending values from there.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse(
                                        "package:com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M this permission is granted at install, so the check only applies from M
        // on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, so the ringtone option stays
        // enabled in that case.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the index on the activity playlist but takes the item from the adapter, and acts only
     * when both the item and the service exist. The service receives this playlist, then a play
     * intent with the index; a bind follows when needed, and onServiceConnected refreshes the
     * controls then.
     */
    private void playTrack(final int itemIndex) {

        // Ask service to play track
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.currentPlayer = 0;
            audioService.updateNotification(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Look up the track title view again on the next update
            trackTitleView = null;

            // If service not bound, bind
            if (!serviceBound) {
                bindRequested = true;
                // Binds with the same play intent; BIND_AUTO_CREATE creates the service if it is
                // not running.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }

            // Otherwise, update controls
            else {
                updateControls();
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and a
     * phone for the ringtone type. Each failed check shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type and does the work.
     */
    private void setAsRingtone(int number, int type) {
        if (isStorageMounted()) {

            if (playlist != null) {

                // Get selected item
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(number)) {
                    selectedItem = playlist
                            .getItem(number);
                }
                if (selectedItem != null) {
                    // Check for streaming file
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // No phone - can't set as ringtone
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        // Let the service copy the file and set it
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws. Every call in this
     * class passes one of the three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Dispatches on view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        // Play button
        if (viewId == R.id.play) {

            // Start service playing
            if (audioService != null) {

                // Set service playlist to activity playlist
                audioService.setPlaylist(playlist);
                audioService.currentPlayer = 0;

                // Pass track index
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }

        // Pause button
        else if (viewId == R.id.pause) {

            // Forward pause to audio service
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Stop button
        else if (viewId == R.id.stop) {

            // Forward stop to audio service
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }

        // Previous button
        else if (viewId == R.id.prev) {

            // If on current playlist, forward to service
            if (isServiceOnPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

            // Otherwise, move back one track
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // No playlist, inform user
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Next button
        else if (viewId == R.id.next) {

            // If on current playlist, forward to service
            if (isServiceOnPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

            // Otherwise, move forward one track
            else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // No playlist, inform user
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Shuffle button
        else if (viewId == R.id.indicator_shuffle) {

            // Update shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        // Repeat button
        else if (viewId == R.id.indicator_repeat) {

            // Update repeat mode
            String status = null;
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(mode, status);
        }
    }

    /**
     * Places a builder-made playlist with this activity's id, modes and owner in the manager's
     * slot, then asks the manager to expand it from the four string-array resources. The manager
     * saves afterwards and reports back through PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio608077_PlaylistManager.class);

        // Construct new playlist and set as current playlist in the manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio608077/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio608077_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio608077_track_files);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio608077_track_titles);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608077_track_descriptions);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio608077_track_types);
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.FILENAME",
                "Audio608077_playlist.json");
        intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Start refresh animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then restores
     * the saved scroll position. Auto-play runs only when the service is stopped, or paused on
     * another playlist. A service paused on this same playlist keeps its place, yet the auto-play
     * request is still used up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {

            // Reload playlist data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        restoreScrollPosition();

        if (playlist != null
                && audioService != null) {

            // If auto-play item specified, start playing
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSame(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistMatches);
                if (shouldAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            // If autoplay set, play first track
            else if (autoPlayPending) {
                boolean servicePlaylistMatches = playlist.isSame(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !servicePlaylistMatches);
                if (shouldAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns the saved value, or OFF when none is saved, whenever preferences
        // are available. The playlist and service fallbacks therefore apply only when getPrefs
        // returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, wins over
        // the playlist and service modes.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf needs the stored string to be an exact constant name; setRepeatMode stores
            // mode.name(), which is one.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored value comes from mode.name() in setShuffleMode, so it parses back to the
            // same constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreScrollPosition() {

        // Load last scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible. It also saves the
     * playlist state name and current index under "playerState" and "currentTrack".
     */
    private void saveScrollPosition() {

        // Save list scroll position
        if (layoutManager != null) {

            // Get first visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save first visible item index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save player state
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // Commit changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise it is the playlist's own
     * isSame check against the service's playlist.
     */
    private boolean isServiceOnPlaylist() {
        boolean isServiceOnPlaylist = false;
        if (audioService != null && playlist != null) {
            isServiceOnPlaylist = playlist
                    .isSame(audioService.getPlaylist());
        }
        return isServiceOnPlaylist;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click with no row, are ignored.
        if (position < 0) {
            return;
        }

        // Play track
        playTrack(position);
    }

    @Override
    protected final void setColors(int layoutColor, int textColor) {
        // -1 leaves the control bar background unchanged; textColor goes to applyThemeColors,
        // where -1 means use the theme.
        if (layoutColor != -1) {
            this.layoutColor = layoutColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.layoutColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public final void onPrepareContextMenu(ContextMenu menu, int position) {
        // Each item stores the row position as its id and the action as its group, and
        // onContextItemSelected reads both. Groups: 1 ringtone, 2 notification sound, 3 alarm, 4
        // share, 6 track info, 11 download and play, 12 download, 13 cancel download, 15 play,
        // 16 pause, 17 stop, 18 rewind, 19 delete download. An invalid position adds nothing.
        if (playlist != null && playlist
                .isValidIndex(position)) {

            // Try to load track info from local playlist
            AudioItem listItem = playlist
                    .getItem(position);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);

                // Add option to show track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Playback and download entries, each only where its handler acts on this row
            boolean currentTrack = audioService != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentTrack(position);
            if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (listItem != null && cacheService != null && cacheService.cache != null) {
                CacheItem.DownloadStatus status = cacheService.cache.getStatus(listItem.uri);
                if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            if (currentTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track, or whenever the cache service is bound,
            // since the handler can then reset a stored position.
            if (audioService != null && (currentTrack || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (listItem != null && cacheService != null && cacheService.isCached(listItem.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        // Names are relative to the package; onCreate matches them against this class's full name.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getPrefix() {
        return "Audio";
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.Audio608077_activity_title);
    }

    @Override
    protected final boolean usesAds() {
        // Decide once whether ads should be shown
        if (!adState.initialized) {
            // The first operand is false, so showAds is true only when AdSupport returns a
            // non-null ad config.
            adState.showAds = !"none".equals("none")
                    || (AdSupport.getAdConfig(this) != null);
            adState.initialized = true;
        }
        return adState.showAds;
    }

    @Override
    protected final void setLayout() {
        // Set content view
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onAdLoad() {
        super.onAdLoad();

        // Set ad banner
        AdBanner.setup(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 returns from the write-settings screen. If the permission is now granted and a
     * request is pending, the flow moves on to the storage step; otherwise the pending values are
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each menu item carries the row position as its item id and the action as its group, as set
     * up in onPrepareContextMenu. Items with id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Cases 1 to 3 need write-settings access first and the storage permission second; the
            // request code carries through both steps.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            // Builds share text from the selected row and falls back to the activity title when
            // the text is empty.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String playingText = buildNowPlayingText(selectedItem);
                            String sharedText = playingText.length() == 0
                                    ? getString(R.string.listening_to,
                                    ActivityNames.getTitle(this, activityIndex))
                                    : playingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this row with the playlist id, the manager prefix, the
            // title and a PendingIntent that reloads the playlist, then wraps it in a
            // PendingIntent for the cache service to fire when the download completes. The two
            // PendingIntents get separate request codes from RequestCodeGenerator, so one does not
            // replace the other.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio608077_PlaylistManager.getPreferenceKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio608077_PlaylistManager.createLoadIntent(this,
                                "Audio608077_playlist.json");
                        playIntent.putExtra(
                                "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI and autoplay intent, and the service
                            // starts on its own.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay; as with download-and-play, a bound service is
            // called directly and an intent is sent otherwise.
            case 12: // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadDefault(selectedItem.uri);
                        }
                    }
                }
                break;
            // The status is checked again here, since the download may have finished after the
            // menu was built. The cancel request carries the URI, the current time and the cache
            // file name.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.DownloadStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.DownloadStatus.QUEUED
                                    || status == CacheItem.DownloadStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra(
                                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // 14 shares the play path with 15.
            case 14:
            case 15: // Play
                playTrack(itemId);
                break;
            case 16: // Pause
                // Pause and stop act only on the current track of this playlist in the service;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.currentPlayer = 0;
                    audioService.updateNotification(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.currentPlayer = 0;
                    audioService.updateNotification(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, playback seeks to 0 and the stored progress is reset. For
            // other rows only the stored progress in the cache is reset. The list redraws whenever
            // something changed.
            case 18: // Rewind to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.currentPlayer = 0;
                        audioService.updateNotification(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the downloaded copy through the bound cache service, or by a DELETE intent
            // when it is not bound.
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, or they would not be found.
     * The order is: title, controls and listeners, list, activity index, restored state, then
     * either a playlist load request or a playlist built from resources, and finally volume
     * stream, ad banner, rotation and default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.Audio608077_activity_title);
        }

        // Inflate music player controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // View.NO_ID leaves the inflated root with the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Add listeners for transport controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton playerButton = findViewById(R.id.prev);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = findViewById(R.id.next);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = findViewById(R.id.indicator_shuffle);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = findViewById(R.id.indicator_repeat);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        // Create list to hold audio items
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Initialize layout manager for recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine activity index (position in the activity class list)
        if (activityIndex == -1) {
            String[] resNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int count = resNames.length;
            int index = -1;
            for (int i = 0; i < count; i++) {
                if (className.equals(prefix + resNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Initialize members
        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when the info dialog was showing or a fetch was pending; it
        // makes the load below ignore saved-file age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for playlist and load files
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; the result
        // will arrive by broadcast, and a spinner starts if it is expanding.
        if (!Audio608077_PlaylistManager.isLoadingOrExpanding(this)) {

            // Request playlist load
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefreshAction = true; // Show refresh action
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; 0 is passed while a
                // track info dialog is being restored.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? (24L * 60L * 60L * 1000L) // One
                        // day
                        : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built right away from the four string arrays, so
                // the list shows without waiting for the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio608077/playlist_0";
                builder.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;

                // Build the playlist from resources
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio608077_track_files),
                        res.getStringArray(R.array.Audio608077_track_titles),
                        res.getStringArray(R.array.Audio608077_track_descriptions),
                        res.getStringArray(R.array.Audio608077_track_types));

                // Set playlist options
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Update list
                refreshPlaylistView();
            }
        } else {

            // A fresh start computes the flags; a recreated activity keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needsRefreshAction = playlistExpandable;
            }

            // If expanding, start animating refresh
            if (Audio608077_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream type to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad banner
        AdBanner.setup(this, findViewById(R.id.contentAdLayout));

        // Get current rotation value
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay may return null, in which case the rotation stays at -1.
            displayRotation = display.getRotation();
        }

        // Start with default theme colors
        applyThemeColors(-1);

    }

    /**
     * Builds the managed dialogs: 2 is track info and 3 is the progress dialog. Each is created
     * once and refilled by onPrepareDialog on every show; removeDialog(3) discards the progress
     * dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2: // Track info
            {
                // Create track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = layout;
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                        this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dlg = dialogBuilder.setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3: // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and clears its state,
                // so a late result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancel the running task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only when
     * needsRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Load menu resource
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share item
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh action
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task if still running
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that are not handled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The service's current track wins: listening_to with its now-playing text, plus its
            // URI when the item showsUri. Without a service track, the playlist's current item is
            // used, and the activity title is the last resort.
            case R.id.share: {
                String playingText = "";

                // If the service has a track, share it
                if (audioService != null
                        && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the track URI if the item asks for it
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.showsUri()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                }

                // Otherwise share the current track of the playlist
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem listItem = playlist.getCurrentItem();
                    playingText = buildNowPlayingText(listItem);
                }

                // Nothing playing, share the activity title
                String sharedText = (playingText.length() == 0) ? getString(
                        R.string.listening_to,
                        ActivityNames.getTitle(this, activityIndex))
                        : playingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        sharedText);
                startActivity(intent);
            }
            break;
            // The scroll position is saved before expanding, because refreshPlaylistView restores
            // it once the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and player state are saved on every pause, so the list reopens at the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Each of the
     * five sections is shown only when its text is non-empty, and an empty title shows
     * track_has_no_title. Dialog 3 starts the loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        View layout;
        TextView tv;
        AudioItem listItem;
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    layout = trackInfoView;

                    // Set text
                    tv = layout.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View headerView = layout.findViewById(R.id.artist_heading);
                    View dividerView = layout.findViewById(R.id.artist_line);
                    tv = layout.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = layout.findViewById(R.id.album_heading);
                    dividerView = layout.findViewById(R.id.album_line);
                    tv = layout.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = layout.findViewById(R.id.year_heading);
                    dividerView = layout.findViewById(R.id.year_line);
                    tv = layout.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = layout.findViewById(R.id.shoutcast_heading);
                    dividerView = layout.findViewById(R.id.shoutcast_line);
                    tv = layout.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = layout.findViewById(R.id.description_heading);
                    dividerView = layout.findViewById(R.id.description_line);
                    tv = layout.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = layout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // contents; before layout there would be nothing to scroll.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0,
                                                        trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start retrieval of track info
                listItem = pendingItem;
                if (listItem != null) {

                    // A live stream is fetched through LoadStreamMetadataTask only when its URI
                    // differs from lastHtml; otherwise the dialog opens at once without stream
                    // data.
                    if (listItem.type.isLiveStream()) {

                        // Check if track is same as last retrieved
                        if (isNewHtml(listItem.uri)) {
                            pendingItem = listItem;
                            TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, listItem);
                            LoadStreamMetadataTask streamTask = new LoadStreamMetadataTask(
                                    callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{listItem.uri});
                        }

                        // Else, show the dialog without stream info
                        else {
                            showTrackInfo(listItem, LoadResult.empty());
                        }
                    } else {
                        // Get metadata from local file
                        pendingItem = listItem;

                        TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this,
                                listItem
                        );
                        // Assets are opened here to get an AssetFileDescriptor. playlist.folder is
                        // used as the asset subfolder when not empty: folder "music" and URI
                        // "a.mp3" give "music/a.mp3". A playlist still loading after a rotation
                        // gives no folder.
                        if (listItem.isAsset()) {
                            // Asset item, open the asset descriptor on the ui thread
                            AssetMetadataTask getInfoTask = new AssetMetadataTask(
                                    callback);
                            metadataTask = getInfoTask;
                            try {
                                String assetPath = listItem.getAssetPath(playlist != null ? playlist.folder : null);
                                getInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this,
                                            listItem));
                                }
                            }

                        }
                        // File item, not asset
                        else {

                            // Load the audio file on a background thread
                            FileMetadataTask metaTask = new FileMetadataTask(
                                    callback);
                            metadataTask = metaTask;
                            metaTask.execute(new String[]{listItem.uri});
                        }
                    }
                }
                // Else, remove progress dialog
                else {
                    // No pending item means nothing to load, so UnableToGetTrackInfoRunnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the submenu items that match the current shuffle and repeat modes, as read from
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The row comes from pendingItemIndex saved before the request. Both pending values are
     * cleared after any result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingItemIndex = pendingRequestCode = -1;
    }

    /**
     * Only expandable playlists reload. A last status of EXPANDED expands again; SAVED loads the
     * file with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.reset();

            // Reload the list depending on the playlist manager's last status
            PlaylistStatus status = Audio608077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24L * 60L * 60L * 1000L);
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Record that the activity is being recreated for a configuration change
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll is read from the live view only while the info dialog is showing; otherwise no
     * "TrackInfoScrollY" entry is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action, and starts and binds the cache service. It then
     * registers the three receivers on the local broadcast manager and refreshes the controls;
     * each step is guarded, so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {

        // Always call superclass
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.PLAYER_TYPE", 0);
            // bindService alone does not start AudioService, so the connection and its playlist
            // setup happen in onServiceConnected.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service
        if (!cacheServiceBound) {
            // Started as well, so it outlives the screen while a download runs
            startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver to handle audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Listen to setting ringtones, etc.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        // Listen for playlist loading and saving
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Update controls
        updateControls();

    }

    /**
     * The playlist is saved first, while it is still intact. The sync task is cancelled before the
     * services are unbound, so it stops reading them. Receivers are unregistered, cached views are
     * dropped, and the spinner is stopped, since the menu item may be gone on return.
     */
    @Override
    public void onStop() {
        // Always call superclass
        super.onStop();

        // If playlist is expandable and not saving or expanding, save playlist when stopping activity
        if (playlistExpandable
                && !Audio608077_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If service bound or its bind still pending, unbind
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone messages
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references
        trackTitleView = null;
        seekBar = null;

        // Ensure that refresh animation stops
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService, but it takes no action on
     * them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs the playlists the manager produces. LOADED and EXPANDED both keep the user's modes,
     * sync the service, refresh the list and icons, and install the playlist in the service when
     * that is allowed. LOADED also saves and refreshes the controls, NOT_LOADED starts an
     * expansion, and ERROR stops the spinner for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Update the service only if it has no playlist or the same one
                boolean updateService;
                // Decided before `playlist` is replaced, so the test compares the service with the
                // old playlist. The service is updated only when it has no playlist or is on this
                // one.
                updateService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(
                        playlist)));

                // Remember playlist options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update UI with new playlist
                Playlist localPlaylist = Audio608077_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    // The modes from preferences overwrite those in the loaded file, so a reload
                    // keeps the user's current shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Notify list of new playlist
                    refreshPlaylistView();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save new playlist
                    savePlaylist();

                    // Update service playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentPlayer = 0;
                    }

                    // Update transport controls
                    updateControls();

                    // If paused on this playlist, start blink timer
                    if (audioService != null && isServiceOnPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Update the service only if it has no playlist or the same one
                boolean updateService;
                updateService = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(
                        playlist)));

                // Remember playlist options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update UI with new playlist
                Playlist localPlaylist = Audio608077_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Notify list of new playlist
                    refreshPlaylistView();

                    // Update shuffle and repeat buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update service playlist
                    //NOTE: The expanded playlist is not saved here
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.currentPlayer = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();

            } else if (!"com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.Audio608077.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // For ERROR, the STATUS extra must hold a PlaylistStatus constant name; only
                // ERROR_EXPANDING gets a response, which stops the spinner.
                String statusName = intent.getStringExtra(
                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped while the
     * service plays another playlist, so this screen only follows its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isServiceOnPlaylist()) {
                return;
            }

            // State changed
            if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.STATE");
                // The STATE extra must hold an AudioService.State constant name. Preparing shows
                // the new title and a reset position; Stopped clears position, buttons and title;
                // Playing rebuilds the controls; Paused starts the blink.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked on stop unless it is still the no_track
                        // placeholder, so the placeholder survives.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update icon
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent.getStringExtra(
                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real title that arrives while the service is
                // stopped is replaced by "", matching the Stopped case, unless the current text is
                // the placeholder.
                if (title == null
                        || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra(
                        "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * Checks each playlist row's cache record against storage and, when the service is bound,
     * against playback. It runs on a background thread, reading the activity's fields, and returns
     * whether any record changed. onPostExecute then redraws the list. Each loop checks
     * isCancelled per row, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio608077 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since only the file's existence is
                // checked.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean connected = NetworkUtil.isConnected();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;

                    // Get current item of the service if it is on this playlist
                    boolean isServiceOnPlaylist = activity.playlist
                            .isSame(activity.audioService.getPlaylist());
                    if (isServiceOnPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() stands in as the
                        // current item, and isServiceOnPlaylist keeps the current-item branches
                        // from acting.
                        currentItem = AudioItem.empty();
                    }
                    boolean isCurrentItem;
                    int count = activity.playlist
                            .size();
                    for (int i = 0; i < count
                            && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist
                                .getItem(i);

                        // Validate
                        if (listItem == null) {
                            continue;
                        }

                        // Check cache status
                        String key = listItem.uri;

                        // Compare URIs
                        isCurrentItem = ((currentItem != null
                                && listItem.uri != null && currentItem.uri != null) &&
                                (AudioItem.normalizeUri(
                                        listItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri))));

                        // If cached, verify exists on external storage
                        if (activity.cacheService
                                .hasItem(key)) {
                            CacheItem item = activity.cacheService.getItem(key);

                            // If downloaded...
                            if (item.downloaded) {
                                boolean exists = false;
                                if (mounted
                                        && activity.cacheService != null) {
                                    if ((item.fileName != null
                                            && item.fileName.length() > 0)
                                            && new File(
                                            activity.cacheService
                                                    .getItemPath(
                                                            key)).exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService
                                            .setItemPinned(key,
                                                    false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                boolean exists = false;
                                if (mounted
                                        && activity.cacheService != null) {
                                    if ((item.fileName != null
                                            && item.fileName.length() > 0)
                                            && new File(
                                            activity.cacheService
                                                    .getItemPath(
                                                            key)).exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    activity.cacheService
                                            .setItemPinned(key,
                                                    true);
                                } else {
                                    activity.cacheService
                                            .setItemStatus(
                                                    key, CacheItem.DownloadStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.DownloadStatus status = item.status;

                            // If connected and queued, start
                            if (connected
                                    && status == CacheItem.DownloadStatus.QUEUED) {
                                if (listItem.isDownloadable()
                                        && !listItem.type.isLiveStream()) {
                                    activity.cacheService
                                            .downloadDefault(listItem.uri);
                                }
                            }

                            // Status is playing or streaming, stop it if no longer
                            // playing
                            else if (status == CacheItem.DownloadStatus.PLAYING
                                    || status == CacheItem.DownloadStatus.STREAMING) {
                                if (!isServiceOnPlaylist
                                        || !isCurrentItem) {
                                    activity.cacheService
                                            .setItemStatus(
                                                    key,
                                                    CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Check for current item playing
                        if (isServiceOnPlaylist
                                && isCurrentItem) {
                            CacheItem.DownloadStatus latestStatus = null;

                            // Mark current item as streaming, playing or paused
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    latestStatus = CacheItem.DownloadStatus.STREAMING;
                                } else {
                                    latestStatus = CacheItem.DownloadStatus.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                latestStatus = CacheItem.DownloadStatus.PAUSED;
                            }
                            if (latestStatus != null) {
                                activity.cacheService
                                        .setItemStatus(
                                                key,
                                                latestStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Loop through list and verify cached items
                    int count = activity.playlist
                            .size();
                    for (int i = 0; i < count
                            && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist
                                .getItem(i);
                        if (listItem == null) {
                            continue;
                        }

                        // If cached, check status
                        String uri = listItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService
                                    .getItem(
                                            uri);

                            // If downloaded, confirm exists. If not, flag as
                            // deleted.
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (mounted
                                        && activity.cacheService != null) {
                                    if ((cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                            && new File(
                                            activity.cacheService
                                                    .getItemPath(
                                                            uri)).exists()) {
                                        exists = true;
                                    }
                                }

                                // If not found, flag as deleted
                                if (!exists) {
                                    activity.cacheService
                                            .setItemPinned(uri, false);
                                    changed = true;
                                }
                            }

                            // If marked downloaded, confirm the file exists
                            else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                boolean exists = false;
                                if (mounted
                                        && activity.cacheService != null) {
                                    if ((cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                            && new File(
                                            activity.cacheService
                                                    .getItemPath(
                                                            uri)).exists()) {
                                        exists = true;
                                    }
                                }

                                // If exists, mark finished
                                if (exists) {
                                    activity.cacheService
                                            .setItemPinned(uri, true);
                                } else {
                                    activity.cacheService
                                            .setItemStatus(
                                                    uri,
                                                    CacheItem.DownloadStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The Boolean comes from doInBackground; the list redraws only when the task was not
         * cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object changedObj) {
            Boolean changed = (Boolean) changedObj;
            if (!isCancelled()
                    && changed) {
                // If changed, notify recycler adapter
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView
                            .getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
