package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a file track's artist, album and year on a background thread; the URI is a path or a
 * remote http(s) address.
 */
class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a track the device can read
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
