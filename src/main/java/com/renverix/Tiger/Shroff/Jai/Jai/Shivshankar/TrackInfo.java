package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

class TrackInfo {
    String artist;
    String album;
    String year;
}
