package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * Receives, on the main thread, the metadata a file or asset task read; null when nothing could be
 * read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
