package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the app's private file FILENAME, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, with the request's extras (FILENAME, MERGE_AND_DELETE) echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(AudioCacheService.LOADER_BROADCAST_ERROR);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.load(getFileStreamPath(filename));
            AudioCacheService.registerCache(filename, map);
            result.setAction(AudioCacheService.LOADER_BROADCAST_LOADED);
        } catch (FileNotFoundException e) {
            result.setAction(AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND);
        } catch (IOException | RuntimeException e) {
            // A damaged file is an error like an unreadable one
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
