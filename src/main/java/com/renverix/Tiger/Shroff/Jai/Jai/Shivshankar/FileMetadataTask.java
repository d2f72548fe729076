package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.AsyncTask;

class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return null;
    }
}
