package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
