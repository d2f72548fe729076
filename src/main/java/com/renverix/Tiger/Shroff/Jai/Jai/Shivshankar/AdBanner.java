package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner: the ad area is left empty.
 */
class AdBanner {

    static void setup(Context context, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
