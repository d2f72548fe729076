/*
 * Builds the track info display on Audio608077 from an AudioItem alone: it removes dialog 3,
 * dismisses the progress dialog and resets the track info loader, then sets the title and
 * description from the item. Artist, album, year and shoutcast are blanked, then it refreshes,
 * marks track info as showing and shows dialog 2.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio608077 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio608077 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);

        audio.dismissProgressDialog();
        
        audio.resetTrackInfoLoader();
        
        audio.trackInfoTitle = item.title;
        
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description; 
        
        audio.refreshTrackInfo();
        
        audio.showingTrackInfo = true;
        audio.showDialog(2);     
    }

}
