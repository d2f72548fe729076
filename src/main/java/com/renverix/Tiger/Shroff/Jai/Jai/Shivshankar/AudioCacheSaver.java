package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name and answers SAVED or ERROR by local broadcast with FILENAME. It runs in the
 * foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache service started with startForegroundService shows while it works
     * (required from API 26), on the channel AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(AudioCacheService.SAVER_BROADCAST_ERROR);
        AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        try {
            if (map != null) {
                map.save(getFileStreamPath(filename));
                result.setAction(AudioCacheService.SAVER_BROADCAST_SAVED);
            }
        } catch (IOException e) {
            // Answered as ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
