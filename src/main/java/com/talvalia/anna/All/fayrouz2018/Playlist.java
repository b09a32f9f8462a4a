/*
 * Keeps a screen's tracks in list order together with a separate play order, and moves a current
 * index through them for next and previous under the shuffle and repeat modes. PlaylistExpander
 * collects tracks from resource arrays or downloaded XSPF files and copies them into a new
 * Playlist in build. PlaylistLoader writes a Playlist to a private JSON file and reads it back,
 * with its current index and shuffled order. Expander and loader share LoaderState and keep it in
 * a volatile field, so a cancel from another thread is seen between steps and leaves them with no
 * result.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A screen's list of tracks, with the current track and the play order that shuffle and repeat
 * follow. Built by a PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /**
     * isSameAs compares only this field, so two playlists with a null id also count as the same.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String image;
    /** Asset uris are relative to this folder when it is set. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while this playlist is the service's. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * No method adds or removes entries after construction, so its size stays equal to order's
     * length, which advance, previous and playPosition rely on.
     */
    private final List<AudioItem> items;
    /** The play order under SHUFFLE: item indices, a permutation made by shuffle(). */
    private final int[] order;
    /**
     * An index into items, not into the play order; it is -1 when there are no items.
     * setCurrentIndex does no range check, so an out-of-range value makes getCurrentItem return
     * null.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order 0, 1, 2 and so on, so a playlist that was never shuffled
        // plays in list order even with SHUFFLE on.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when one of the tracks named in the arrays has a type that needs expanding.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);

        // Only the types are tested; files merely bound the loop, so with three types and two
        // files the third type is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called by the screens before they compare their playlist with the service's; nothing to do. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal item from a reloaded copy of the playlist gives -1;
            // indexOfUri matches by uri instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when uris repeat, and a null uri finds the first item without
            // one, because TextUtils.equals treats two nulls as equal.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same playlist, possibly another version of it: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares element by element, so two playlists of the same size that were never shuffled
        // match, and playlists of different sizes never do.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // The current track is kept out of the shuffle and put first, so advancing from it visits
        // every other track once before wrapping. With 4 items and current 2, the order may become
        // [2, 0, 3, 1]. Shuffling doesn't switch shuffleMode; the order only counts under SHUFFLE.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        int n = 0;
        // With no valid current index, rest holds every index and fills the whole order.
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (int i : rest) {
            order[n++] = i;
        }
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK.
     * At the end of the list it wraps around unless repeat is OFF; then it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that ended repeats. A MANUAL advance under ONE_TRACK moves on and, at the
        // end of the list, wraps because repeat isn't OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // Example under SHUFFLE with order [2, 0, 3, 1]: current 3 sits at position 2, so the next
        // track is order[3] = 1. From 1 the position would be 4, which stops under OFF and wraps
        // to order[0] = 2 otherwise. A current index of -1 gives position -1, so advance starts at
        // position 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start it wraps around unless repeat is OFF;
     * then it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // A current index of -1 gives -2 here, so previous fails under OFF and otherwise jumps to
        // the last position in play order.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /** Where the current track is in play order; -1 when there is none. */
    private int playPosition() {
        // A linear search on each call; under SEQUENTIAL the position found equals the index.
        for (int p = 0; p < items.size(); p++) {
            if (playOrder(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist: from a screen's resource arrays as they are (withResources), or from
     * arrays whose PLAYLIST entries are fetched and expanded into their tracks (expand).
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String image;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Grows across withResources and expand calls. build copies it, so tracks added later
         * don't reach a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * PENDING until expand starts. withResources leaves it alone, so an expander filled only
         * from resources still builds.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The fetch in progress, or null between fetches, kept so that cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Entries are taken by their position in files, so every other array needs at least as
            // many entries.
            for (int i = 0; i < files.length; i++) {
                add(files[i], titles[i], descriptions[i], trackTypes[i]);
            }
            return this;
        }

        /**
         * Adds the tracks, each PLAYLIST entry replaced by the tracks of the playlist file it
         * names. A file that can't be fetched or read fails the expansion: build then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING. A second expand after FINISHED, or one after a cancel
            // or a failure, adds nothing, because the loop runs only while the state is RUNNING.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // The state is checked before each entry, so a cancel or a failed file stops the
            // expansion at the next entry.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                if (AudioItem.Type.parse(trackTypes[i]) != AudioItem.Type.PLAYLIST) {
                    add(files[i], titles[i], descriptions[i], trackTypes[i]);
                    continue;
                }
                try {
                    // The fetched tracks go in at this entry's place, keeping the list order of
                    // the arrays.
                    items.addAll(readXspf(files[i], fetch(files[i])));
                } catch (IOException | SAXException | ParserConfigurationException e) {
                    // A disconnect from cancel surfaces here as an IOException; the state then
                    // stays CANCELLED rather than FAILED.
                    if (state != PlaylistLoader.LoaderState.CANCELLED) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                }
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all build; only the two failed states give null.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops an expansion under way, a fetch included. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local because fetch may clear the field at the same moment.
            // Disconnecting makes a blocked read fail, and expand then takes that failure as the
            // cancel.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        private void add(String file, String title, String description, String trackType) {
            items.add(new AudioItem(title, description, file, AudioItem.Type.parse(trackType)));
        }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            // Published before getResponseCode, which blocks on the network, so cancel can reach
            // the connection while it waits.
            connection = open;
            try {
                // Any status but 200, including 204 or 404, fails the expansion.
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + open.getResponseCode());
                }
                return readAll(open.getInputStream());
            } finally {
                // Cleared before the disconnect so that cancel never picks up a connection that is
                // already closed.
                connection = null;
                open.disconnect();
            }
        }

        /**
         * The tracks of an XSPF playlist: location (relative ones resolved against the playlist's
         * own URL), title, annotation as the description, creator as the artist, album.
         */
        private static List<AudioItem> readXspf(String url, byte[] xspf)
                throws IOException, SAXException, ParserConfigurationException {
            // Takes every track element at any depth of the document, in document order.
            NodeList tracks = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xspf)).getElementsByTagName("track");
            List<AudioItem> result = new ArrayList<>();
            for (int i = 0; i < tracks.getLength(); i++) {
                Element track = (Element) tracks.item(i);
                String location = URI.create(url).resolve(text(track, "location")).toString();
                AudioItem item = new AudioItem(text(track, "title"), text(track, "annotation"), location,
                        AudioItem.Type.REMOTE);
                item.artist = text(track, "creator");
                item.album = text(track, "album");
                result.add(item);
            }
            return result;
        }

        private static String text(Element parent, String tag) {
            NodeList nodes = parent.getElementsByTagName(tag);
            // The first matching descendant wins, and a missing tag gives "", so tracks read from
            // XSPF never have null text fields.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }
    }

    /**
     * Saves a playlist to a file of the app's and loads it back (JSON). The file holds the time it
     * was saved, read back as timestamp. A file that is not a playlist fails the load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Set from another thread to cancel a load under way. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved (ms since the epoch). */
        public long timestamp;

        /**
         * The playlist to save when it is given to the constructor, or the one a load produced. It
         * is null for a new loader until a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            // A loader that is already cancelled stays CANCELLED; it still reads the file but
            // keeps nothing from it.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            byte[] data = readAll(context.openFileInput(fileName));
            // A cancel that arrives while the file is being read takes effect here, leaving
            // playlist and timestamp as they were.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save doesn't check the state first.
            state = LoaderState.RUNNING;
            // The time is taken before writing and stored in the file, where load reads it back
            // into timestamp.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // A null title, artist or other field is left out of the object, because
                // org.json's put removes a key whose value is null. fromJson reads such absent
                // optional keys back as null.
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int i : playlist.order) {
                order.put(i);
            }
            // expandMode is written only when it is set, which is why fromJson tests for the key.
            // order and currentIndex are saved so that a reload resumes on the same track in the
            // same shuffled sequence.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("image", playlist.image)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                    .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Title and description are optional, while a missing uri or type throws
                // JSONException and fails the load.
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.image = json.optString("image", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
            // Unlike expandMode, the modes, currentIndex, order and items are required; a missing
            // one throws JSONException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // Copies up to the shorter of the two lengths. Positions the file doesn't cover keep
            // the identity order set by the constructor.
            for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }

    /**
     * Reads the whole stream into memory and closes it even when reading fails. Used both for
     * fetched playlists and for saved files.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
