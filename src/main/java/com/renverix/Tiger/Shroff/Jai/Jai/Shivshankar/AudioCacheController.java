package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * The download cache as its users see it; AudioCacheService implements it.
 */
interface AudioCacheController {
    /**
     * Told each time an item of a cache map is given a status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
