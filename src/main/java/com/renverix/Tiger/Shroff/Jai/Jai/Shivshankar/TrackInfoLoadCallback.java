package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * Routes the metadata result for one item to the owning Audio608077.
 */
final class TrackInfoLoadCallback implements LoadStreamMetadataTask.LoadCallback {
    final Audio608077 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio608077 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String error, int reason) {
        // Only an HTTP error or a page that is not a status page keeps the error text. Every other
        // failure is dropped.
        if (reason == LoadStreamMetadataTask.HTTP_ERROR || reason == LoadStreamMetadataTask.NOT_A_STATUS_PAGE) {
            audio.lastHtml = error;
        }
    }
}
