package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class CacheItem {
    enum DownloadStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    String fileName;
    DownloadStatus status = DownloadStatus.NONE;

    static CacheItem empty() { return new CacheItem(); }
}
