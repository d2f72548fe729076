package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.AsyncTask;

class LoadStreamMetadataTask extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask {
    interface LoadCallback {
        void onLoaded(LoadResult result);
        void onError(String error, int reason);
    }

    private final LoadCallback callback;

    LoadStreamMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        return LoadResult.empty();
    }
}
