package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from a track's own metadata; a field is null when the track does
 * not name it.
 */
class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * The metadata of the retriever's data source, or null when it names none of the three.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }
}
