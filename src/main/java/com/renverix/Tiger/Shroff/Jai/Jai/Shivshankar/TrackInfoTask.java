package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

/**
 * A running track info read (stream, file or asset) that the screen can cancel.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
