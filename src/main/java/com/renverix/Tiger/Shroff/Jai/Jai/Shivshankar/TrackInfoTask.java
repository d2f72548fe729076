package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
