package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;

/**
 * Stand-in for the ad service: there is no ad configuration, so no screen shows ads.
 */
class AdSupport {

    static Object getAdConfig(Context context) {
        return null;
    }
}
