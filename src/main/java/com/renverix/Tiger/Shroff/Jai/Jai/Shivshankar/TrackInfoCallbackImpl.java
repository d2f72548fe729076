/*
 * Callback that fills the track info fields on Audio608077 when a TrackInfo result arrives. It
 * removes dialog 3 and dismisses the progress dialog, takes title and description from the item,
 * and takes artist, album and year from the info, using empty strings when the info is null. It
 * refreshes, marks track info as showing, resets the loader and then shows dialog 2.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio608077 audio;
    final AudioItem item;
    
    TrackInfoCallbackImpl(Audio608077 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        
        audio.dismissProgressDialog();
        
        audio.trackInfoTitle = item.title;
        
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.refreshTrackInfo();
        
        audio.showingTrackInfo = true;
        
        audio.resetTrackInfoLoader();
        
        audio.showDialog(2);     
    }

}
