package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of its playlist with MediaPlayer. The screen binds it for its state and starts
 * it with the transport actions; it reports state, track, position and errors through local
 * broadcasts and keeps a foreground notification while it has a track.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // The download cache the screen selects when it binds AudioCacheService
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist manager's static hand-offs; null when none runs.
     */
    private static volatile AudioService instance;

    int currentPlayer;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    // Playlist and track a PLAY intent asked for before that playlist was loaded
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /**
     * Called by the playlist manager on its worker thread with each fresh playlist it loads. If a
     * PLAY intent is waiting for that playlist, the service takes it and plays the track asked for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Same hand-off as onPlaylistLoaded, for an expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            currentPlayer = 0;
            play(pendingTrackIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return state;
    }

    /**
     * -1 while nothing is prepared.
     */
    int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while nothing is prepared.
     */
    int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return hasTrack() && currentItem.type.isLiveStream();
    }

    boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    /**
     * The title of the track being played, or no_track when there is none.
     */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null && item.title.length() > 0 ? item.title
                : getString(R.string.no_track);
    }

    /**
     * The item the player was last given; null before the first.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Shows the notification for the current track, in the foreground when asked; once stopped,
     * leaves the foreground and removes it.
     */
    void updateNotification(boolean foreground) {
        if (state == State.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent(this, Audio608077.class);
        intent.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.Audio608077_activity_title))
                .setContentText(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .build();
        if (foreground) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.Audio608077_activity_title), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A track of another playlist is played once the manager has loaded that playlist
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                updateNotification(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the track when it is the one paused, leaves it when it is already playing, and
     * otherwise starts it. An invalid index starts the first track in playing order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.Advance.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (state != State.Stopped && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                updateNotification(true);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Prepares the item at the index and starts it once prepared.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
        updateNotification(true);
    }

    /**
     * An asset is read from the app's assets (under the playlist's folder), a downloaded item
     * from its copy in the download cache, anything else from its URI.
     */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheFor(CACHE_FILENAME);
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (cache != null && cache.isCached(item.uri)) {
            player.setDataSource(cache.getPath(item.uri));
        } else {
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * At the end of a track the playlist decides what follows: the same track on repeat one, the
     * first after the last on repeat all, nothing after the last otherwise.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        updateNotification(false);
    }

    // Stops and tells the screen the current item could not be played
    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, getNowPlayingText()));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, currentPlayer);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
