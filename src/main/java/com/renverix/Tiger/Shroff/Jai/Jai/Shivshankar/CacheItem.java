package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * The download cache's record of one URI: the name of its copy in the cache folder, whether that
 * copy is downloaded, where the download or the player stands, and the stored play position.
 */
class CacheItem {
    enum DownloadStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    String fileName = "";
    DownloadStatus status = DownloadStatus.NONE;
    int progress;

    static CacheItem empty() { return new CacheItem(); }
}
