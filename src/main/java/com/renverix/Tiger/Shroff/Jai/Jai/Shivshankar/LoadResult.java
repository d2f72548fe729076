package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * A live stream's status as its server's 7.html reports it. empty() is the no-data marker and is
 * compared by reference.
 */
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
