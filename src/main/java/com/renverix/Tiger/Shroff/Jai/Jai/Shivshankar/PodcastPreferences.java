package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;

class PodcastPreferences {

    /**
     * The app plays every track through the streaming player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
