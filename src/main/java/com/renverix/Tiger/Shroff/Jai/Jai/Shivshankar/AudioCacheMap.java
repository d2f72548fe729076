package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(String key) { return false; }
    boolean isCached(String key) { return false; }
    String getPath(String key) { return ""; }
    String getName(String key) { return ""; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.DownloadStatus getStatus(String key) { return CacheItem.DownloadStatus.NONE; }
    void setDownloaded(String key, boolean downloaded) { }
    void setStatus(String key, CacheItem.DownloadStatus status) { }
    void setProgress(String key, int progress) { }
    void setProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status) { }
    String getDirectory() { return ""; }
    String createFilename(String uri) { return ""; }
    void setFilename(String key, String name) { }
    void mergeFrom(AudioCacheMap other) { }
}
