package com.melvitec.birdsong.international;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and modes. The screens build it
 * from their track arrays ({@link PlaylistBuilder}); the playlist managers expand, save and load it
 * ({@link PlaylistLoader}).
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    private static Random random = new Random();

    public String id, title, folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String creator, annotation, info, image;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order under SHUFFLE: list indexes, the current track first after a shuffle. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The list indexes in play order: the shuffled order under SHUFFLE, else the list's own. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the track before the current one in play order; before the first only when
     * repeating all tracks (to the last). Returns false when it can't move.
     */
    public boolean previous() {
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || sequence.isEmpty()) {
                return false;
            }
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Moves to the track after the current one in play order (the first when there is none).
     * A completed track repeats under ONE_TRACK; past the last track the list starts again only
     * under ALL_TRACKS. Returns false when it can't move.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || sequence.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** The same playlist: the same key, whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The track arrays name tracks to expand into a playlist: some files, a type for each. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(trackFilesResId);
        return files.length > 0 && files.length == types.length;
    }

    /** A fresh seed for the shuffle order. */
    public static void resetSeed() {
        random = new Random();
    }

    /**
     * Builds a playlist: the screens give it their key ({@link #folder}, which becomes both the
     * playlist's id and its asset folder) and their track arrays; the managers copy a template's
     * id, title and metadata and add the arrays' tracks.
     */
    public static class PlaylistBuilder {
        public String folder, title, ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator, annotation, info, image;

        private String[] files, titles, descriptions, types;
        private volatile boolean cancelled, pending, running;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.folder = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            pending = true;
            return this;
        }

        /** The playlist, or null when cancelled or when the arrays don't line up. */
        public Playlist build() {
            running = true;
            pending = false;
            try {
                Playlist playlist = new Playlist();
                playlist.id = folder;
                playlist.folder = folder;
                playlist.title = title;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.creator = creator;
                playlist.annotation = annotation;
                playlist.info = info;
                playlist.image = image;
                int count = files != null ? files.length : 0;
                if (count > 0 && (titles.length != count || descriptions.length != count || types.length != count)) {
                    return null;
                }
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem item = new AudioItem();
                    item.url = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = AudioItem.Type.valueOf(types[i].toUpperCase(java.util.Locale.US));
                    playlist.add(item);
                }
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a plain JSON file in the app's files, with the time
     * it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is bad. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.creator = json.optString("creator", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.info = json.optString("info", null);
                loaded.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.url = track.getString("url");
                    item.type = AudioItem.Type.valueOf(track.getString("type"));
                    item.title = track.optString("title", null);
                    item.description = track.optString("description", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.add(item);
                }
                playlist = loaded;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("creator", playlist.creator);
                json.put("annotation", playlist.annotation);
                json.put("info", playlist.info);
                json.put("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("type", item.type.name());
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
