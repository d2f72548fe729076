/*
 * Runnable that removes dialog 3 from Audio608077 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio608077 audio;
    
    UnableToGetTrackInfoRunnable(Audio608077 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                
    }

}
