package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int status;
    int currentListeners;
    int currentListenersMax;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String details = "";

    static LoadResult empty() { return EMPTY; }

    String getDetails() { return details; }
}
