package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one (SET_DOWNLOADED): marks
 * KEY downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * its file), saves that map to its file and answers SAVED or ERROR by local broadcast with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It runs in the foreground, as it is
 * started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(filename);
        Intent result = new Intent(AudioCacheService.UPDATER_BROADCAST_ERROR);
        AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    map.load(file);
            }
            map.setFilename(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            map.save(file);
            result.setAction(AudioCacheService.UPDATER_BROADCAST_SAVED);
        } catch (IOException | RuntimeException e) {
            // Answered as ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
