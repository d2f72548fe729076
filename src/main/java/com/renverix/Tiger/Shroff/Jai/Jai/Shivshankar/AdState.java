package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * Whether the app's screens show ads, decided once per process.
 */
class AdState {
    boolean initialized;
    boolean showAds;
}
