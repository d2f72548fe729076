package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (/7.html at the stream's host and port) on a background thread.
 * The page's body is {@code current,status,peak,max,unique,bitrate,title}. On failure the callback
 * gets onError with the stream URI and a reason, then onLoaded(LoadResult.empty()).
 */
class LoadStreamMetadataTask extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask {
    interface LoadCallback {
        void onLoaded(LoadResult result);
        void onError(String error, int reason);
    }

    // Error reasons
    static final int NOT_A_STATUS_PAGE = -1;
    static final int IO_ERROR = -2;
    static final int HTTP_ERROR = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final LoadCallback callback;
    private String uri;
    private int reason;

    LoadStreamMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reason = HTTP_ERROR;
                return null;
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            LoadResult result = parse(html.toString());
            if (result == null) {
                reason = NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (ConnectException e) {
            // No server answers at the stream's address
            reason = HTTP_ERROR;
        } catch (IOException e) {
            reason = IO_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            callback.onError(uri, reason);
            result = LoadResult.empty();
        }
        callback.onLoaded(result);
    }

    /**
     * The status in a 7.html page, or null when the page holds no status line.
     */
    static LoadResult parse(String html) {
        // The title is last and may itself hold commas
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.currentListenersMax = result.maxListeners;
        result.details = fields[6].trim();
        return result;
    }
}
