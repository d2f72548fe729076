package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
