package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with the order they play in, the current track and the shuffle and
 * repeat modes.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /**
     * MANUAL is a user's next or previous; AUTOMATIC the move at the end of a track.
     */
    enum Advance { MANUAL, AUTOMATIC }

    private static Random random = new Random();

    String id;
    String name;
    String source;
    String folder = "";
    String description;
    String author;
    String category;
    String version;
    int flags;
    String extras;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in playing order.
     */
    List<Integer> order = new ArrayList<>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loader has read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        source = other.source;
        folder = other.folder;
        description = other.description;
        author = other.author;
        category = other.category;
        version = other.version;
        flags = other.flags;
        extras = other.extras;
        items = new ArrayList<>(other.items);
        order = new ArrayList<>(other.order);
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        currentIndex = other.currentIndex;
    }

    /**
     * Readies the state all playlists share: a fresh random source for shuffling.
     */
    static void prepare() {
        random = new Random();
    }

    /**
     * True when the screen's own track types, the array {@code <screen class>_track_types}, hold a
     * playlist entry that has to be fetched and expanded.
     */
    static boolean isExpandable(Context context) {
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (id != 0) {
            for (String type : context.getResources().getStringArray(id)) {
                if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /**
     * The same playlist, possibly another copy or version of it: the ids match.
     */
    boolean isSame(Playlist other) {
        return other != null && EqualityUtil.areEqual(id, other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Puts the items in a new random order, the current track first.
     */
    void shuffle() {
        resetOrder();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private void resetOrder() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    private List<Integer> playingOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE || order.size() != items.size()) {
            resetOrder();
        }
        return order;
    }

    /**
     * Moves to the track after the current one in playing order. At the end of a track, repeat
     * one stays on it; after the last track only repeat all (or a user's next) starts over.
     * Returns false when there is no track to move to.
     */
    boolean next(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if (advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in playing order, from the first to the last.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position > 0 ? position - 1 : order.size() - 1);
        return true;
    }

    /**
     * Reads a playlist saved by {@link #save} from the app's private files, and writes one there.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, CANCELLED, FAILED }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when no playlist was saved under the file name
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                JSONObject json = new JSONObject(readAll(in));
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.version = json.optString("version", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    loaded.order.add(order.getInt(i));
                }
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            } finally {
                in.close();
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("album", audioItem.album);
                    item.put("artist", audioItem.artist);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                json.put("order", new JSONArray(playlist.order));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        private static String readAll(InputStream in) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }

    /**
     * Builds a playlist from the parallel track arrays of a screen's resources. expand also
     * fetches each remote playlist entry (.m3u) and puts its tracks in the entry's place.
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, RESOURCES }

        String id;
        String name;
        String description;
        String author;
        String category;
        String version;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander(Context context) {
            // The screen sets ownerClassName itself after this
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The tracks as listed, a playlist entry included as it stands.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromName(entry(types, i))));
            }
        }

        /**
         * The tracks as listed, each playlist entry replaced by the tracks of the playlist it
         * names; one that can't be fetched is left out. Stops early when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(fetchM3u(files[i], entry(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.resetOrder();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * The entries of an M3U playlist: each line that is not a comment is a track address,
         * titled by the #EXTINF line before it; relative addresses are resolved against the
         * playlist's own.
         */
        private static List<AudioItem> fetchM3u(String address, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<AudioItem> entries = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        entries.add(new AudioItem(uri, title != null ? title : line, description,
                                AudioItem.Type.FILE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }
    }
}
