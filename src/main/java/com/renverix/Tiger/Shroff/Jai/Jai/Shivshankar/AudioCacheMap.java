package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: one CacheItem per URI, at most maxSize of them; beyond that the oldest record
 * is dropped and its downloaded copy deleted, which deleteListener is told. Every status given to
 * an item is told to statusListener. A map is saved to its file one tab-separated line an item.
 * The methods are synchronized, since the saver and loader services use a map on their threads.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded copies, set by AudioCacheService when it is created.
     */
    static String directory = "";

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize)
                    return false;
                if (eldest.getValue().downloaded) {
                    String path = getPath(eldest.getKey());
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    // The record of the key, made when there is none
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        String name = getName(key);
        return name.length() > 0 ? directory + "/" + name : "";
    }

    synchronized String getName(String key) {
        return getItem(key).fileName;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.DownloadStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setStatus(String key, CacheItem.DownloadStatus status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.DownloadStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The same URI always gets the same name, keeping the URI's file extension.
     */
    String createFilename(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.nameUUIDFromBytes(uri.getBytes()) + (extension.length() > 0 ? "." + extension : "");
    }

    synchronized void setFilename(String key, String name) {
        item(key).fileName = name;
    }

    /**
     * Takes the other map's records, except where only this map's record has a downloaded copy.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!isCached(entry.getKey()) || entry.getValue().downloaded)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status + "\t"
                        + item.downloaded + "\t" + item.progress + "\n");
            }
        }
    }

    synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t");
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                item.status = CacheItem.DownloadStatus.valueOf(fields[2]);
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        }
    }
}
