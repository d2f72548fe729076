/*
 * Both checks read the active network's info, found without a passed Context by calling
 * ActivityThread.currentApplication through reflection. A missing application, manager or active
 * network, or a failed reflective call, gives null, which both checks read as false.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the running application's ConnectivityManager.
 */
class NetworkUtil {

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        try {
            // currentApplication is static, hence invoke with a null receiver.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = context == null ? null
                    : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
