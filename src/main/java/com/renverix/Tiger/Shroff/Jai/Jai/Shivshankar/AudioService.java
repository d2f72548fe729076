package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    enum State { Preparing, Stopped, Playing, Paused }

    int currentPlayer;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void updateNotification(boolean foreground) { }
    State getState() { return State.Stopped; }
    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int position) { }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isStreaming() { return false; }
    boolean hasTrack() { return false; }
    String getNowPlayingText() { return ""; }
    AudioItem getCurrentItem() { return null; }
    String getPlayAction() { return "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.PLAY"; }
    String getPauseAction() { return "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.PAUSE"; }
    String getStopAction() { return "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.STOP"; }
    String getNextAction() { return "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.NEXT"; }
    String getPreviousAction() { return "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.audio.action.PREVIOUS"; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
