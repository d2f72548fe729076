package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
