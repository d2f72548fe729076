/*
 * Each start command is handled on the main thread and then queued on one worker thread. A cancel
 * is recorded in cancelTimes at once, before it is queued, while a download request runs
 * download() in its turn. download() checks the cancel record before connecting and before every
 * read, so a cancel reaches both a waiting and a running request. Every broadcast goes through
 * send(), which stamps the request's extras onto the outgoing intent.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one download at a time on its own thread,
 * and tells each step by local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR),
 * every broadcast carrying the request's extras back. An answer of an unacceptable MIME type is
 * an error. The CANCEL action takes effect at once: it stops the download of FROM_URI asked for
 * before its TIMESTAMP, running or waiting, and leaves no file.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar.FileDownloader.action.CANCEL";

    /**
     * One thread, so requests download in the order they arrive and never overlap; the map is
     * concurrent because the main thread writes it while the worker reads it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // The time of the latest cancel of each URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        if (cancel) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        }
        // Every start passes through the worker, so the service stops after its last one
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel)
                    download(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // A cancel covers every request of that URI stamped at or before it: a cancel at 1200
        // stops requests stamped 1000 and 1200, but not one stamped 1500.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Cancelled before it starts, the request makes no connection and goes straight to the
        // cancel branch below.
        boolean cancelled = isCancelled(from, timestamp);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                send(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING), request);
                connection = (HttpURLConnection) new URL(from).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                // Keeps the bare MIME type: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
                // missing header becomes the string "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null && refused.contains(type))
                    throw new IOException("Unacceptable content type " + type);
                // -1 when the server sends no length, and PROGRESS then carries -1 as the total.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk always send a progress broadcast.
                long shown = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The assignment keeps the last check, so leaving the loop by cancel leaves
                    // cancelled true and reaching the end of the stream leaves it false.
                    while (!(cancelled = isCancelled(from, timestamp)) && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        // The notification follows at most twice a second
                        if (System.currentTimeMillis() - shown >= 500) {
                            shown = System.currentTimeMillis();
                            send(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS)
                                    .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total), request);
                        }
                    }
                }
            }
            // Reached with cancelled true either from the check before connecting or from the read
            // loop; the deletion drops the partial copy.
            if (cancelled) {
                to.delete();
                send(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED), request);
            } else {
                send(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED), request);
            }
        } catch (IOException e) {
            // Any failure, including a non-200 answer such as "404 Not Found", removes whatever
            // was written.
            to.delete();
            send(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_ERROR)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()), request);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent intent, Intent request) {
        // An intent's categories must all be in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Queued requests still run, but the executor takes no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
